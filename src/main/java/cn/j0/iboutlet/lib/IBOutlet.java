/*
 * Runtime-retained field annotation whose value names a view id resource, read reflectively to
 * find and assign views.
 */
package cn.j0.iboutlet.lib;

import java.lang.annotation.Documented;
import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * 声明, 用于在Activity中快捷获得视图ID
 */
@Target(ElementType.FIELD)
@Retention(RetentionPolicy.RUNTIME)
@Documented
public @interface IBOutlet {
    String value();
}
