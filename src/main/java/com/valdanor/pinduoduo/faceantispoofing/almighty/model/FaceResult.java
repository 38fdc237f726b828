/*
 * Immutable pairing of a face state with the action it was reported for; the constructor does not
 * check for null, so either getter can return null.
 */
package com.valdanor.pinduoduo.faceantispoofing.almighty.model;

public class FaceResult {

    private final FaceState state;
    private final FaceAction type;

    public FaceResult(FaceState state, FaceAction type) {
        this.state = state;
        this.type = type;
    }

    public FaceState getState() {
        return state;
    }

    public FaceAction getType() {
        return type;
    }

    @Override
    public String toString() {
        return "FaceAntiSpoofingResult{" +
                "state:" + state +
                ", type: " + type +
                '}';
    }
}
