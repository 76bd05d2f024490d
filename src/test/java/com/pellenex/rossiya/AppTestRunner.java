package com.pellenex.rossiya;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.pm.PackageManager;

import java.lang.reflect.Method;

import org.junit.runners.model.FrameworkMethod;
import org.junit.runners.model.InitializationError;
import org.robolectric.DefaultTestLifecycle;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.TestLifecycle;
import org.robolectric.internal.bytecode.InstrumentationConfiguration;

import stubserver.StubServer;

/**
 * The one runner of every Robolectric run: it starts the stub servers in this JVM and keeps the
 * Apache HTTP client and the stub servers out of the sandbox (android-all carries an old
 * org.apache.http, and tests steer the same servers the app talks to).
 */
public class AppTestRunner extends RobolectricTestRunner {

	public AppTestRunner(Class<?> testClass) throws InitializationError {
		super(testClass);
		StubServer.ensureStarted();
	}

	@Override
	protected InstrumentationConfiguration createClassLoaderConfig(FrameworkMethod method) {
		return new InstrumentationConfiguration.Builder(super.createClassLoaderConfig(method))
				.doNotAcquirePackage("org.apache.http.")
				.doNotAcquirePackage("stubserver.")
				.build();
	}

	@Override
	protected Class<? extends TestLifecycle> getTestLifecycleClass() {
		return InstalledApp.class;
	}

	public static class InstalledApp extends DefaultTestLifecycle {
		@Override
		public void beforeTest(Method method) {
			Application app = RuntimeEnvironment.getApplication();
			try {
				String[] asked = app.getPackageManager().getPackageInfo(app.getPackageName(),
						PackageManager.GET_PERMISSIONS).requestedPermissions;
				shadowOf(app).grantPermissions(asked);
			} catch (PackageManager.NameNotFoundException e) {
				throw new IllegalStateException(e);
			}
		}
	}
}
