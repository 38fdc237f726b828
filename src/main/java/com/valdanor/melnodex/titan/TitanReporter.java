/*
 * Receives Titan's reports and only logs them. Scene reports log bizCode and subCode, error
 * reports log only bizCode, and all tag maps, value maps and JSON strings are dropped.
 */
package com.valdanor.melnodex.titan;

import com.valdanor.basiccomponent.titan.ITitanReporter;
import com.valdanor.logger.Logger2;

import java.util.Map;

public class TitanReporter implements ITitanReporter {
    @Override
    public void titanSceneReport(int bizCode, int subCode, Map<String, String> stringTags, Map<String, String> stringValues, Map<String, Float> floatValues, Map<String, Long> longValues) {
        Logger2.info("TitanReporterImpl", "titanSceneReport type=%d subType=%d", bizCode, subCode);
    }

    @Override
    public void errorReport(int bizCode, int subCode, String reportJSONStr, Map<String, String> stringValues) {
        Logger2.info("TitanReporterImpl", "marmotReport errorType=%d", bizCode);
    }
}
