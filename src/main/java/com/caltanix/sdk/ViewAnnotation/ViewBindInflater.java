/*
 * Field annotation naming a layout resource by string; runtime retention lets reflection read it
 * from the field.
 */
package com.caltanix.sdk.ViewAnnotation;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * 按布局资源名加载的视图域
 */
@Retention(RetentionPolicy.RUNTIME)
@Target(ElementType.FIELD)
public @interface ViewBindInflater {
    String layout();
}
