/*
 * Runs the shared edition tests against the free edition with Robolectric's default configuration,
 * plus a check that the upsell link opens the paid edition's store page.
 */
package com.eltario.poolbarfree;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.net.Uri;
import android.opengl.GLSurfaceView;

import com.eltario.EditionTest;

import org.junit.Test;

public class FreeEditionTest extends EditionTest {
	protected Class<? extends Activity> launcher() { return PoolBarActivityFree.class; }
	protected GLSurfaceView gameView() { return PoolBarActivityFree.mView; }
	protected void forgetShown() { FGN.alreadyShown = false; }

	@Test public void upsellOpensThePaidStorePage() {
		PoolBarActivityFree activity = (PoolBarActivityFree) start();
		// Called directly; only the data of the next started intent is checked, not its action.
		activity.openUpsellLink();
		assertEquals(Uri.parse("https://market.android.com/details?id=com.eltario.poolbar"),
				shadowOf(activity).getNextStartedActivity().getData());
	}
}
