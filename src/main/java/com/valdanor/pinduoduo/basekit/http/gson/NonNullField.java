package com.valdanor.pinduoduo.basekit.http.gson;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * 非空字段校验：使用该注解的字段如果为空，会抛出异常，并自动上报异常检测平台
 */
@Target({ElementType.FIELD})
@Retention(RetentionPolicy.RUNTIME)
public @interface NonNullField {
    /**
     * 标识此字段为可容许为空的，true 表示为空时不是进行中断，只做记录
     */
    boolean nullable() default false;
}
