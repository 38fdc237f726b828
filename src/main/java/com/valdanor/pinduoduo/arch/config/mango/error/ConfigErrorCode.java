/*
 * Lists the error kinds of the config update pipeline, each carrying a fixed integer;
 * ConfigException stores one, and UpdateChecker reports that integer.
 */
package com.valdanor.pinduoduo.arch.config.mango.error;

public enum ConfigErrorCode {
    CheckUpdateFailure(1),
    DownloadFailure(2),
    SignVerifyFailure(3),
    DecryptFailure(4),
    DeCompressFailure(5),
    PatchFailure(6),
    Md5VerifyFailure(7),
    SaveToLocalFailure(8),
    NotReadyForDiff(9),
    WaitForInitFailure(10),
    ProcessFetcherTaskException(11),
    GateWayRequestException(12),
    MonicaProcessException(13),
    InitError(14),
    PresetParseError(15),
    MmkvStoreError(16),
    ConfigMMKVError(17),
    ColdStartNoCheckError(18),
    UpdateExceptionError(19),
    ExpParseFailed(20),
    GetConfigKVFailed(21),
    GetAbException(22),
    MMKVStoreVerErr(23),
    ConfigNotMeetAppVersion(24);

    ConfigErrorCode(int code) {
        this.errorCode = code;
    }

    /**
     * The integer passed to ConfigErrorReporter; it is set explicitly and does not come from
     * declaration order.
     */
    public int errorCode;
}
