package com.valdanor.basiccomponent.titan;

import com.valdanor.basiccomponent.titan.info.TaskInfo;
import com.valdanor.basiccomponent.titan.jni.DataStructure.TitanPushProfile;

import java.util.Map;

/**
 * Receives what the service reports about finished tasks and pushes.
 */
public interface TaskInfoHandler {
    void handleTaskInfo(TaskInfo taskInfo);

    void handlePushProfile(TitanPushProfile pushProfile);

    void handleTitanTask(Map header, Map protoContent, Map body, String host, long timestamp);
}
