package com.valdanor.pinduoduo.face_anti_spoofing_manager.model;

/**
 * Instances are passed to SpoofingModel.setListener; the model hands on the real name it learns.
 */
public interface ModelListener {
    void onPersonName(String name);
}
