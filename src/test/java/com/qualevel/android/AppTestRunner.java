package com.qualevel.android;

import android.widget.TabHost;

import org.junit.runners.model.FrameworkMethod;
import org.junit.runners.model.InitializationError;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Implements;
import org.robolectric.internal.bytecode.InstrumentationConfiguration;
import org.robolectric.shadows.ShadowViewGroup;

/**
 * Runs the app's tests: httpclient keeps its own org.apache.http classes, the stub server's
 * classes stay outside the sandbox (one server per JVM). The shadows below, named in
 * robolectric.properties, let the real TabHost run in place of Robolectric's fake one.
 */
public class AppTestRunner extends RobolectricTestRunner {

	/**
	 * No method is shadowed, so the real TabHost code runs.
	 */
	@Implements(TabHost.class)
	public static class RealTabHost extends ShadowViewGroup {
	}

	@Implements(TabHost.TabSpec.class)
	public static class RealTabSpec {
	}

	public AppTestRunner(Class<?> testClass) throws InitializationError {
		super(testClass);
	}

	@Override
	protected InstrumentationConfiguration createClassLoaderConfig(FrameworkMethod method) {
		// Classes in these packages are loaded outside Robolectric's instrumenting class loader,
		// so their static state is shared by all tests.
		return new InstrumentationConfiguration.Builder(super.createClassLoaderConfig(method))
				.doNotAcquirePackage("org.apache.http.")
				.doNotAcquirePackage("stubs.server.")
				.build();
	}
}
