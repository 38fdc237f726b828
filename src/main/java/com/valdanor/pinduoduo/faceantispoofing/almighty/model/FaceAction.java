/*
 * Maps integer action codes to liveness actions such as blink, nod, shake or flash, and back,
 * through getValue and the int overload of valueOf.
 */
package com.valdanor.pinduoduo.faceantispoofing.almighty.model;

public enum FaceAction {

    CHECK_FACE(0),
    BLINK(1),
    OPEN_MOUTH(2),
    NOD(3),
    SHAKE(4),
    STAY_STILL(5),
    FLASH(6);

    private final int value;

    FaceAction(int value) {
        this.value = value;
    }

    public int getValue() {
        return value;
    }

    /**
     * Any code outside 0 to 6, negatives included, falls back to CHECK_FACE instead of throwing;
     * for example valueOf(9) gives CHECK_FACE.
     */
    public static FaceAction valueOf(int val) {
        switch (val) {
            case 0:
                return CHECK_FACE;
            case 1:
                return BLINK;
            case 2:
                return OPEN_MOUTH;
            case 3:
                return NOD;
            case 4:
                return SHAKE;
            case 5:
                return STAY_STILL;
            case 6:
                return FLASH;
            default:
                return CHECK_FACE;
        }
    }
}
