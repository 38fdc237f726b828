/*
 * Maps integer face-check codes to named states and back through getValue and valueOf. The states
 * cover success, a missing face, face size, brightness, angle and occlusion.
 */
package com.valdanor.pinduoduo.faceantispoofing.almighty.model;

public enum FaceState {
    OK(0),
    NO_FACE(1),
    WAITING(2),
    COLOR_OK(3),
    FACE_LARGE(4),
    FACE_SMALL(5),
    BRIGHTNESS(6),
    ANGLE_LARGE(7),
    OCCLUSION(8);

    private final int value;

    FaceState(int value) {
        this.value = value;
    }

    public int getValue() {
        return value;
    }

    /**
     * Unknown codes map to WAITING, not OK, so an unexpected value is treated as still pending
     * rather than as a pass; for example valueOf(-1) yields WAITING.
     */
    public static FaceState valueOf(int val) {
        switch (val) {
            case 0:
                return OK;
            case 1:
                return NO_FACE;
            case 2:
                return WAITING;
            case 3:
                return COLOR_OK;
            case 4:
                return FACE_LARGE;
            case 5:
                return FACE_SMALL;
            case 6:
                return BRIGHTNESS;
            case 7:
                return ANGLE_LARGE;
            case 8:
                return OCCLUSION;
            default:
                return WAITING;
        }
    }
}
