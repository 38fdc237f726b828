/*
 * Provides a singleton that obtains the OAID through an OaidSupplier built by SupplierFactory,
 * where collection starts either from init or from the first getOaid call. The constructor records
 * the creating process id and an elapsedRealtime start time, and getOaid uses both. In a different
 * process, getOaid returns the copy stored under "OAID" in the "identifier" MMKV module; in the
 * creating process it polls the supplier. Both entry points claim the shared initStarted flag with
 * compareAndSet, so supplier.init runs at most once. init returns without claiming that flag in a
 * Titan process unless the named AB flag is on.
 */
package com.valdanor.pinduoduo;

import android.content.Context;
import android.os.Process;
import android.os.SystemClock;

import com.valdanor.pinduoduo.basekit.BaseKit;
import com.valdanor.core.ab.AbTestManager;
import com.valdanor.logger.Logger2;
import com.valdanor.pinduoduo.arch.config.internal.util.ProcessUtils;
import com.valdanor.pinduoduo.storage.MmkvManager;
import com.valdanor.pinduoduo.supplier.OaidSupplier;
import com.valdanor.pinduoduo.supplier.SupplierFactory;

import java.util.concurrent.atomic.AtomicBoolean;

/**
 * OAID采集入口类，提供初始化方法和同步获取方法。
 * 同步方式可能阻塞当前线程，建议先调用初始化方法。
 *
 * <pre><code>
 * {@code
 *     OaidManager.getInstance().init(context);
 * }
 * </code></pre>
 * <p>
 * 业务方获取OaidManager实例，调用getOaid()即可。
 *
 * <pre><code>
 * {@code
 *    String oaid =  OaidManager.getInstance().getOaid();
 * }
 * </code></pre>
 */
public class OaidManager {

    /**
     * OaidSupplier实例
     */
    private OaidSupplier supplier;

    private String tag = "Identifier";

    /**
     * 保证仅仅初始化一次，无论getOaid还是init
     */
    private AtomicBoolean initStarted = new AtomicBoolean(false);

    private Context context;

    /**
     * elapsedRealtime at singleton construction. Once more than 5000 ms have passed since then,
     * getOaid stops waiting for a missing value.
     */
    private long startTime;

    /**
     * Pid of the process that built the singleton. getOaid compares it with Process.myPid() to
     * choose between the live supplier and the MMKV copy.
     */
    private int processId;

    private OaidManager() {
        Logger2.i(tag, "new identifier");
        this.startTime = SystemClock.elapsedRealtime();
        this.processId = Process.myPid();
        this.supplier = SupplierFactory.create();
        this.context = BaseKit.getContext();
    }

    /**
     * Holder idiom: class initialization creates the instance once, on the first getInstance call,
     * and the JVM makes that creation thread-safe.
     */
    private static class SingletonHolder {
        private static final OaidManager instance = new OaidManager();
    }

    /**
     * 单例模式
     */
    public static OaidManager getInstance() {
        return SingletonHolder.instance;
    }

    /**
     * 初始化方法，内设防重入机制，调用后，即可采集OAID
     *
     * @param context Context实例
     */
    public void init(Context context) {
        // The constructor already took a context from BaseKit; the argument is only stored when
        // that one was null.
        if (this.context == null) {
            this.context = context;
        }

        // Titan进程需命中实验才初始化
        if (ProcessUtils.isTitanProcess() &&
                !AbTestManager.getInstance().isFlowControl("ab_ut_titain_init_oaid_5920", true)) {
            Logger2.i(tag, "not hit ab, do not init for titan");
            return;
        }

        // The Titan check comes before the flag is claimed, so a skipped init leaves collection to
        // be started later by getOaid.
        if (!initStarted.compareAndSet(false, true)) {
            return;
        }

        if (supplier != null) {
            Logger2.i(tag, "init supplier");
            supplier.init(context);
        }
    }

    /**
     * 同步方法，调用该方法会暂时阻塞当前线程（最多约5秒），建议单独在子线程中调用。
     *
     * @return OAID；supplier为空时返回null，context为空时返回空字符串
     */
    public String getOaid() {
        Logger2.i(tag, "get oaid sync");

        if (Process.myPid() == processId) {
            if (supplier == null) {
                return null;
            }

            //采集OAID
            if (initStarted.compareAndSet(false, true)) {
                Logger2.i(tag, "init supplier");
                if (context == null) {
                    Logger2.i(tag, "context is null");
                    // Releases the claim so that a later call can still start collection once a
                    // context is available. The empty string tells the caller that this case
                    // occurred, since null means there is no supplier.
                    initStarted.set(false);
                    return "";
                }
                supplier.init(context);
            }

            String result = supplier.getOaid();
            // Example: a first call made 7 s after construction with no value ready returns null
            // at once instead of polling.
            if (result == null && (SystemClock.elapsedRealtime() - startTime) > 5 * 1000) {
                // 初始化5秒后不再等待
                return result;
            }

            long timeOut = 5 * 1000;
            // Polls every 500 ms for at most 10 rounds (a 5000 ms budget) and stops early on a
            // value or once the supplier reports it is finished. An interrupted sleep is swallowed
            // but still uses up its 500 ms.
            while (result == null && timeOut > 0 && !supplier.isFinished()) {
                try {
                    Thread.sleep(500L);
                    result = supplier.getOaid();
                } catch (Throwable e) {
                }
                timeOut -= 500;
            }

            // A final read catches a value that arrived after the last poll or after isFinished
            // became true.
            return result != null ? result : supplier.getOaid();
        } else {
            // 非创建实例的进程，从MMKV读取OAID
            return MmkvManager.openModule("identifier", false).getString("OAID", null);
        }
    }
}
