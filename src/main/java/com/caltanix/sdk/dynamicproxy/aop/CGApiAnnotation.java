/*
 * Tags interface methods with a log tag and module name for proxy logging; needRumReport defaults
 * to false and stays readable at runtime.
 */
package com.caltanix.sdk.dynamicproxy.aop;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * 标记经 AopInvocationHandler 代理时要记录日志的接口方法
 */
@Retention(RetentionPolicy.RUNTIME)
@Target(ElementType.METHOD)
public @interface CGApiAnnotation {
    String logTag();

    String moduleName();

    boolean needRumReport() default false;
}
