package com.valdanor.basiccomponent.titan.property;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * The long-link command a task wrapper class sends.
 */
@Retention(RetentionPolicy.RUNTIME)
@Target(ElementType.TYPE)
public @interface TaskProperty {
    String host() default "";

    String path();

    boolean shortChannelSupport() default false;

    boolean longChannelSupport() default true;

    int magic() default 0;

    int cmdID();

    int reserve() default 0;

    boolean sendOnly() default false;

    int serverProcessCost() default 0;

    int retryCount() default 0;

    boolean needAuth() default true;
}
