/*
 * Shared Robolectric tests run against each edition's launcher activity, with subclasses supplying
 * the activity class, its game view and a way to clear the once-per-run message flag. serve builds
 * the TLS context and tunnel thread once per JVM, then before every test resets the served body,
 * the request log and the shown flag, and makes AsyncTask work run inline. Each test starts the
 * activity, so any message fetch finishes during start(), then checks logged lines, shown dialogs
 * and the request paths the proxy recorded.
 */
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

import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.security.KeyStore;
import java.util.ArrayList;
import java.util.List;
import java.util.stream.Collectors;

import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLSocket;
import javax.net.ssl.TrustManagerFactory;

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
// The message host is reached through a proxy on 127.0.0.1 that answers inside the CONNECT tunnel
// itself, serving `served` over TLS with the build's test certificate (target/messages.p12), trusted here.
@RunWith(RobolectricTestRunner.class)
public abstract class EditionTest {
	/**
	 * Static, so one proxy and tunnel thread serve every test in the JVM; the null check in serve
	 * builds them only on the first call.
	 */
	static ServerSocket proxy;
	static String served;
	/**
	 * Request paths in arrival order, appended by the tunnel thread and cleared before each test.
	 */
	static final List<String> requests = new ArrayList<>();
	/**
	 * Lines are marker, title, message, link and date; the tests edit the marker or date to make
	 * the message invalid, older or newer.
	 */
	static final String MESSAGE = "FGN-MESSAGE\nNew table\nTry it\nhttp://link.example/table\n02/02/2020\n";

	protected abstract Class<? extends Activity> launcher();
	protected abstract GLSurfaceView gameView();
	protected abstract void forgetShown(); // a new run of the app: FGN's shown flag cleared

	@Before public void serve() throws Exception {
		if (proxy == null) {
			char[] password = "changeit".toCharArray();
			// One store gives both the server key and the trust anchor, so the client side accepts
			// the certificate the tunnel presents.
			KeyStore keys = KeyStore.getInstance(new File("target/messages.p12"), password);
			KeyManagerFactory keyManagers = KeyManagerFactory.getInstance("SunX509");
			keyManagers.init(keys, password);
			TrustManagerFactory trustManagers = TrustManagerFactory.getInstance("PKIX");
			trustManagers.init(keys);
			SSLContext tls = SSLContext.getInstance("TLS");
			tls.init(keyManagers.getKeyManagers(), trustManagers.getTrustManagers(), null);
			// HttpsURLConnections opened afterwards with the default factory trust the test
			// certificate.
			HttpsURLConnection.setDefaultSSLSocketFactory(tls.getSocketFactory());
			// Port 0 picks a free port, read back for https.proxyPort; binding to loopback keeps
			// it local.
			proxy = new ServerSocket(0, 50, InetAddress.getLoopbackAddress());
			Thread tunnels = new Thread(() -> {
				while (true) {
					try (Socket client = proxy.accept()) {
						// Reads and drops the CONNECT request; its target host is ignored, so
						// every host gets the same body.
						readHead(client);
						client.getOutputStream().write("HTTP/1.1 200 Connection established\r\n\r\n".getBytes());
						// Wraps the already open socket in TLS acting as the server; true closes
						// the plain socket with it.
						SSLSocket secure = (SSLSocket) tls.getSocketFactory().createSocket(client, "127.0.0.1", client.getPort(), true);
						secure.setUseClientMode(false);
						// A request line such as GET /a.txt HTTP/1.1 gives /a.txt.
						requests.add(readHead(secure).split(" ")[1]);
						byte[] body = served.getBytes();
						OutputStream out = secure.getOutputStream();
						out.write(("HTTP/1.1 200 OK\r\nContent-Length: " + body.length + "\r\nConnection: close\r\n\r\n").getBytes());
						out.write(body);
						secure.close();
					} catch (Exception e) {
						e.printStackTrace();
					}
				}
			});
			tunnels.setDaemon(true);
			tunnels.start();
			System.setProperty("https.proxyHost", "127.0.0.1");
			System.setProperty("https.proxyPort", String.valueOf(proxy.getLocalPort()));
		}
		// AsyncTask background work then runs on the calling thread, so a fetch started during
		// start() has finished when it returns.
		ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
		served = "";
		requests.clear();
		forgetShown();
	}

	// a request's first line, its headers read past; the client sends nothing more until answered
	static String readHead(Socket socket) throws IOException {
		BufferedReader in = new BufferedReader(new InputStreamReader(socket.getInputStream()));
		String first = in.readLine();
		while (!in.readLine().isEmpty()) {
		}
		return first;
	}

	protected Activity start() {
		// setup() takes the activity through create, start and resume and makes it visible.
		return Robolectric.buildActivity(launcher()).setup().get();
	}

	static void click(AlertDialog dialog, int button) {
		dialog.getButton(button).performClick();
		// Runs what the click posted to the main looper before the test checks its effects.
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
		// Called directly with a null GL, as no GL thread runs here; 480 by 800 must reach init
		// unchanged.
		renderer.onSurfaceChanged(null, 480, 800);
		// Robolectric's clock advances by exactly 16 ms, so the frame's step gets 16.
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
		// The event's parameter maps the message date to the button label.
		assertTrue(logs("FlurryAgent").containsAll(List.of("event FGN-Message {02/02/2020=Show Me}", "event http://link.example/table")));

		// A new run with a later date shows the dialog again; Dismiss opens nothing.
		forgetShown();
		served = MESSAGE.replace("02/02/2020", "03/03/2020");
		activity = start();
		click(ShadowAlertDialog.getLatestAlertDialog(), AlertDialog.BUTTON_NEGATIVE);
		assertTrue(logs("FlurryAgent").contains("event FGN-Message {03/03/2020=Dismiss}"));
		assertNull(shadowOf(activity).getNextStartedActivity());
	}

	@Test public void messageIsShownOncePerDate() {
		served = MESSAGE;
		// Trace: the first start fetches and shows; the second, with the flag still set, fetches
		// nothing (1 request); after a reset the same date is fetched but not shown again, and the
		// older 01/01/2019 is fetched and not shown, giving 3 requests and 1 dialog.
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
		// A wrong marker, then a message without its date line: both are fetched, neither is
		// shown.
		served = MESSAGE.replace("FGN-MESSAGE", "FGN-NEWS");
		start();
		served = MESSAGE.replace("02/02/2020\n", "");
		start();
		assertEquals(2, requests.size());
		assertEquals(0, ShadowDialog.getShownDialogs().size());
	}
}
