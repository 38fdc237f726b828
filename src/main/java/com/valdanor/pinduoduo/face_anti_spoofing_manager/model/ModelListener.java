package com.valdanor.pinduoduo.face_anti_spoofing_manager.model;

/**
 * Declares no methods. Instances are passed to SpoofingModel.setListener.
 */
public interface ModelListener {
}
