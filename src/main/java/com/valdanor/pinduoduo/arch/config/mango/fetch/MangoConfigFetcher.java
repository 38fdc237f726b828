/*
 * Downloads, verifies and installs new remote configuration versions (cv) from a CDN, one at a
 * time on a background executor. enqueue filters an incoming cv on the caller's thread and posts
 * processIncomingCv, which runs doExecute under a file lock. doExecute drives the pipeline
 * download → decrypt → processPayload (gunzip, then diff patch or full payload) → saveConfig,
 * recording stage costs and failure tags on the shared UpgradeEntity. A failed diff upgrade falls
 * back once to a full upgrade, and a failed full upgrade is recorded in UpgradeFreezer.
 * isUpgradeable is re-run at each hop because the local version can change between them.
 */
package com.valdanor.pinduoduo.arch.config.mango.fetch;

import android.os.SystemClock;
import android.text.TextUtils;
import android.util.Pair;

import com.valdanor.basiccomponent.cdn.CdnClient;
import com.valdanor.logger.Logger2;
import com.valdanor.patch.diff.PatchApplier;
import com.valdanor.pinduoduo.arch.config.RemoteConfig;
import com.valdanor.pinduoduo.arch.config.internal.ConfigInitializer;
import com.valdanor.pinduoduo.arch.config.internal.StartupUtil;
import com.valdanor.pinduoduo.arch.config.internal.report.ConfigUpdateReporter;
import com.valdanor.pinduoduo.arch.config.internal.trigger.AppStatusHelper;
import com.valdanor.pinduoduo.arch.config.internal.util.FileLockHelper;
import com.valdanor.pinduoduo.arch.config.internal.util.ReportUtils;
import com.valdanor.pinduoduo.arch.config.internal.util.UpToDateStore;
import com.valdanor.pinduoduo.arch.config.internal.util.UpdateToDate;
import com.valdanor.pinduoduo.arch.config.mango.ConfigErrorReporter;
import com.valdanor.pinduoduo.arch.config.mango.RemoteConfigManager;
import com.valdanor.pinduoduo.arch.config.mango.api.ConfigFacade;
import com.valdanor.pinduoduo.arch.config.mango.dispatch.ConfigEventDispatcher;
import com.valdanor.pinduoduo.arch.config.mango.error.ConfigErrorCode;
import com.valdanor.pinduoduo.arch.config.mango.error.ConfigException;
import com.valdanor.pinduoduo.arch.config.mango.error.FailureResult;
import com.valdanor.pinduoduo.arch.config.mango.gray.ConfigUtils;
import com.valdanor.pinduoduo.arch.config.mango.gray.CvParser;
import com.valdanor.pinduoduo.arch.config.mango.gray.DecryptInterceptor;
import com.valdanor.pinduoduo.arch.config.mango.gray.GzipInterceptor;
import com.valdanor.pinduoduo.arch.config.mango.gray.SignVerifyInterceptor;
import com.valdanor.pinduoduo.arch.config.mango.localfile.LocalConfigFile;
import com.valdanor.pinduoduo.arch.config.mango.model.UpgradeEntity;
import com.valdanor.pinduoduo.arch.foundation.Foundation;
import com.valdanor.pinduoduo.arch.foundation.util.Objects;
import com.valdanor.pinduoduo.executor.SubExecutor;
import com.valdanor.pinduoduo.executor.ThreadName;
import com.valdanor.pinduoduo.executor.ThreadPoolManager;
import com.valdanor.pinduoduo.net.exception.HttpStatusException;

import java.io.IOException;
import java.util.HashMap;
import java.util.Map;
import java.util.Set;

import okhttp3.Response;

/**
 * Process-wide singleton; all upgrade work runs on its executor, while enqueue runs on the
 * caller's thread and shares upgradeFreezer and the local config file with it.
 */
class MangoConfigFetcher {
    private static final String TAG = "RemoteConfig.MFetcher";
    /**
     * volatile so the double-checked locking in getInstance never publishes a partly built
     * instance to another thread.
     */
    private static volatile MangoConfigFetcher instance;
    /**
     * Shared by isUpgradeable (blacklist check), processIncomingCv (waitIfFrozen) and the failure
     * path (recordFailure), so failures of one cv affect later enqueues of the same cv.
     */
    private UpgradeFreezer upgradeFreezer = new UpgradeFreezer();
    /**
     * All fetch tasks are posted here, so downloads and saves are serialized through this
     * sub-executor rather than run on the enqueuing thread.
     */
    private SubExecutor executor = ThreadPoolManager.getInstance().getTypeSubExecutor(ThreadName.MangoFetcher);
    /**
     * Created at the start of every doExecute and released on each of its exit paths; the lock is
     * backed by a file of this name.
     */
    private FileLockHelper fileLockHelper = new FileLockHelper("config_update_lock_file");
    /**
     * The CDN client uses a custom HTTP fetcher factory and the "config" business type; download()
     * calls it synchronously through execute(), so it blocks the executor thread.
     */
    private CdnClient cdnClient = new CdnClient.CdnClientBuilder()
            .setDataFetcher(new ConfigHttpFetcherFactory())
            .setBusinessType("config")
            .setContext(Foundation.instance().app()).build();

    /**
     * Double-checked locking: the unsynchronized null test keeps later calls lock-free, and the
     * second test inside the lock stops two racing threads from each building an instance.
     */
    public static MangoConfigFetcher getInstance() {
        if (instance == null) {
            synchronized (MangoConfigFetcher.class) {
                if (instance == null) {
                    instance = new MangoConfigFetcher();
                }
            }
        }
        return instance;
    }

    private MangoConfigFetcher() {
    }

    /**
     * Decides whether newCv should replace the local version: null, badly formatted, blacklisted
     * or equal cvs are rejected; otherwise it must be newer than a valid local cv. If the local cv
     * is not valid for the app (for example no usable local file), any well-formed,
     * non-blacklisted cv passes.
     */
    private boolean isUpgradeable(String newCv) {
        if (newCv == null) {
            return false;
        }
        if (!CvParser.checkFormat(newCv)) {
            return false;
        }

        if (upgradeFreezer.isBlacklisted(newCv)) {
            Logger2.info(TAG, "newCv is in blacklist");
            return false;
        }

        // Read fresh on every call rather than cached, so each of the three call sites sees
        // whatever version was saved most recently.
        String localCv = LocalConfigFile.getInstance().getLocalVersion().cv;
        if (Objects.equals(localCv, newCv)) {
            Logger2.debug(TAG, "newCv %s equals to localCv %s, won't update", newCv, localCv);
            return false;
        }

        // The second argument is passed as true here and in doExecute, so both use the same
        // validity rule when deciding between a version comparison and a diff.
        if (CvParser.isValidForApp(localCv, true)) {
            CvParser oldCVParser = new CvParser(localCv);
            CvParser newCVParser = new CvParser(newCv);
            return newCVParser.isNewerThan(oldCVParser);
        } else {
            return true;
        }
    }

    /**
     * Synchronized so that checking the cv and posting the task happen in one step per call.
     * Only the main or long-link (titan) process may enqueue. A cv that cannot
     * be upgraded is treated as "already up to date".
     */
    synchronized void enqueue(final Pair<String, String> pair, boolean needDispatch) {
        // Calls from any other process are dropped without touching the up-to-date flags or
        // dispatching any result.
        if (!ConfigUtils.isMainProcess() && !ConfigUtils.isTitanProcess()) {
            Logger2.error(TAG, "not support to enqueue in non-Main process or non-longLink process");
            return;
        }

        final String incomingCv = pair.first;
        Logger2.debug(TAG, "[MFetcher] Try to enqueue IncomingCv: " + incomingCv);
        final String localCv = LocalConfigFile.getInstance().getLocalVersion().cv;
        // A cv rejected here counts as "already up to date": both up-to-date stores are set and,
        // when needDispatch is true, listeners get "not_update" with no reason.
        if (!isUpgradeable(incomingCv)) {
            Logger2.debug(TAG, "IncomingCv isn't upgradeable. newCv %s, localCv: %s", incomingCv, localCv);
            UpToDateStore.getInstance().setConfigUpToDate(true);
            UpdateToDate.forType("config").setUpToDate(true);
            if (needDispatch) {
                ConfigEventDispatcher.getInstance().dispatchCheckResult("not_update",null);
            }
            return;
        }

        Logger2.debug(TAG, "Perceive new upgradable IncomingCv: " + incomingCv);
        // Listeners learn of the cv change before any download starts; the CvParser pair is new cv
        // first, local cv second.
        ConfigEventDispatcher.getInstance().dispatchCvChange(new CvParser(incomingCv), new CvParser(localCv));
        UpToDateStore.getInstance().setConfigUpToDate(false);

        // flush() is called on the executor before the new task is posted, while the enqueue lock
        // is still held.
        executor.flush();
        // The task captures the original pair; the cv check inside it runs again later because the
        // local version may change while the task waits in the queue.
        executor.postTask("RemoteConfig#MangoFetcher", new Runnable() {
            @Override
            public void run() {
                processIncomingCv(pair);
            }
        });


    }

    /**
     * Executor-side entry point. Rechecks the cv, waits on the freezer, builds the UpgradeEntity
     * and runs doExecute. A ConfigException from doExecute is recorded in the freezer, and any
     * failure of doExecute dispatches "require_update"/"update_failure". Errors outside doExecute
     * are reported with the ProcessFetcherTaskException code instead.
     */
    private void processIncomingCv(Pair<String, String> pair) {
        try {
            String newCv = pair.first;
            Logger2.info(TAG, "processInComingCv, cv is " + newCv);
            // A second check, because an earlier queued task may already have saved this cv or a
            // newer one; in that case the task returns without dispatching anything.
            if (!isUpgradeable(newCv)) {
                Logger2.debug(TAG, "IncomingCv isn't upgradeable.");
                return;
            }
            Logger2.info(TAG, "[MFetcher Executor] Retrieve a newCv." + newCv);
            // Called before the timestamp is taken, so any time spent here is not counted in the
            // stage costs measured from upgradeEntity.timestamp.
            upgradeFreezer.waitIfFrozen(newCv);
            // elapsedRealtime is the monotonic base for every cost below (wait-before-download,
            // total save time); wall-clock time is used only for the targetVersion string.
            long timestamp = SystemClock.elapsedRealtime();
            UpgradeEntity upgradeEntity = new UpgradeEntity(newCv, pair.second, timestamp);
            try {
                // forceUpdate starts false so a diff upgrade is tried first when the local cv
                // allows it; the current wall-clock milliseconds become targetVersion for all
                // reports of this attempt.
                doExecute(upgradeEntity, false, String.valueOf(System.currentTimeMillis()));
            } catch (Throwable ex) {
                // Only ConfigExceptions feed the freezer; other throwables still dispatch the
                // failure result but leave no freeze record.
                if (ex instanceof ConfigException) {
                    ConfigException error = (ConfigException) ex;
                    upgradeFreezer.recordFailure(newCv, error);
                }
                ConfigEventDispatcher.getInstance().dispatchCheckResult("require_update","update_failure");

            }
        } catch (Exception ex) {
            // Reached for exceptions raised outside the doExecute call, such as from isUpgradeable
            // or waitIfFrozen.
            Logger2.error(TAG, "Process FetcherTask fails. " + ex.getMessage());
            Map<String,String> extraInfo = new HashMap<>();
            extraInfo.put("is_mutil_process_update_support", "true");
            ConfigErrorReporter.report(ConfigErrorCode.ProcessFetcherTaskException.errorCode,
                    "Process FetcherTask fails. " + ex.getMessage(),extraInfo);
        }
        Logger2.info(TAG, "processInComingCv is finished");
    }

    /**
     * Runs one upgrade attempt under the file lock. usingDiff is true only when not forced and the
     * local cv is valid. If a diff attempt throws, it calls itself once with forceUpdate=true,
     * which makes usingDiff false, so recursion stops after one level. A full-upgrade
     * ConfigException is rethrown after releasing the lock; a full-upgrade failure of any other
     * type is only logged, and the method then reaches the final releaseLock.
     */
    private void doExecute(UpgradeEntity upgradeEntity, boolean forceUpdate, String targetVersion) throws ConfigException {
        // Taken before the local cv is read, so the upgradeability check and diff choice below use
        // the version seen while holding the lock.
        fileLockHelper.createProcessLock();
        String localCv = LocalConfigFile.getInstance().getLocalVersion().cv;
        boolean usingDiff = !forceUpdate && CvParser.isValidForApp(localCv, true);

        String newCv = upgradeEntity.newCv;
        // A third check inside the lock; returning here releases the lock itself and reports
        // UpdateExceptionError rather than throwing, so processIncomingCv treats it as a normal
        // finish.
        if (!isUpgradeable(newCv)) {
            fileLockHelper.releaseLock();
            Logger2.info(TAG, "[MFetcher Executor] doExecute won't upgrade due to newCv %s isn't upgradeable.", newCv);
            Map<String, String> extraInfo = new HashMap<>();
            extraInfo.put("remoteCV",newCv);
            extraInfo.put("localCV",localCv);
            ConfigErrorReporter.report(ConfigErrorCode.UpdateExceptionError.errorCode,
                    "doExecute local is new cv", extraInfo);
            return;
        }
        ConfigUpdateReporter.reportPerceive(upgradeEntity.targetVersion);
        Logger2.info(TAG, "[MFetcher Executor] doExecute. localCv: %s, newCv: %s, downgradeToFull: %s, useDiff: %s", localCv, newCv, forceUpdate, usingDiff);

        // getCdnUrl may pick a full-download URL even when usingDiff is true; its reassignment of
        // usingDiff stays inside that method, so the value stored on the entity below is
        // unchanged.
        String url = getCdnUrl(localCv, newCv, usingDiff);
        // Overwrites the entity's cvs, mode and URL for this attempt; in the forced retry this
        // replaces the values set by the failed diff attempt.
        upgradeEntity.update(localCv, newCv, usingDiff, targetVersion, forceUpdate, url);
        Logger2.info(TAG, "[MFetcher] doExecute fetch from url: %s", url);
        try {
            // The ordered pipeline: download (with signature check), decrypt, then gunzip plus
            // patch or save. Any stage failure skips the rest and lands in the catch below.
            Pair<Response, byte[]> entryptedData = download(upgradeEntity);
            byte[] newConfig = decrypt(entryptedData, upgradeEntity);
            processPayload(newConfig, upgradeEntity);
            // If the config manager is not ready yet, a successful save is followed by sync().
            if (!RemoteConfigManager.getInstance().isReady()) {
                Logger2.info(TAG, "doExecute complete init preset");
                RemoteConfigManager.getInstance().sync();
            }
            ReportUtils.reportConfigTitanUpdate(localCv, newCv);

        } catch (Exception ex) {
            // Diff failures are reported with mutilProcessSupport set before the fallback
            // decision, so both diff and full failures appear in the diff report.
            if (ex instanceof ConfigException) {
                upgradeEntity.mutilProcessSupport = true;
                ConfigErrorReporter.reportDiff((ConfigException) ex, upgradeEntity);
            }
            if (usingDiff) {
                Logger2.error(TAG, "doExecute Diff-Upgrade fails, downgrade to Full-Upgrade." + ex.getMessage());
                // Reuses the same entity and targetVersion, so reports for the diff attempt and
                // its full fallback share one targetVersion.
                doExecute(upgradeEntity, true, targetVersion);
            } else {
                Logger2.error(TAG, "doExecute Full-Upgrade fails." + ex.getMessage());
                /* release the lock before propagating the failure */
                if (ex instanceof ConfigException) {
                    // Released here because the throw skips the releaseLock at the end of the
                    // method.
                    fileLockHelper.releaseLock();
                    throw (ConfigException) ex;
                }
            }
        }
        // Reached on success, after a completed fallback, and after a non-ConfigException failure
        // of a full upgrade.
        Logger2.info(TAG, "doExecuteNew isSuccess: " + fileLockHelper.releaseLock());
    }

    /**
     * Fetches the payload, rejects an empty body, then checks its signature. Each failure is
     * turned into a ConfigException, tagged on the entity with a downgrade reason and the failure
     * time. Most carry a SLEEP failure action; a ConfigException thrown by the signature check is
     * rethrown as it is.
     */
    private Pair<Response, byte[]> download(UpgradeEntity upgradeEntity) throws ConfigException {
        try {
            long start = SystemClock.elapsedRealtime();
            // sizeLimit receives the wait between entity creation and download start; for example
            // timestamp 1000 and start 1250 store 250 ms.
            upgradeEntity.sizeLimit = start - upgradeEntity.timestamp;
            ConfigUpdateReporter.reportDownloadStart(upgradeEntity.usingDiff,
                    upgradeEntity.forceUpdate,
                    upgradeEntity.targetVersion,
                    upgradeEntity.sizeLimit,
                    upgradeEntity.localCv,
                    upgradeEntity.newCv,
                    upgradeEntity.downloadUrl);
            // Synchronous call on the executor thread; the whole body is read into memory by
            // bytes().
            Response response = cdnClient.newFetchTask(upgradeEntity.downloadUrl, null).execute();
            byte[] data = response.body().bytes();
            Pair<Response, byte[]> pair = Pair.create(response, data);
            // The pair is built first, but an empty or null body raises an IOException, so it
            // becomes a DownloadFailure through the IOException handler below.
            if (data == null || data.length == 0) {
                throw new IOException("receive empty data");
            }
            // maxSize receives the download duration in ms; saveConfig later passes it to
            // reportSaveSuccess.
            upgradeEntity.maxSize = (SystemClock.elapsedRealtime() - start);
            ConfigUpdateReporter.reportDownloadSucc(upgradeEntity.usingDiff, upgradeEntity.forceUpdate, upgradeEntity.maxSize,
                    upgradeEntity.localCv, upgradeEntity.newCv, upgradeEntity.targetVersion, upgradeEntity.downloadUrl, data.length);
            long startTime = SystemClock.elapsedRealtime();
            ConfigUpdateReporter.reportVerifyStart(upgradeEntity.usingDiff, upgradeEntity.forceUpdate,
                    upgradeEntity.localCv, upgradeEntity.newCv, upgradeEntity.targetVersion);
            // Verification receives the full response as well as the bytes, so it can read
            // response headers; a failure is expected as a ConfigException with SignVerifyFailure.
            SignVerifyInterceptor.verifySign(pair);
            upgradeEntity.minSize = (SystemClock.elapsedRealtime() - startTime);
            ConfigUpdateReporter.reportVerifySucc(upgradeEntity.usingDiff,
                    upgradeEntity.forceUpdate,
                    upgradeEntity.minSize,
                    upgradeEntity.localCv,
                    upgradeEntity.newCv,
                    upgradeEntity.targetVersion);
            // The two headers are handed to the entity here; saveConfig later checks the final
            // bytes against upgradeEntity.fullMd5 and saves with upgradeEntity.newCvv.
            upgradeEntity.setMd5(response.header("x-cos-meta-config-m"),
                    response.header("x-cos-meta-config-cvv"));
            return pair;

        } catch (HttpStatusException e) {
            // HTTP status failures are logged with their status code before being reported as
            // download failures.
            String msg = e.getMessage();
            Logger2.error(TAG, "download error: " + msg + " error code: " + e.getCode());
            ConfigUpdateReporter.reportDownloadFail(upgradeEntity.usingDiff, upgradeEntity.forceUpdate,
                    upgradeEntity.localCv, upgradeEntity.newCv, msg, upgradeEntity.targetVersion, upgradeEntity.downloadUrl);
            upgradeEntity.signature = "downgrade_type_download_fail";
            upgradeEntity.retryInterval = SystemClock.elapsedRealtime();
            throw ConfigException.createFull(ConfigErrorCode.DownloadFailure, FailureResult.of(FailureResult.FailureAction.SLEEP), msg);
        }  catch (ConfigException ce) {
            String msg = ce.getMessage();
            // Only signature failures get a verify report and downgrade tag; any other
            // ConfigException passes through untagged.
            if (ConfigErrorCode.SignVerifyFailure.equals(ce.errorCode)) {
                ConfigUpdateReporter.reportVerifyFail(upgradeEntity.usingDiff, upgradeEntity.forceUpdate,
                        upgradeEntity.localCv, upgradeEntity.newCv, msg, upgradeEntity.targetVersion);
                upgradeEntity.signature = "downgrade_type_verify_sign_fail";
                upgradeEntity.retryInterval = SystemClock.elapsedRealtime();
            }
            throw ce;

        } catch (IOException e) {
            String msg = e.getMessage();
            ConfigUpdateReporter.reportDownloadFail(upgradeEntity.usingDiff, upgradeEntity.forceUpdate,
                    upgradeEntity.localCv, upgradeEntity.newCv, msg, upgradeEntity.targetVersion, upgradeEntity.downloadUrl);
            upgradeEntity.signature = "downgrade_type_download_fail";
            upgradeEntity.retryInterval = SystemClock.elapsedRealtime();
            throw ConfigException.createFull(ConfigErrorCode.DownloadFailure, FailureResult.of(FailureResult.FailureAction.SLEEP), msg);

        } catch (Throwable t) {
            // Catch-all for anything else, such as a runtime error from the client or a null body;
            // it is only logged, with no download-fail report or downgrade tag.
            String msg = t.getMessage();
            Logger2.error(TAG, "download error: " + msg);
            throw ConfigException.createFull(ConfigErrorCode.DownloadFailure, FailureResult.of(FailureResult.FailureAction.SLEEP), msg);

        }

    }

    /**
     * Decrypts the downloaded bytes with the help of a response header and the entity. A null
     * result means failure: it is reported, tagged "downgrade_type_decrypt_fail" and thrown as
     * DecryptFailure with no explicit failure action. On success the cost is stored in
     * upgradeEntity.startTime.
     */
    private byte[] decrypt(Pair<Response, byte[]> pair, UpgradeEntity upgradeEntity) throws ConfigException {
        long start = SystemClock.elapsedRealtime();

        ConfigUpdateReporter.reportDecryptStart(upgradeEntity.usingDiff,
                upgradeEntity.forceUpdate,
                upgradeEntity.localCv,
                upgradeEntity.newCv,
                upgradeEntity.targetVersion);
        // pair.first is the CDN response; its header is read here after the body was already
        // consumed in download().
        byte[] newConfigData = DecryptInterceptor.decryptConfig(pair.second, upgradeEntity, pair.first.header("x-cos-meta-config-s"));

        if (newConfigData == null) {
            Logger2.error(TAG, "decrypt error.");
            ConfigUpdateReporter.reportDecryptFail(upgradeEntity.usingDiff, upgradeEntity.forceUpdate,
                    upgradeEntity.localCv, upgradeEntity.newCv, "decrypt error: result is null", upgradeEntity.targetVersion);
            upgradeEntity.signature = "downgrade_type_decrypt_fail";
            upgradeEntity.retryInterval = SystemClock.elapsedRealtime();
            throw ConfigException.create(ConfigErrorCode.DecryptFailure);
        }
        upgradeEntity.startTime = SystemClock.elapsedRealtime() - start;
        ConfigUpdateReporter.reportDecryptSucc(upgradeEntity.usingDiff, upgradeEntity.forceUpdate,
                upgradeEntity.startTime, upgradeEntity.localCv, upgradeEntity.newCv, upgradeEntity.targetVersion);
        return newConfigData;
    }


    /**
     * Wraps any gunzip error as DeCompressFailure with FailureResult.noMore(), unlike the SLEEP
     * action used for download and save failures; processPayload matches on this code.
     */
    private byte[] decompress(byte[] newConfigData, UpgradeEntity upgradeEntity) throws ConfigException {
        try {
            return GzipInterceptor.gunzip(newConfigData);
        } catch (Exception ex) {
            Logger2.error(TAG, "unGzip error. " + ex.getMessage());
            throw ConfigException.createFull(ConfigErrorCode.DeCompressFailure,
                    FailureResult.noMore(), ex.getMessage());
        }
    }

    /**
     * Gunzips, then either patches the local data (diff mode) or saves the payload directly. The
     * catch only adds reports and downgrade tags for DeCompressFailure, PatchFailure and
     * Md5VerifyFailure; every exception is rethrown so doExecute can decide on the fallback.
     */
    private void processPayload(byte[] newConfigData, UpgradeEntity upgradeEntity) throws Exception {
        long start = SystemClock.elapsedRealtime();
        ConfigUpdateReporter.reportDecompressStart(upgradeEntity.usingDiff, upgradeEntity.forceUpdate,
                upgradeEntity.localCv, upgradeEntity.newCv, upgradeEntity.targetVersion);
        try {
            newConfigData = decompress(newConfigData, upgradeEntity);
            // endTime receives the decompress duration in ms and is reported again on a successful
            // save.
            upgradeEntity.endTime = SystemClock.elapsedRealtime() - start;
            ConfigUpdateReporter.reportDecompressSucc(upgradeEntity.usingDiff, upgradeEntity.forceUpdate,
                    upgradeEntity.endTime, upgradeEntity.localCv, upgradeEntity.newCv, upgradeEntity.targetVersion);
            // Chooses by the entity's usingDiff, which doExecute set, not by the kind of URL
            // getCdnUrl returned.
            if (upgradeEntity.usingDiff) {
                applyDiff(newConfigData, upgradeEntity);
            } else {
                saveConfig(newConfigData, upgradeEntity);
            }

        } catch (Exception ex) {
            if (ex instanceof ConfigException) {
                if (ConfigErrorCode.DeCompressFailure.equals(((ConfigException) ex).errorCode)) {
                    ConfigUpdateReporter.reportDecompressFail(upgradeEntity.usingDiff, upgradeEntity.forceUpdate,
                            upgradeEntity.localCv, upgradeEntity.newCv, ex.getMessage(), upgradeEntity.targetVersion);
                    upgradeEntity.signature = "downgrade_type_decompress_fail";
                    upgradeEntity.retryInterval = SystemClock.elapsedRealtime();
                } else if (ConfigErrorCode.PatchFailure.equals(((ConfigException) ex).errorCode)) {
                    ConfigUpdateReporter.reportDiffFail(upgradeEntity.usingDiff, upgradeEntity.forceUpdate,
                            upgradeEntity.localCv, upgradeEntity.newCv, ex.getMessage(), upgradeEntity.targetVersion);
                    upgradeEntity.signature = "downgrade_type_diff_fail";
                    upgradeEntity.retryInterval = SystemClock.elapsedRealtime();
                } else if (ConfigErrorCode.Md5VerifyFailure.equals(((ConfigException) ex).errorCode)) {
                    ConfigUpdateReporter.reportMd5CheckFail(upgradeEntity.usingDiff, upgradeEntity.forceUpdate,
                            upgradeEntity.localCv, upgradeEntity.newCv, ex.getMessage(), upgradeEntity.targetVersion);
                    upgradeEntity.signature = "downgrade_type_md5_check_fail";
                    upgradeEntity.retryInterval = SystemClock.elapsedRealtime();
                }
            }
            // Rethrown unchanged, including exceptions that are not ConfigExceptions, which
            // doExecute handles by type.
            throw ex;
        }

    }

    /**
     * Patches the local config bytes with the downloaded diff and saves the result. An empty diff,
     * empty local data, or any throwable from patching or saving ends in PatchFailure, with the
     * cause appended to failMsg; for example an empty diff gives "Patch fails.diff is empty".
     */
    private void applyDiff(byte[] newConfigData, UpgradeEntity upgradeEntity) throws Exception {
        long start = SystemClock.elapsedRealtime();
        ConfigUpdateReporter.reportDiffStart(upgradeEntity.usingDiff, upgradeEntity.forceUpdate, upgradeEntity.localCv,
                upgradeEntity.newCv,  upgradeEntity.targetVersion);
        // The whole local config is read into memory as the patch base; true is passed as the read
        // flag.
        byte[] localConfigData = LocalConfigFile.getInstance().readData(true);
        Logger2.info(TAG, "start to process Diff");
        String failMsg = "Patch fails.";
        if (newConfigData.length > 0) {
            if (localConfigData != null && localConfigData.length > 0) {
                // saveConfig runs inside this try, so an Md5VerifyFailure or SaveToLocalFailure
                // raised while saving a patched config is caught below and surfaces as
                // PatchFailure.
                try {
                    localConfigData = PatchApplier.apply(localConfigData, newConfigData);
                    // retryTimes receives the patch duration in ms and is later reported by
                    // reportSaveSuccess.
                    upgradeEntity.retryTimes = SystemClock.elapsedRealtime() - start;
                    ConfigUpdateReporter.reportDiffSucc(upgradeEntity.usingDiff,
                            upgradeEntity.forceUpdate, upgradeEntity.retryTimes,
                            upgradeEntity.localCv, upgradeEntity.newCv, upgradeEntity.targetVersion);
                    saveConfig(localConfigData, upgradeEntity);
                    return;
                } catch (Throwable ex) {
                    failMsg += ex.getMessage();
                }

            } else {
                failMsg += "local data is empty";
            }
        } else {
            failMsg += "diff is empty";
        }
        Logger2.error(TAG, failMsg);
        // Thrown for all three failure branches, so doExecute falls back to a full upgrade
        // whichever one occurred.
        throw ConfigException.createWithMessage(ConfigErrorCode.PatchFailure, failMsg);

    }

    /**
     * Verifies the final bytes against the expected digest, parses them into key/value pairs,
     * persists them with the new cv, then updates flags and notifies listeners. An md5 mismatch
     * throws Md5VerifyFailure before anything is written. Throwables inside the save block become
     * SaveToLocalFailure with a SLEEP action.
     */
    private void saveConfig(byte[] data, UpgradeEntity upgradeEntity) throws ConfigException {
        Logger2.info(TAG, "start to save newConfigData to local");
        long start = SystemClock.elapsedRealtime();
        ConfigUpdateReporter.reportMd5CheckStart(upgradeEntity.usingDiff, upgradeEntity.forceUpdate,
           upgradeEntity.localCv, upgradeEntity.newCv, upgradeEntity.targetVersion);
        // Applied to the bytes that will be stored: the patched result in diff mode, the
        // decompressed payload otherwise.
        if (!StartupUtil.checkDigest(data, upgradeEntity.fullMd5)) {
            Logger2.error(TAG, "newConfigData md5 verify Fail");
            throw ConfigException.createWithMessage(ConfigErrorCode.Md5VerifyFailure,
                    "newConfigData md5 verify Fail");
        }
        long md5CheckCost = SystemClock.elapsedRealtime() - start;
        ConfigUpdateReporter.reportMd5CheckSucc(upgradeEntity.usingDiff, upgradeEntity.forceUpdate,
                md5CheckCost, upgradeEntity.localCv, upgradeEntity.newCv, upgradeEntity.targetVersion);

        start = SystemClock.elapsedRealtime();
        ConfigUpdateReporter.reportSaveStart(upgradeEntity.usingDiff, upgradeEntity.forceUpdate,
                upgradeEntity.localCv, upgradeEntity.newCv, upgradeEntity.targetVersion);
        // Enabled before parsing, and outside the try, so a parse exception propagates unwrapped
        // instead of as SaveToLocalFailure.
        ConfigFacade.getInstance().setEnabled(true);
        Map<String, String> newKvMap = ConfigFacade.getInstance().parseConfig(data);
        // Every key in the new config is treated as changed; there is no comparison with the old
        // values.
        Set<String> changedKeys = newKvMap.keySet();
        ConfigUtils.printUpdatedConfigs(TAG,newKvMap,upgradeEntity.newCv);
        try {
            // The file is written before any flag or event, so listeners notified below read the
            // newly saved version.
            LocalConfigFile.getInstance().saveData(data, false, upgradeEntity.newCv, upgradeEntity.newCvv);
            // The flag is set only once, on the first successful non-diff save, and never cleared
            // here.
            if (!upgradeEntity.usingDiff && !AppStatusHelper.getFlag("config_has_full_update")) {
                AppStatusHelper.setFlag("config_has_full_update", true);
                Logger2.info(TAG, "saveNewConfig first full update config");
            }
            long end = SystemClock.elapsedRealtime();
            long saveConfigCost = end - start;
            // Sends every stored stage cost plus the total time since the entity was created; end
            // - timestamp covers download through save.
            ConfigUpdateReporter.reportSaveSuccess(upgradeEntity.maxSize, upgradeEntity.minSize, upgradeEntity.startTime,
                    upgradeEntity.endTime, upgradeEntity.retryTimes, md5CheckCost, saveConfigCost, upgradeEntity.usingDiff,
                    upgradeEntity.forceUpdate, end - upgradeEntity.timestamp,
                    upgradeEntity.localCv, upgradeEntity.newCv, upgradeEntity.signature, upgradeEntity.retryInterval, upgradeEntity.targetVersion);
            ConfigInitializer.getProvider().put("updateConfigTime", String.valueOf(System.currentTimeMillis()));

            // The events run in a fixed order: the key event for the new cv first, then the
            // changed-key set.
            if (changedKeys != null) {
                ConfigEventDispatcher.getInstance().dispatchKeyEvent(upgradeEntity.newCv);
                ConfigEventDispatcher.getInstance().dispatchConfigChange(changedKeys);
            }
            UpToDateStore.getInstance().setConfigUpToDate(true);
            UpdateToDate.forType("config").setUpToDate(true);

            ConfigEventDispatcher.getInstance().dispatchCheckResult("require_update","update_success");
            return;
        } catch (Throwable ex) {
            // Persistence, flag and dispatch failures are all reported as a save failure and
            // tagged, and the entity keeps the failure time for later reports.
            Logger2.error(TAG, "Fail to save to localFile." + ex.getMessage());
            ConfigUpdateReporter.reportSaveFail(upgradeEntity.usingDiff, upgradeEntity.forceUpdate,
                    ex.getMessage(), upgradeEntity.localCv, upgradeEntity.newCv, upgradeEntity.targetVersion);
            upgradeEntity.signature = "downgrade_type_save_fail";
            upgradeEntity.retryInterval = SystemClock.elapsedRealtime();
            throw ConfigException.createFull(ConfigErrorCode.SaveToLocalFailure,
                    FailureResult.of(FailureResult.FailureAction.SLEEP), ex.getMessage());
        }
    }

    /**
     * Picks the host and URL style. When RemoteConfig is enabled it uses the fixed test host in
     * path style, with usingDiff as passed. Otherwise a diff needs local data; a host from the
     * provider's host config wins, then the feature flag picks between a query-style host and the
     * default path-style host.
     */
    private String getCdnUrl(String localCv, String newCv, boolean usingDiff) {
        if (RemoteConfig.getInstance().isEnabled()) {
            // test environment uses the test CDN host
            return buildConfigPath("https://dl-test.static-cdn.example", localCv, newCv, usingDiff);
        }
        // Turns a diff into a full download when no local data exists; the reassigned parameter
        // does not reach the caller.
        if (usingDiff) {
            usingDiff = LocalConfigFile.getInstance().hasLocalData();
        }
        String prefix = RemoteConfig.getProvider().getHostConfig().getConfigHost();
        if (!TextUtils.isEmpty(prefix)) {
            return buildDiffPath("https://" + prefix, localCv, newCv, usingDiff);
        }
        if (RemoteConfig.getInstance().getBoolean("ab_switch_config_cdn_host_0520", false)) {
            return buildDiffPath("https://cfg.static-cdn.example", localCv, newCv, usingDiff);
        } else {
            return buildConfigPath("https://ccdn.shop-cdn.example", localCv, newCv, usingDiff);
        }
    }

    /**
     * Builds path-style URLs; for example cvs "a" and "b" in diff mode give host +
     * "/mobile-config-api/app_config/a/b/1", and full mode gives host +
     * "/mobile-config-api/app_config/b/1".
     */
    private String buildConfigPath(String host, String localCv, String newCv, boolean usingDiff) {
        if(usingDiff) {
            return host + String.format("/mobile-config-api/app_config/%s/%s/%s", localCv, newCv, "1");
        }else {
            return host + String.format("/mobile-config-api/app_config/%s/%s", newCv, "1");
        }
    }

    /**
     * Builds query-style URLs; in diff mode old_cv=a, new_cv=b and sec_version=1 go to the diff
     * endpoint, and full mode sends cv=b and sec_version=1 to the fulldose endpoint.
     */
    private String buildDiffPath(String host, String localCv, String newCv, boolean usingDiff) {
        if(usingDiff) {
            return host + String.format("/api/one/mobile_config/diff?old_cv=%s&new_cv=%s&sec_version=%s", localCv, newCv, "1");
        }else {
            return host + String.format("/api/one/mobile_config/fulldose?cv=%s&sec_version=%s",newCv,"1");
        }
    }

}
