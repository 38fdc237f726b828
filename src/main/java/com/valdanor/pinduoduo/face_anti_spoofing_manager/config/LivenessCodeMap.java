/*
 * Translates the liveness SDK's action and face state enums into the integer keys from
 * Constants.ActionKeys, through two static lookup maps.
 */
package com.valdanor.pinduoduo.face_anti_spoofing_manager.config;

import com.valdanor.pinduoduo.face_anti_spoofing_manager.Constants;
import com.valdanor.pinduoduo.faceantispoofing.almighty.model.FaceAction;
import com.valdanor.pinduoduo.faceantispoofing.almighty.model.FaceState;

import java.util.HashMap;
import java.util.Map;

public class LivenessCodeMap {

    public static final Map<FaceAction, Integer> livenessActionCodes = new HashMap<>();
    public static final Map<FaceState, Integer> faceStateCodes = new HashMap<>();

    static {
        livenessActionCodes.put(FaceAction.BLINK, Constants.ActionKeys.BLINK);
        livenessActionCodes.put(FaceAction.OPEN_MOUTH, Constants.ActionKeys.OPEN_MOUTH);
        livenessActionCodes.put(FaceAction.NOD, Constants.ActionKeys.NOD);
        livenessActionCodes.put(FaceAction.SHAKE, Constants.ActionKeys.SHAKE);

        faceStateCodes.put(FaceState.FACE_LARGE, Constants.ActionKeys.FACE_LARGE);
        faceStateCodes.put(FaceState.FACE_SMALL, Constants.ActionKeys.FACE_SMALL);
        faceStateCodes.put(FaceState.BRIGHTNESS, Constants.ActionKeys.BRIGHTNESS);
        faceStateCodes.put(FaceState.ANGLE_LARGE, Constants.ActionKeys.ANGLE_LARGE);
        faceStateCodes.put(FaceState.OCCLUSION, Constants.ActionKeys.OCCLUSION);
    }
}
