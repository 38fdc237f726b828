/*
 * Public entry point for starting the framework: a lazily created singleton whose setup hands the
 * host application and its collaborators to AlmightyPuppetImpl, runs that object's setup and
 * returns its result.
 */
package com.valdanor.almighty.puppet;

import android.app.Application;

import com.valdanor.almighty.config.AlmightyConfigSystem;
import com.valdanor.almighty.file.AlmightyFileSystem;
import com.valdanor.almighty.file.FileOperations;
import com.valdanor.almighty.puppet.impl.AlmightyPuppetImpl;
import com.valdanor.almighty.puppet.metrics.MetricsReporter;
import com.valdanor.almighty.util.LazyHolder;

public class AlmightyPuppet {
    /**
     * LazyHolder builds the one instance on the first get, and the private constructor stops other
     * code from making more.
     */
    private static LazyHolder<AlmightyPuppet> holder = new LazyHolder<AlmightyPuppet>() {
        protected AlmightyPuppet createInstance() {
            return new AlmightyPuppet();
        }
    };

    public static AlmightyPuppet getInstance() {
        return holder.get();
    }

    private AlmightyPuppet() {
    }

    /**
     * 初始化Almighty基础框架库
     * @param application 宿主上下文
     * @param operations 文件操作模块
     * @param reporter metric打点实现
     * @return 初始化状态，是否成功
     */
    public boolean setup(Application application, FileOperations operations, MetricsReporter reporter, AlmightyConfigSystem configSystem, AlmightyFileSystem fileSystem) {
        // init has to run before setup, because setup returns false while no application has been
        // stored.
        AlmightyPuppetImpl.getInstance().init(application, operations, reporter, configSystem, fileSystem);
        return AlmightyPuppetImpl.getInstance().setup();
    }
}
