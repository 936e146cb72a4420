/*
 * Downloads an APK from the static path into update.apk in app storage on a background thread. It
 * posts percent progress to the given bar on the main thread, then opens the package installer.
 * The static task field is the cancel signal: the loop runs only while task still points at its
 * own thread, so shutdownloadApk or a newer downloadApk stops it.
 */
package com.bralarex.common.util;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;
import android.widget.ProgressBar;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;

/**
 * Downloads the new APK from path and asks to install it. The running download is static, so
 * another instance can cancel it.
 */
public class UpdateManager {
	public static String path;
	private static volatile Thread task;
	private static File apkFile;

	private Context context;
	private ProgressBar progressBar;
	private Handler handler = new Handler(Looper.getMainLooper());

	public UpdateManager(Context context, ProgressBar progressBar) {
		this.context = context;
		this.progressBar = progressBar;
	}

	public void downloadApk() {
		File dir = context.getExternalFilesDir(null);
		final File file = new File(dir != null ? dir : context.getFilesDir(), "update.apk");
		apkFile = file;
		task = new Thread(new Runnable() {
			@Override
			public void run() {
				try {
					HttpURLConnection conn = (HttpURLConnection) new URL(path).openConnection();
					conn.setConnectTimeout(10000);
					conn.setReadTimeout(10000);
					int length = conn.getContentLength();
					InputStream in = conn.getInputStream();
					OutputStream out = new FileOutputStream(file);
					byte[] buf = new byte[4096];
					long done = 0;
					int n, shown = -1;
					// Checked before every read, so a cancel takes effect within one 4 KB chunk.
					while (task == Thread.currentThread() && (n = in.read(buf)) > 0) {
						out.write(buf, 0, n);
						done += n;
						// E.g. 500,000 of 2,000,000 bytes gives 25, while an unknown length (-1)
						// stays at 0. Posting only when the value changes limits the work to at
						// most 101 posts.
						final int percent = length > 0 ? (int) (done * 100 / length) : 0;
						if (percent != shown) {
							shown = percent;
							handler.post(new Runnable() {
								public void run() {
									progressBar.setProgress(percent);
								}
							});
						}
					}
					out.close();
					in.close();
					conn.disconnect();
					// Stopped by a cancel: the partial file is removed instead of being installed.
					if (task != Thread.currentThread()) {
						file.delete();
						return;
					}
					task = null;
					handler.post(new Runnable() {
						public void run() {
							if (!file.exists())
								return; // cancelled after the last byte came
							progressBar.setProgress(100);
							Intent intent = new Intent(Intent.ACTION_VIEW);
							intent.setDataAndType(Uri.fromFile(file), "application/vnd.android.package-archive");
							intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
							context.startActivity(intent);
						}
					});
				} catch (Exception e) {
					// Any network or file error also removes the file, and no installer is opened.
					file.delete();
				}
			}
		});
		task.start();
	}

	public void shutdownloadApk() {
		task = null;
		if (apkFile != null)
			apkFile.delete();
	}
}
