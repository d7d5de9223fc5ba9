package net.tsz.afinal.annotation.view;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * Stand-in for the afinal library's ViewInject annotation: marks an activity field that
 * FinalActivity.setContentView fills with the view of the given id, and optionally the name of
 * the activity's public method taking a View that the view's clicks call.
 */
@Retention(RetentionPolicy.RUNTIME)
@Target(ElementType.FIELD)
public @interface ViewInject {
	/** 视图的id */
	int id();

	/** 点击时调用的方法名（public，参数为View），空则不设置 */
	String click() default "";
}
