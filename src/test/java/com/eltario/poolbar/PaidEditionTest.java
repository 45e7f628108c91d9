/*
 * Runs every shared edition test against the paid edition, through a runner that loads the paid
 * manifest and resource package.
 */
package com.eltario.poolbar;

import android.app.Activity;
import android.opengl.GLSurfaceView;

import com.eltario.EditionTest;

import java.util.Properties;

import org.junit.runner.RunWith;
import org.junit.runners.model.InitializationError;
import org.robolectric.RobolectricTestRunner;

@RunWith(PaidEditionTest.PaidEdition.class)
public class PaidEditionTest extends EditionTest {
	protected Class<? extends Activity> launcher() { return PoolBarActivityFree.class; }
	protected GLSurfaceView gameView() { return PoolBarActivityFree.mView; }
	protected void forgetShown() { FGN.alreadyShown = false; }

	// The paid edition's manifest and resources APK, in place of the free edition's test_config.properties
	public static class PaidEdition extends RobolectricTestRunner {
		public PaidEdition(Class<?> test) throws InitializationError { super(test); }

		/**
		 * Both paths resolve against the working directory, so the tests must run from the module
		 * root after target/paid.ap_ is built.
		 */
		@Override protected Properties getBuildSystemApiProperties() {
			Properties paid = new Properties();
			paid.setProperty("android_merged_manifest", "src/paid/AndroidManifest.xml");
			paid.setProperty("android_resource_apk", "target/paid.ap_");
			return paid;
		}
	}
}
