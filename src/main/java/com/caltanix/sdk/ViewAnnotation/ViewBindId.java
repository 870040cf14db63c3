/*
 * Field annotation naming a view id resource by string; runtime retention lets reflection read it
 * from the field.
 */
package com.caltanix.sdk.ViewAnnotation;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * 按资源名绑定到视图 id 的域
 */
@Retention(RetentionPolicy.RUNTIME)
@Target(ElementType.FIELD)
public @interface ViewBindId {
    String id();
}
