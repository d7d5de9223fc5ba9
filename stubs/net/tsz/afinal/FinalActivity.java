package net.tsz.afinal;

import android.app.Activity;
import android.util.Log;
import android.view.View;

import java.lang.reflect.Field;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;

import net.tsz.afinal.annotation.view.ViewInject;

/**
 * Stand-in for the afinal library's FinalActivity: an Activity whose setContentView fills every
 * field annotated with @ViewInject by findViewById, and wires the named click handlers.
 */
public abstract class FinalActivity extends Activity {

	@Override
	public void setContentView(int layoutResID) {
		super.setContentView(layoutResID);
		injectViews();
	}

	/**
	 * 注入当前类及其父类（到FinalActivity为止）中所有带@ViewInject的字段
	 */
	private void injectViews() {
		for (Class<?> c = getClass(); c != FinalActivity.class; c = c.getSuperclass()) {
			for (Field field : c.getDeclaredFields()) {
				ViewInject inject = field.getAnnotation(ViewInject.class);
				if (inject == null) {
					continue;
				}
				View view = findViewById(inject.id());
				try {
					field.setAccessible(true);
					field.set(this, view);
				} catch (IllegalAccessException e) {
					throw new IllegalStateException(e);
				}
				if (view != null && inject.click().length() > 0) {
					view.setOnClickListener(new MethodClickListener(inject.click()));
				}
			}
		}
	}

	/**
	 * 点击时按名称反射调用Activity的public方法 name(View)
	 */
	private class MethodClickListener implements View.OnClickListener {
		private final String mMethodName;

		MethodClickListener(String methodName) {
			mMethodName = methodName;
		}

		@Override
		public void onClick(View v) {
			Method method;
			try {
				method = FinalActivity.this.getClass().getMethod(mMethodName, View.class);
			} catch (NoSuchMethodException e) {
				Log.w("FinalActivity", "no public method " + mMethodName + "(View) in "
						+ FinalActivity.this.getClass().getName());
				return;
			}
			try {
				method.invoke(FinalActivity.this, v);
			} catch (IllegalAccessException e) {
				throw new IllegalStateException(e);
			} catch (InvocationTargetException e) {
				Throwable cause = e.getCause();
				if (cause instanceof RuntimeException) {
					throw (RuntimeException) cause;
				}
				if (cause instanceof Error) {
					throw (Error) cause;
				}
				throw new RuntimeException(cause);
			}
		}
	}
}
