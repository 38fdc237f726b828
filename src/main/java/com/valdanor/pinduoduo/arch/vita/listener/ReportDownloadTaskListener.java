/*
 * Reports download and patch outcomes of non-V3 components. Each of the three callbacks, when the
 * component is not flagged V3, queues a ReportDownloadTask on the BS thread group with a distinct
 * numeric code plus the component's deploy id, unique name and private properties. The reporting
 * runs off the caller's thread, and the received error codes are not passed on.
 */
package com.valdanor.pinduoduo.arch.vita.listener;

import com.valdanor.pinduoduo.arch.vita.client.RemoteComponentInfo;
import com.valdanor.pinduoduo.arch.vita.inner.ReportDownloadTask;
import com.valdanor.pinduoduo.executor.ThreadBiz;
import com.valdanor.pinduoduo.executor.ThreadPoolManager;

public class ReportDownloadTaskListener implements VitaDownloadListener, VitaPatchListener {

    @Override
    public void onDownloadFailure(RemoteComponentInfo info, int errorCode) {
        // V3 components are skipped here, so only non-V3 components produce a report task.
        if (!info.isV3Comp) {
            ThreadPoolManager.getInstance().postGroupTask(ThreadBiz.BS, "VitaDownloaderV2#onDownloadFailure", new ReportDownloadTask(3, info.deployId, info.uniqueName, info.privateProperties));
        }
    }

    @Override
    public void onPatchSuccess(RemoteComponentInfo info) {
        if (!info.isV3Comp) {
            ThreadPoolManager.getInstance().postGroupTask(ThreadBiz.BS, "VitaDownloaderV2#ReportDownloadTask", new ReportDownloadTask(5, info.deployId, info.uniqueName, info.privateProperties));
        }
    }

    @Override
    public void onPatchFailure(RemoteComponentInfo info, int errorCode) {
        if (!info.isV3Comp) {
            ThreadPoolManager.getInstance().postGroupTask(ThreadBiz.BS, "VitaDownloaderV2#reportPatchFailure", new ReportDownloadTask(6, info.deployId, info.uniqueName, info.privateProperties));
        }
    }


}
