/*
 * Lazily created singleton holding upload settings read from ConfigManager keys and AbTestManager
 * flags. The private constructor reads each value once with a default string or flag. It parses
 * JSON strings into maps or a list and numeric strings into longs, then registers listeners that
 * replace most fields when their key or the experiment set changes. Getters return whatever the
 * field holds at that moment, so callers get a newly parsed map after an update, not an edited
 * one. Some values are read only at construction: the prefix list, the ip strategy string, split
 * part size, stream read size and three flags. Two flags are queried again on every call.
 */
package com.valdanor.pinduoduo.common.upload.config;

import com.valdanor.basiccomponent.util.NumberUtil;
import com.valdanor.core.ab.AbTestManager;
import com.valdanor.abtest.api.AbChangeListener;
import com.valdanor.config.ConfigChangeListener;
import com.valdanor.config.ConfigManager;
import com.valdanor.logger.Logger2;
import com.valdanor.pinduoduo.basekit.util.JsonFormatUtils;

import java.util.List;
import java.util.Map;

public class UploadConfig {
    /**
     * galerie_upload.replace_ip： 域名与对应IP列表映射配置 Map<String (domain), List<String> (list of ip)>
     */
    private Map<String, List<String>> replaceIpMap;
    /**
     * galerie_upload.exclude_exif： 上传去除Exif时需排除的字段 Map<String, List<String>(list of Exif Fields)>
     */
    private Map<String, List<String>> excludeExifMap;
    /**
     * galerie_upload.break_point：指定biztag可以开启断点续传 Map<String(?), List<String>(list of Biz)>
     */
    private Map<String, List<String>> enableBreakPointMap;
    /**
     * galerie_upload.multi_point：指定不开启多段上传的biztag Map<String(?), List<String>(list of Biz)>
     */
    private Map<String, List<String>> excludeMultiPointMap;
    /**
     * galerie_upload.anti_token_path：开启anti-token path Map<String (?), List<String>(list of path)>
     */
    private Map<String, List<String>> antiTokenPathMap;
    /**
     * galerie_upload.anti_token_tag：开启anti-token Biz Map<String (?), List<String>(list of Biz)>
     */
    private Map<String, List<String>> antiTokenTagMap;
    /**
     * galerie_upload.force_upload_prefix：强制使用上传前缀的域名列表 List<String>
     */
    private List<String> uploadPrefixList;
    /**
     * galerie_upload.force_ipv6_domain：强制上传ipv6的domain映射 Map<String (ipv4), String (ipv6)>
     */
    private Map<String, String> ipv6DomainMap;
    /**
     * galerie_upload.split_threshold 分片阈值
     */
    private long splitThreshold;
    /**
     * galerie_upload.split_part_size
     */
    private long splitPartSize;
    /**
     * galerie_upload.input_stream_read_size
     */
    private long inputStreamReadSize;

    /**
     * Kept as the raw JSON string from galerie_upload.ip_strategy. Nothing here parses it, so
     * whoever calls getIpStrategyConfig decodes it, and no listener ever changes it after
     * construction.
     */
    private String ipStrategyConfig;



    /**
     * ab_enable_upload_parallel_5950 control whether to enable parallel upload，true for enable，false for disable
     */
    private boolean confirmUploadParallel;

    /**
     * ab_enable_upload_check_exif 控制是否在上传时去除Exif字段
     */
    private boolean enableUploadCheckExif;
    /**
     * ab_enable_support_multi_point_5900 控制是否支持多段上传功能，true-开启该功能，false-不开启该功能
     */
    private boolean supportMultiPoint;
    /**
     * ab_enable_support_break_point_5850 控制是否支持断点续传功能，true-开启该功能，false-不开启该功能
     */
    private boolean supportBreakPoint;
    /**
     * ab_enable_pipeline_control 控制是否支持Pipeline模式
     */
    private boolean enablePipelineControl;
    /**
     * ab_enable_pipeline_resplit_6500 控制Pipeline模式下面是否在上传时split文件
     */
    private boolean enablePipelineReSplit;
    /**
     * ab_enable_single_threadpool_6500 控制上传是否使用单一线程池
     */
    private boolean enableSingleThreadpool;
    /**
     * ab_enable_custom_input_stream_model_6300 控制上传切流时是否使用自定义的流模式
     */
    private boolean enableCustomInputStreamModel;
    /**
     * ab_enable_use_mogr_operation_6510 控制是否启用mogr操作
     */
    private boolean enableUseMogrOperation;

    /**
     * Calling this first builds the instance, and with it every configuration read and listener
     * registration in the constructor, so those happen at first use rather than at class load.
     */
    public static UploadConfig getInstance(){
        return Holder.instance;
    }

    private static class Holder{
        private static final UploadConfig instance = new UploadConfig();
    }


    /**
     * Steps run in a set order: read every raw configuration string, parse them into fields,
     * register the config listeners, read the experiment flags and register their listeners, then
     * log the whole starting state once.
     */
    private UploadConfig(){
        String ipConfigStr = ConfigManager.getInstance().getConfiguration("galerie_upload.replace_ip","{\"host-one.example\": [\"203.0.113.1\"], \"host-two.example\": [\"203.0.113.2\"]}");
        // The map defaults are JSON objects whose values are string lists, such as exclude_exif
        // mapped to a list of Exif field names, matching the Map<String, List<String>> fields they
        // fill.
        String exifStr = ConfigManager.getInstance().getConfiguration("galerie_upload.exclude_exif", "{\"exclude_exif\":[\"ColorSpace\",\"PixelXDimension\",\"PixelYDimension\",\"ImageWidth\",\"ImageLength\",\"Orientation\",\"LightSource\"]}");
        String breakPointStr = ConfigManager.getInstance().getConfiguration("galerie_upload.break_point", "{\"enable_break_point\": [\"talent-video-platform\",\"talent-video-platform-b\"]}");
        String multiPointStr = ConfigManager.getInstance().getConfiguration("galerie_upload.multi_point", "{\"exclude_multi_point\": []}");
        String antiTokenPathStr = ConfigManager.getInstance().getConfiguration("galerie_upload.anti_token_path", "{\"enable_anti_token_path\": [\"/api/galerie/public/signature\",\"/image/signature\",\"/file/signature\",\"/v4/store_image\",\"/v2/general_file\",\"/api/galerie/large_file/v2/upload_init\",\"/galerie/business/get_signature\"]}");
        String antiTokenTagStr = ConfigManager.getInstance().getConfiguration("galerie_upload.anti_token_tag", "{\"enable_anti_token_tag\": [\"\"]}");
        // Unlike the other strings, this one goes straight into its field without parsing.
        ipStrategyConfig = ConfigManager.getInstance().getConfiguration("galerie_upload.ip_strategy", "{\"ipRetryGap\": \"2\", \"ipRetryOffset\": \"1\"}");
        // The only setting parsed into a List rather than a Map; its default is a JSON array of
        // domain names.
        String uploadPrefixStr = ConfigManager.getInstance().getConfiguration("galerie_upload.force_upload_prefix", "[\"host-three.example\"]");
        // Default maps each plain domain name to one string, matching Map<String, String> rather
        // than the list-valued maps above.
        String domainChangeMapStr = ConfigManager.getInstance().getConfiguration("galerie_upload.force_ipv6_domain", "{\"host-one.example\": \"host-one-v6.example\", \"host-two.example\": \"host-two-v6.example\", \"gateway.example\": \"gateway-v6.example\"}");
        // Numeric settings arrive as strings. Both split defaults are 5242880 (5 × 1024 × 1024),
        // and the read size default is 1048576 (1024 × 1024).
        String splitThresholdStr = ConfigManager.getInstance().getConfiguration("galerie_upload.split_threshold","5242880");
        String splitPartSizeStr = ConfigManager.getInstance().getConfiguration("galerie_upload.split_part_size", "5242880");
        String inputStreamReadSizeStr = ConfigManager.getInstance().getConfiguration("galerie_upload.input_stream_read_size","1048576");
        // Parsed with the raw Map.class, so the key and value types in the field declarations are
        // not checked at this point; the assignment is unchecked.
        replaceIpMap = JsonFormatUtils.fromJson(ipConfigStr,Map.class);
        excludeExifMap = JsonFormatUtils.fromJson(exifStr,Map.class);
        enableBreakPointMap = JsonFormatUtils.fromJson(breakPointStr,Map.class);
        excludeMultiPointMap = JsonFormatUtils.fromJson(multiPointStr,Map.class);
        antiTokenPathMap = JsonFormatUtils.fromJson(antiTokenPathStr,Map.class);
        antiTokenTagMap = JsonFormatUtils.fromJson(antiTokenTagStr,Map.class);
        ipv6DomainMap = JsonFormatUtils.fromJson(domainChangeMapStr,Map.class);
        uploadPrefixList = JsonFormatUtils.fromJson(uploadPrefixStr,List.class);
        // The same numbers are passed again as the fallback argument to parseLongOrDefault, which
        // keeps the string default and the numeric fallback equal.
        splitThreshold = NumberUtil.parseLongOrDefault(splitThresholdStr,5242880);
        splitPartSize = NumberUtil.parseLongOrDefault(splitPartSizeStr,5242880);
        inputStreamReadSize = NumberUtil.parseLongOrDefault(inputStreamReadSizeStr,1048576);

        // Each config listener first checks the key and drops a null value. A null update
        // therefore keeps the last parsed map instead of clearing it, and the field is replaced as
        // a whole, never edited in place.
        ConfigManager.getInstance().registerListener("galerie_upload.replace_ip", new ConfigChangeListener() {
            @Override
            public void onConfigChanged(String key, String prev, String value) {
                if ("galerie_upload.replace_ip".equals(key) && value != null) {
                    replaceIpMap = JsonFormatUtils.fromJson(value, Map.class);
                    Logger2.info("Galerie.Upload.ConfigUtils", "replaceConfigMap Update: %s", replaceIpMap);
                }
            }
        });
        ConfigManager.getInstance().registerListener("galerie_upload.exclude_exif", new ConfigChangeListener() {
            @Override
            public void onConfigChanged(String key, String prev, String value) {
                if ("galerie_upload.exclude_exif".equals(key) && value != null) {
                    excludeExifMap = JsonFormatUtils.fromJson(value, Map.class);
                    Logger2.info("Galerie.Upload.ConfigUtils", "excludeExifMap Update: %s", excludeExifMap);
                }
            }
        });
        ConfigManager.getInstance().registerListener("galerie_upload.break_point", new ConfigChangeListener() {
            @Override
            public void onConfigChanged(String key, String prev, String value) {
                if ("galerie_upload.break_point".equals(key) && value != null) {
                    enableBreakPointMap = JsonFormatUtils.fromJson(value, Map.class);
                    Logger2.info("Galerie.Upload.ConfigUtils", "enableBreakPointTagMap Update: %s", enableBreakPointMap);
                }
            }
        });
        ConfigManager.getInstance().registerListener("galerie_upload.multi_point", new ConfigChangeListener() {
            @Override
            public void onConfigChanged(String key, String prev, String value) {
                if ("galerie_upload.multi_point".equals(key) && value != null) {
                    excludeMultiPointMap = JsonFormatUtils.fromJson(value, Map.class);
                    Logger2.info("Galerie.Upload.ConfigUtils", "excludeMultiPointTagMap Update: %s", excludeMultiPointMap);
                }
            }
        });
        ConfigManager.getInstance().registerListener("galerie_upload.anti_token_path", new ConfigChangeListener() {
            @Override
            public void onConfigChanged(String key, String prev, String value) {
                if ("galerie_upload.anti_token_path".equals(key) && value != null) {
                    antiTokenPathMap = JsonFormatUtils.fromJson(value, Map.class);
                    Logger2.info("Galerie.Upload.ConfigUtils", "enableAntiTokenPathMap Update: %s", antiTokenPathMap);
                }
            }
        });
        ConfigManager.getInstance().registerListener("galerie_upload.anti_token_tag", new ConfigChangeListener() {
            @Override
            public void onConfigChanged(String key, String prev, String value) {
                if ("galerie_upload.anti_token_tag".equals(key) && value != null) {
                    antiTokenTagMap = JsonFormatUtils.fromJson(value, Map.class);
                    Logger2.info("Galerie.Upload.ConfigUtils", "enableAntiTokenTagMap Update: %s", antiTokenTagMap);
                }
            }
        });
        // Of the three numeric settings, only splitThreshold reloads here. splitPartSize and
        // inputStreamReadSize have no listener and keep their construction values.
        ConfigManager.getInstance().registerListener("galerie_upload.split_threshold", new ConfigChangeListener() {
            @Override
            public void onConfigChanged(String key, String prev, String value) {
                if ("galerie_upload.split_threshold".equals(key) && value != null) {
                    splitThreshold = NumberUtil.parseLongOrDefault(value,5242880);
                    Logger2.info("Galerie.Upload.ConfigUtils", "update splitThreshold: %d",splitThreshold);
                }
            }
        });
        // The last config listener. force_upload_prefix and ip_strategy get none, so changes to
        // those keys are not picked up by this object.
        ConfigManager.getInstance().registerListener("galerie_upload.force_ipv6_domain", new ConfigChangeListener() {
            @Override
            public void onConfigChanged(String key, String prev, String value) {
                if ("galerie_upload.force_ipv6_domain".equals(key) && value != null) {
                    ipv6DomainMap = JsonFormatUtils.fromJson(value, Map.class);
                    Logger2.info("Galerie.Upload.ConfigUtils", "update ipv4ToIpv6DomainMap:" + ipv6DomainMap);
                }
            }
        });



        // Each flag is read once here and again in its own listener. The second argument is true
        // for the first four flags and false for pipeline control and mogr, and the listener
        // passes the same value so a re-read treats the flag the same way.
        confirmUploadParallel = AbTestManager.getInstance().isFlowControl("ab_enable_upload_parallel_5950",true);
        // onABChanged takes no arguments, so each listener re-reads its flag on every experiment
        // change, whether or not that flag moved, and logs the result.
        AbTestManager.getInstance().addAbChangeListener(new AbChangeListener() {
            @Override
            public void onABChanged() {
                confirmUploadParallel = AbTestManager.getInstance().isFlowControl("ab_enable_upload_parallel_5950",true);
                Logger2.info("Galerie.Upload.ConfigUtils", "ab changed, confirmUploadParallel:%b",confirmUploadParallel);
            }
        });
        enableUploadCheckExif = AbTestManager.getInstance().isFlowControl("ab_enable_upload_check_exif",true);
        AbTestManager.getInstance().addAbChangeListener(new AbChangeListener() {
            @Override
            public void onABChanged() {
                enableUploadCheckExif = AbTestManager.getInstance().isFlowControl("ab_enable_upload_check_exif",true);
                Logger2.info("Galerie.Upload.ConfigUtils", "ab changed, enableUploadCheckExif:%b",enableUploadCheckExif);
            }
        });
        supportMultiPoint = AbTestManager.getInstance().isFlowControl("ab_enable_support_multi_point_5900",true);
        AbTestManager.getInstance().addAbChangeListener(new AbChangeListener() {
            @Override
            public void onABChanged() {
                supportMultiPoint = AbTestManager.getInstance().isFlowControl("ab_enable_support_multi_point_5900",true);
                Logger2.info("Galerie.Upload.ConfigUtils", "ab changed, supportMultiSet:%b",supportMultiPoint);
            }
        });
        supportBreakPoint = AbTestManager.getInstance().isFlowControl("ab_enable_support_break_point_5850",true);
        AbTestManager.getInstance().addAbChangeListener(new AbChangeListener() {
            @Override
            public void onABChanged() {
                supportBreakPoint = AbTestManager.getInstance().isFlowControl("ab_enable_support_break_point_5850",true);
                Logger2.info("Galerie.Upload.ConfigUtils", "ab changed, supportBreakPoint:%b",supportBreakPoint);
            }
        });
        // Pipeline control and the mogr flag use false as the second argument, unlike the four
        // flags above.
        enablePipelineControl = AbTestManager.getInstance().isFlowControl("ab_enable_pipeline_control",false);
        AbTestManager.getInstance().addAbChangeListener(new AbChangeListener() {
            @Override
            public void onABChanged() {
                enablePipelineControl = AbTestManager.getInstance().isFlowControl("ab_enable_pipeline_control",false);
                Logger2.info("Galerie.Upload.ConfigUtils", "ab changed, abEnablePipelineControl:%b",enablePipelineControl);
            }
        });
        enableUseMogrOperation = AbTestManager.getInstance().isFlowControl("ab_enable_use_mogr_operation_6510",false);
        AbTestManager.getInstance().addAbChangeListener(new AbChangeListener() {
            @Override
            public void onABChanged() {
                enableUseMogrOperation = AbTestManager.getInstance().isFlowControl("ab_enable_use_mogr_operation_6510",false);
                Logger2.info("Galerie.Upload.ConfigUtils", "ab changed, abEnableUseMogrOperation:%b",enableUseMogrOperation);
            }
        });

        // These three flags get no change listener, so an experiment update does not reach them
        // for the life of this singleton. enableSingleThreadpool is the flag
        // GalerieThreadManager.executeUploadTask checks, so its pool choice stays fixed once this
        // object exists.
        enablePipelineReSplit = AbTestManager.getInstance().isFlowControl("ab_enable_pipeline_resplit_6500",true);
        enableSingleThreadpool = AbTestManager.getInstance().isFlowControl("ab_enable_single_threadpool_6500",true);
        enableCustomInputStreamModel = AbTestManager.getInstance().isFlowControl("ab_enable_custom_input_stream_model_6300",false);

        // Logs the raw configuration strings rather than the parsed maps, followed by each flag
        // and size as first read, giving one record of the starting state.
        Logger2.info("Galerie.Upload.ConfigUtils", "galerie init, ipConfigStr:%s, exifStr:%s, breakPointStr:%s, multiPointStr:%s, antiTokenPathStr:%s, antiTokenTagStr:%s, " +
                "domainChangeMapStr:%s, ipStrategyConfigStr:%s, confirmUploadParallel:%b, enableUploadCheckExif:%b, abSupportMultiSet:%b, " +
                "abSupportBreakPoint:%b, abEnablePipelineControl:%b, abEnablePipelineReSplit:%b, abEnableSingleThreadpool:%b, abEnableCustomInputStreamModel:%b, abEnableUseMogrOperation:%b, splitThreshold:%d, " +
                "splitPartSize:%d. customInputStreamReadSize:%d", ipConfigStr, exifStr, breakPointStr, multiPointStr, antiTokenPathStr, antiTokenTagStr, domainChangeMapStr, ipStrategyConfig,
                confirmUploadParallel, enableUploadCheckExif, supportMultiPoint, supportBreakPoint, enablePipelineControl, enablePipelineReSplit, enableSingleThreadpool, enableCustomInputStreamModel, enableUseMogrOperation, splitThreshold, splitPartSize, inputStreamReadSize);
    }

    /**
     * Returns the field as it is now; a later config update swaps in a newly parsed map, so a
     * caller holding this reference keeps the older snapshot.
     */
    public Map<String, List<String>> getReplaceIpMap() {
        return replaceIpMap;
    }

    public Map<String, List<String>> getExcludeExifMap() {
        return excludeExifMap;
    }

    public Map<String, List<String>> getEnableBreakPointMap(){
        return enableBreakPointMap;
    }

    public Map<String,List<String>> getExcludeMultiPointMap(){
        return excludeMultiPointMap;
    }

    public Map<String,List<String>> getAntiTokenPathMap(){
        return antiTokenPathMap;
    }

    /**
     * Fixed at construction; no listener refreshes it.
     */
    public List<String> getUploadPrefixList(){
        return uploadPrefixList;
    }

    public Map<String,List<String>> getAntiTokenTagMap(){
        return antiTokenTagMap;
    }

    public Map<String,String> getIpv6DomainMap(){
        return ipv6DomainMap;
    }

    /**
     * Raw JSON. In the default, ipRetryGap and ipRetryOffset are quoted, so a reader parsing it
     * gets text values, not numbers.
     */
    public String getIpStrategyConfig() {
        return ipStrategyConfig;
    }

    /**
     * Follows galerie_upload.split_threshold updates through its listener.
     */
    public long getSplitThreshold() {
        return splitThreshold;
    }
    /**
     * Keeps its construction value, since no listener updates it.
     */
    public long getSplitPartSize(){
        return splitPartSize;
    }
    public long getInputStreamReadSize(){
        return inputStreamReadSize;
    }

    public boolean isConfirmUploadParallel() {
        return confirmUploadParallel;
    }

    public boolean isEnableUploadCheckExif() {
        return enableUploadCheckExif;
    }

    public boolean isSupportMultiPoint() {
        return supportMultiPoint;
    }

    public boolean isSupportBreakPoint() {
        return supportBreakPoint;
    }

    public boolean isEnablePipelineControl() {
        return enablePipelineControl;
    }
    public boolean isEnablePipelineReSplit() {
        return enablePipelineReSplit;
    }
    /**
     * Read by GalerieThreadManager.executeUploadTask for each task: true posts to the shared
     * network executor, false to the SubExecutor with the task's bizTag.
     */
    public boolean isEnableSingleThreadpool() {
        return enableSingleThreadpool;
    }
    public boolean isEnableCustomInputStreamModel() {
        return enableCustomInputStreamModel;
    }
    public boolean isEnableUseMogrOperation() {
        return enableUseMogrOperation;
    }

    /**
     * Unlike the cached flags, this asks AbTestManager on every call, so it follows experiment
     * changes without a listener; the second argument here is true.
     */
    public boolean isEnableUploadApiPrefix() {
        return AbTestManager.getInstance().isFlowControl("ab_enable_upload_api_prefix_64500",true);
    }

    /**
     * The same per-call lookup, with false as the second argument.
     */
    public boolean isEnableMediaTypeCheck() {
        return AbTestManager.getInstance().isFlowControl("ab_enable_media_type_check_64500",false);
    }
}
