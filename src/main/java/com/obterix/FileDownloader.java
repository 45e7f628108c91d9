/*
 * Downloads a file over http or https into memory on a background thread. On the UI thread it then
 * writes the file to a folder named by appID under external storage. If the file name contains
 * ".zip", its entries are extracted into that folder and the archive is deleted. Download stores
 * the URL and folder name in fields that the task reads only when it finishes. A second Download
 * on the same instance before then changes the name and folder used.
 */
package com.obterix;

import android.os.AsyncTask;
import android.os.Environment;
import android.util.Log;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.URLConnection;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

public class FileDownloader {
	private static final String TAG = "FileDownloader";

	/**
	 * The saved file name is the text after the last slash, e.g. "a/b/pack.zip" gives "pack.zip".
	 * With no slash, lastIndexOf is -1, so the whole string is used.
	 */
	private String m_FileURI;
	private String m_AppPkg;

	public void Download(String path, String appID) {
		m_FileURI = path;
		m_AppPkg = appID;

		String filename = m_FileURI.substring(m_FileURI.lastIndexOf("/") + 1);

		try {
			URL fileURL = new URL(m_FileURI);

			// fileExistsOnSD deletes any earlier copy first, so the download normally always
			// starts.
			if (!fileExistsOnSD(filename)) {
				new DownloadFileTask().execute(fileURL);

				File root = new File(Environment.getExternalStorageDirectory(),
						m_AppPkg);

				root.mkdirs();
				File file = new File(root, filename);
				Log.v(TAG, "Directory created: " + file.getPath());
			}

		} catch (MalformedURLException e) {
			Log.v(TAG, e.toString());
		}

	}

	/**
	 * Writes only when the state is MEDIA_MOUNTED; in read-only or other states nothing is saved
	 * and only the flags are logged.
	 */
	public void saveToSDCard(byte[] filebytes, String filename) {
		boolean mExternalStorageAvailable = false;
		boolean mExternalStorageWriteable = false;
		String state = Environment.getExternalStorageState();

		if (Environment.MEDIA_MOUNTED.equals(state)) {
			// We can read and write the media
			mExternalStorageAvailable = mExternalStorageWriteable = true;

			saveFile(filebytes, filename);
		} else if (Environment.MEDIA_MOUNTED_READ_ONLY.equals(state)) {
			// We can only read the media
			mExternalStorageAvailable = true;
			mExternalStorageWriteable = false;

		} else {
			// Something else is wrong. It may be one of many other states, but
			// all we need
			// to know is we can neither read nor write
			mExternalStorageAvailable = mExternalStorageWriteable = false;
		}

		Log.v(TAG, "SD Card read:" + mExternalStorageAvailable + ", write:"
				+ mExternalStorageWriteable);
	}

	/**
	 * Overwrites any file of the same name; write errors are printed and not passed to the caller.
	 */
	private void saveFile(byte[] filebytes, String filename) {
		File root = new File(Environment.getExternalStorageDirectory(),
				m_AppPkg);
		root.mkdirs();
		File file = new File(root, filename);

		try {
			FileOutputStream f = new FileOutputStream(file);
			try {
				f.write(filebytes);
				f.flush();
			} finally {
				f.close();
			}
		} catch (FileNotFoundException e) {
			e.printStackTrace();
		} catch (IOException e) {
			e.printStackTrace();
		}

	}

	// Deletes any existing copy first, so this normally returns false
	private boolean fileExistsOnSD(String filename) {
		File root = new File(Environment.getExternalStorageDirectory(),
				m_AppPkg);
		File exists = new File(root, filename);
		if (exists != null)
			exists.delete();

		return exists.exists();
	}

	private class DownloadFileTask extends AsyncTask<URL, Integer, byte[]> {
		byte[] fileData = null;
		private int progessValue = 0;

		protected void downloadHTTP(URL url) throws IOException {
			// open connection
			URLConnection connection;
			connection = url.openConnection();
			// getContentLength is -1 when the server gives no length, so such responses are
			// rejected and nothing is saved.
			int iSize = connection.getContentLength();
			if (iSize < 0)
				throw new IOException("Invalid content length: " + iSize);

			// download the file
			InputStream is = connection.getInputStream();

			// read up to 1% of the filesize each time, in small chunks.
			int onePercent = (int) Math.ceil(iSize / 100.0);
			// The chunk is 1% of the size, clamped to 1..2048 bytes. For example, 50000 bytes
			// gives 500, 1000000 gives 2048, and 0 gives 1. A zero size skips the loop and yields
			// an empty array.
			byte[] buffer = new byte[Math.max(1, Math.min(onePercent, 2048))];
			ByteArrayOutputStream out = new ByteArrayOutputStream(
					Math.min(iSize, buffer.length));
			int prog = 0;
			
			try {
				while (prog < iSize) {
					// fills the output with data from the downloadstream
					int c = is.read(buffer, 0, Math.min(buffer.length, iSize - prog));
					// A stream that ends early raises an error, so doInBackground returns null and
					// no partial file is written.
					if (c == -1)
						throw new IOException("Unexpected end of stream");
					out.write(buffer, 0, c);
					prog += c;
					// The long cast keeps the product from overflowing int for large files; e.g.
					// 30000000 times 100 exceeds the int range.
					publishProgress((int) ((long) prog * 100 / iSize));
				}
			} finally {
				is.close();
			}
			fileData = out.toByteArray();
		}

		/**
		 * Protocols other than http and https fall through to null, as do all errors.
		 */
		protected byte[] doInBackground(URL... urls) {
			try {
				URL url = urls[0];
				String strProtocol = url.getProtocol();

				// download the file
				if (strProtocol.equalsIgnoreCase("http") || strProtocol.equalsIgnoreCase("https")) {
					downloadHTTP(url);
					return fileData;
				}
			} catch (MalformedURLException e) {
				Log.e(TAG, "Malformed exception: " + e.toString());
				return null;

			} catch (IOException e) {
				Log.e(TAG, "IOException: " + e.toString());
				return null;
			} catch (Exception e) {
				Log.e(TAG, "Exception: " + e.toString());
				return null;
			}

			return null;
		}

		@Override
		protected void onPostExecute(byte[] result) {
			String filename = m_FileURI
					.substring(m_FileURI.lastIndexOf("/") + 1);

			if (result != null) {
				// Called again so the file written by saveToSDCard replaces any copy created since
				// Download began.
				fileExistsOnSD(filename);

				saveToSDCard(result, filename);

				// Matches ".zip" anywhere in the name, e.g. "pack.zip.txt" would also be
				// extracted.
				if (filename.contains(".zip"))
					UnzipFiles(filename);

			}
		}

		protected void UnzipFiles(String zipFileName) {
			String ROOT = Environment.getExternalStorageDirectory() + "/" + m_AppPkg;

			String destinationUnzippedDir = ROOT + "/";

			String originalZip = destinationUnzippedDir + zipFileName;
			
			File unzipDir = new File(destinationUnzippedDir);
			if (!unzipDir.exists())
				unzipDir.mkdirs();
			
			try {
				FileInputStream fis = new FileInputStream(ROOT + "/" + zipFileName);
				ZipInputStream zis = new ZipInputStream(new BufferedInputStream(fis));
				ZipEntry mZipEntry;
				byte[] buffer = new byte[2048];
				
				while ((mZipEntry = zis.getNextEntry()) != null) {

					Log.v(TAG, "Unzipping: " + mZipEntry.getName());
					// The extra slash doubles the separator, which File collapses when the path is
					// built.
					String innerFileName = destinationUnzippedDir + "/"
							+ mZipEntry.getName();
					File innerFile = new File(innerFileName);
					// skip entries that would be written outside the target directory
					if (!innerFile.getCanonicalPath().startsWith(
							unzipDir.getCanonicalPath() + File.separator)) {
						continue;
					}
					if (mZipEntry.isDirectory()) {
						innerFile.mkdirs();
						continue;
					}
					// Creates parents for file entries whose directory entries are absent or come
					// later in the archive.
					innerFile.getParentFile().mkdirs();
					FileOutputStream fos = new FileOutputStream(innerFileName);
					BufferedOutputStream bos = new BufferedOutputStream(fos,
							buffer.length);
					
					int size = 0;
					// zis.read returns -1 at the end of the current entry, not of the whole
					// archive.
					while ((size = zis.read(buffer, 0, buffer.length)) != -1) {
						bos.write(buffer, 0, size);
					}
					bos.flush();
					bos.close();
				}
				zis.close();
				fis.close();

			} catch (IOException e) {
				e.printStackTrace();
			}
			
			//delete original zip
			File oriZip = new File(originalZip);
			// Runs after the catch, so the archive is deleted even if extraction stopped partway.
			oriZip.delete();
		}

		@Override
		protected void onProgressUpdate(Integer... progress) {
			Log.v(TAG, "Download progress: " + progress[0]);
		}

		public int getProgessValue() {
			return progessValue;
		}
	}
}
