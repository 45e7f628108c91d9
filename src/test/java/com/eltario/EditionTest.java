package com.eltario;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.net.Uri;
import android.opengl.GLSurfaceView;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.Window;
import android.view.WindowManager;

import com.eltario.poolbarfree.R;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.util.ArrayList;
import java.util.List;
import java.util.stream.Collectors;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowPausedAsyncTask;

// What each edition does, started as the host starts it; each edition's test names its own classes.
// The message host is reached through a proxy: a server on 127.0.0.1 that serves `served`.
@RunWith(RobolectricTestRunner.class)
public abstract class EditionTest {
	static HttpServer server;
	static String served;
	static final List<String> requests = new ArrayList<>();
	static final String MESSAGE = "FGN-MESSAGE\nNew table\nTry it\nhttp://link.example/table\n02/02/2020\n";

	protected abstract Class<? extends Activity> launcher();
	protected abstract GLSurfaceView gameView();
	protected abstract void forgetShown(); // a new run of the app: FGN's shown flag cleared

	@Before public void serve() throws IOException {
		if (server == null) {
			server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
			server.createContext("/", exchange -> {
				requests.add(exchange.getRequestURI().toString());
				byte[] body = served.getBytes();
				exchange.sendResponseHeaders(200, body.length);
				exchange.getResponseBody().write(body);
				exchange.close();
			});
			server.start();
			System.setProperty("http.proxyHost", "127.0.0.1");
			System.setProperty("http.proxyPort", String.valueOf(server.getAddress().getPort()));
		}
		ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
		served = "";
		requests.clear();
		forgetShown();
	}

	protected Activity start() {
		return Robolectric.buildActivity(launcher()).setup().get();
	}

	static void click(AlertDialog dialog, int button) {
		dialog.getButton(button).performClick();
		shadowOf(Looper.getMainLooper()).idle();
	}

	static List<String> logs(String tag) {
		return ShadowLog.getLogsForTag(tag).stream().map(log -> log.msg).collect(Collectors.toList());
	}

	@Test public void startsFullScreenWithTheGameView() {
		Activity activity = start();
		assertTrue(activity.getWindow().hasFeature(Window.FEATURE_NO_TITLE));
		assertNotEquals(0, activity.getWindow().getAttributes().flags & WindowManager.LayoutParams.FLAG_FULLSCREEN);
		assertSame(activity.findViewById(R.id.gameview), gameView());
		assertEquals(launcher().getPackage().getName() + ".GL2JNIView", gameView().getClass().getName());
		assertTrue(logs("FlurryAgent").contains("session " + activity.getPackageName() + " YOUR_FLURRY_API_KEY"));
		assertTrue(logs("gl2jni").contains("resume"));
	}

	@Test public void gameViewDrivesTheEngine() {
		ActivityController<? extends Activity> controller = Robolectric.buildActivity(launcher()).setup();
		ShadowLog.clear();
		GLSurfaceView.Renderer renderer = (GLSurfaceView.Renderer) gameView();
		renderer.onSurfaceChanged(null, 480, 800);
		SystemClock.sleep(16);
		renderer.onDrawFrame(null);
		gameView().dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 10, 20, 0));
		gameView().dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_MOVE, 30, 40, 0));
		gameView().dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_UP, 30, 40, 0));
		controller.pause();
		assertEquals(List.of("init " + launcher().getName() + " 480 800", "step 16", "onTouchBegin 10 20",
				"onTouchMove 30 40", "onTouchEnd 30 40", "pause"), logs("gl2jni"));
	}

	@Test public void newerMessageIsShownAndItsButtonsAnswer() {
		served = MESSAGE;
		Activity activity = start();
		assertTrue(requests.get(0).endsWith("/message-android-" + activity.getPackageName() + ".txt"));
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		assertTrue(dialog.isShowing());
		assertEquals("New table", shadowOf(dialog).getTitle());
		assertEquals("Try it", shadowOf(dialog).getMessage());
		click(dialog, AlertDialog.BUTTON_POSITIVE);
		Intent opened = shadowOf(activity).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, opened.getAction());
		assertEquals(Uri.parse("http://link.example/table"), opened.getData());
		assertTrue(logs("FlurryAgent").containsAll(List.of("event FGN-Message {02/02/2020=Show Me}", "event http://link.example/table")));

		forgetShown();
		served = MESSAGE.replace("02/02/2020", "03/03/2020");
		activity = start();
		click(ShadowAlertDialog.getLatestAlertDialog(), AlertDialog.BUTTON_NEGATIVE);
		assertTrue(logs("FlurryAgent").contains("event FGN-Message {03/03/2020=Dismiss}"));
		assertNull(shadowOf(activity).getNextStartedActivity());
	}

	@Test public void messageIsShownOncePerDate() {
		served = MESSAGE;
		start();
		start();
		assertEquals(1, requests.size());
		forgetShown();
		start();
		forgetShown();
		served = MESSAGE.replace("02/02/2020", "01/01/2019");
		start();
		assertEquals(3, requests.size());
		assertEquals(1, ShadowDialog.getShownDialogs().size());
	}

	@Test public void invalidMessagesShowNothing() {
		served = MESSAGE.replace("FGN-MESSAGE", "FGN-NEWS");
		start();
		served = MESSAGE.replace("02/02/2020\n", "");
		start();
		assertEquals(2, requests.size());
		assertEquals(0, ShadowDialog.getShownDialogs().size());
	}
}
