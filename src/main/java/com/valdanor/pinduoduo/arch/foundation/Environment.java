package com.valdanor.pinduoduo.arch.foundation;

import com.google.gson.annotations.SerializedName;

/**
 * 环境封装
 */
public interface Environment {

    /**
     * @return 当前运行环境
     */
    Type current();

    /**
     * @return 是否为正式环境
     */
    boolean isProd();

    /**
     * 设置当前运行环境
     *
     * @param env 环境
     * @return this
     */
    Environment setEnv(Type env);

    /**
     * 环境类型
     */
    enum Type {

        /**
         * 正式环境
         */
        @SerializedName("prod")
        PROD,

        /**
         * 开发、测试环境
         */
        @SerializedName("test")
        TEST,
        ;

        /**
         * 从 int 解析
         *
         * @param which int
         * @return 环境
         */
        public static Type of(int which) {
            // Maps the stored int code to a type: 0 is PROD and 1 is TEST. Any other value gives
            // null, so callers must handle null.
            switch (which) {
                case 0:
                    return PROD;

                case 1:
                    return TEST;

                default:
                    return null;
            }
        }

        /**
         * 是否是线上环境
         *
         * @return 是线上环境返回 true ，否则返回 false
         */
        public boolean isProd() {
            // Only PROD counts as production. TEST and any later constant return false.
            return this == PROD;
        }
    }
}
