/*
 * Gson-mapped settings that list exit description substrings and numeric exit reasons whose
 * process exits are not reported.
 */
package com.valdanor.pinduoduo.apm.crash.config;

import com.google.gson.annotations.SerializedName;

import java.util.List;

public class ExitIgnoreConfig {

    @SerializedName("ignore_exit_descriptions")
    List<String> ignoreDescriptions;

    @SerializedName("ignore_exit_reasons")
    List<Integer> ignoreReasons;

}
