/*
 * Detector whose check triggers lazy setup and start through AlmightyPuppetImpl.ensureInitialized
 * and reports whether that succeeded.
 */
package com.valdanor.almighty.puppet.readiness;

import com.valdanor.almighty.ai.detector.AlmightyCommonAiDetector;
import com.valdanor.almighty.puppet.impl.AlmightyPuppetImpl;

/**
 * 环境初始化就绪检查模型
 */

public class ReadinessCheck extends AlmightyCommonAiDetector {
    public ReadinessCheck() {
        super(() -> checkReady());
    }

    private static Boolean checkReady() throws Exception {
        return AlmightyPuppetImpl.getInstance().ensureInitialized();
    }
}
