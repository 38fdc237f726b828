/*
 * Turns a remote command into a log upload request. The payload is parsed as JSON into
 * XlogUploadCommand, and the comma-separated process names become the request's tags. The wifi
 * flag becomes auto-retry, which the upload manager uses to require wifi, and the time range is
 * converted to milliseconds before submit. An empty payload, a missing processNames field or any
 * exception ends with only a log line, and the method returns true in every case.
 */
package com.valdanor.pinduoduo.xlog;

import com.google.gson.Gson;
import com.tencent.mars.xlog.PLog;
import com.valdanor.pinduoduo.command_center.CommandListener;
import com.valdanor.pinduoduo.command_center.internal.command.BaseCommand;

public class XlogUploadCommandListener implements CommandListener {
    @Override
    public boolean onCommand(BaseCommand baseCommand) {
        try {
            String cmdContent = baseCommand.payload;;
            PLog.i("XlogUploadCommandListener","start xlog upload:" + cmdContent);

            if (cmdContent == null || cmdContent.isEmpty()){
                return true;
            }


            Gson gson = new Gson();

            XlogUploadCommand xlogUploadCommand = gson.fromJson(cmdContent,XlogUploadCommand.class);
            if (xlogUploadCommand != null && xlogUploadCommand.processNames != null) {
                // Pieces aren't trimmed: "main, push" gives "main" and " push". A start of 1000
                // becomes 1,000,000 ms, and a missing start or end stays 0.
                String [] divideArray = xlogUploadCommand.processNames.split(",");
                // start and end arrive in seconds
                XlogUploader.newRequestBuilder(xlogUploadCommand.taskId)
                        .setPriority(false)
                        .setTags(divideArray)
                        .setAutoRetry(xlogUploadCommand.needWifi)
                        .addDateRange(xlogUploadCommand.start * 1000L,xlogUploadCommand.end * 1000L)
                        .setForceUpload(xlogUploadCommand.ignoreSizeLimit)
                        .submit();
            }else {
                PLog.i("XlogUploadCommandListener", "parse command failed, command is null.");
            }
        } catch (Exception e) {
            PLog.i("XlogUploadCommandListener","onProcessCommand error:" + e.getMessage());
        }

        return true;
    }


     static class XlogUploadCommand {
        String taskId;
        String processNames;
        long start;
        long end;
        boolean needWifi;
        boolean ignoreSizeLimit;
    }
}
