/*
 * Tests FileDownloader against a local HttpServer whose one handler answers every path with the
 * current served bytes. download points the downloader at that server, drains the main looper and
 * returns where the file should land under external storage, so the tests can check plain saves,
 * zip unpacking and the two cases that save nothing.
 */
package com.obterix;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertFalse;
import static org.robolectric.Shadows.shadowOf;

import android.os.Environment;
import android.os.Looper;

import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowPausedAsyncTask;

@RunWith(RobolectricTestRunner.class)
public class FileDownloaderTest {
	private HttpServer server;
	private byte[] served;
	/**
	 * When false, the handler sends no Content-Length.
	 */
	private boolean withLength = true;

	@Before public void serve() throws IOException {
		server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		server.createContext("/", exchange -> {
			// A length of 0 makes HttpServer send the body chunked without Content-Length; the
			// same bytes are written either way.
			exchange.sendResponseHeaders(200, withLength ? served.length : 0);
			exchange.getResponseBody().write(served);
			exchange.close();
		});
		server.start();
		// AsyncTask work runs inline, so the download is done before idle() is reached.
		ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
	}

	@After public void stop() { server.stop(0); }

	private File download(String name, byte[] body) {
		served = body;
		new FileDownloader().Download("http://127.0.0.1:" + server.getAddress().getPort() + "/files/" + name, "com.eltario.poolbarfree");
		// Runs any results posted back to the main thread.
		shadowOf(Looper.getMainLooper()).idle();
		return new File(new File(Environment.getExternalStorageDirectory(), "com.eltario.poolbarfree"), name);
	}

	@Test public void savesFilesAndUnpacksZips() throws IOException {
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
		assertArrayEquals("table".getBytes(), Files.readAllBytes(download("table.txt", "table".getBytes()).toPath()));

		ByteArrayOutputStream zip = new ByteArrayOutputStream();
		try (ZipOutputStream out = new ZipOutputStream(zip)) {
			out.putNextEntry(new ZipEntry("one.txt"));
			out.write("one".getBytes());
			// A directory entry followed by a file inside it, so unpacking must keep the subfolder
			// path.
			out.putNextEntry(new ZipEntry("maps/"));
			out.putNextEntry(new ZipEntry("maps/two.txt"));
			out.write("two".getBytes());
		}
		File pack = download("pack.zip", zip.toByteArray());
		// The zip itself is gone once its entries are written beside it.
		assertFalse(pack.exists());
		assertArrayEquals("one".getBytes(), Files.readAllBytes(new File(pack.getParentFile(), "one.txt").toPath()));
		assertArrayEquals("two".getBytes(), Files.readAllBytes(new File(pack.getParentFile(), "maps/two.txt").toPath()));
	}

	@Test public void savesNothingUnmountedOrWithoutLength() {
		// Before the state is set to mounted, nothing is saved.
		assertFalse(download("table.txt", "table".getBytes()).exists());
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
		withLength = false;
		assertFalse(download("table.txt", "table".getBytes()).exists());
	}
}
