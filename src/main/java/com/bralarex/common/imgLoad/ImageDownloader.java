/*
 * Shows an image from a URL in an ImageView. A cached bitmap is set at once; otherwise a
 * placeholder shows while a new thread fetches and decodes the image, stores it in a shared cache
 * and posts it back to the main thread. The URL is kept as the view's tag, so only the latest
 * request for a view is applied.
 */
package com.bralarex.common.imgLoad;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Handler;
import android.os.Looper;
import android.widget.ImageView;

import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * Loads images off the main thread into ImageViews, keeping the last ones in memory. A view is
 * tagged with the url it asks for, so a reused list row only gets its own image.
 */
public class ImageDownloader {
	private Bitmap defaultBitmap;
	private Handler handler = new Handler(Looper.getMainLooper());
	/**
	 * Access-ordered map, so reads refresh an entry; past 40 entries the least recently used one
	 * is dropped. Synchronized because download threads write to it.
	 */
	private Map<String, Bitmap> cache = Collections.synchronizedMap(new LinkedHashMap<String, Bitmap>(16, 0.75f, true) {
		@Override
		protected boolean removeEldestEntry(Map.Entry<String, Bitmap> eldest) {
			return size() > 40;
		}
	});

	public ImageDownloader(Context context, Bitmap defaultBitmap) {
		this.defaultBitmap = defaultBitmap;
	}

	public void download(final String url, final ImageView view) {
		view.setTag(url);
		Bitmap cached = cache.get(url);
		if (cached != null) {
			view.setImageBitmap(cached);
			return;
		}
		view.setImageBitmap(defaultBitmap);
		new Thread(new Runnable() {
			@Override
			public void run() {
				final Bitmap bitmap = load(url);
				// Failed fetches and undecodable data are not cached and leave the placeholder in
				// place.
				if (bitmap == null)
					return;
				cache.put(url, bitmap);
				handler.post(new Runnable() {
					public void run() {
						// Skipped if the view was given another URL since, as happens with a
						// recycled list row.
						if (url.equals(view.getTag()))
							view.setImageBitmap(bitmap);
					}
				});
			}
		}).start();
	}

	private static Bitmap load(String url) {
		HttpURLConnection conn = null;
		try {
			conn = (HttpURLConnection) new URL(url).openConnection();
			conn.setConnectTimeout(10000);
			conn.setReadTimeout(10000);
			InputStream in = conn.getInputStream();
			try {
				return BitmapFactory.decodeStream(in);
			} finally {
				in.close();
			}
		} catch (Exception e) {
			return null;
		} finally {
			if (conn != null)
				conn.disconnect();
		}
	}
}
