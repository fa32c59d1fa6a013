/*
 * Loads images into ImageViews. A cached bitmap is shown at once. Otherwise the default resource
 * is shown while a new thread downloads and decodes the image, stores it in a memory cache keyed
 * by full URL, and posts it to the view. The cache keeps every bitmap until clear is called.
 */
package com.soldavel.common;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Handler;
import android.os.Looper;
import android.widget.ImageView;

import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public class LoadBitmap {
	private int defaultRes;
	private Map<String, Bitmap> cache = new ConcurrentHashMap<String, Bitmap>();
	private Handler handler = new Handler(Looper.getMainLooper());

	public LoadBitmap(int defaultRes) {
		this.defaultRes = defaultRes;
	}

	public void loadBitmap(String url, final ImageView imageView) {
		// A URL that does not contain "http" gets a fixed host prefix. Relative paths and full
		// URLs therefore share one cache keyed by full path.
		final String path = url.contains("http") ? url : "http://api.example" + url;
		Bitmap cached = cache.get(path);
		if (cached != null) {
			imageView.setImageBitmap(cached);
			return;
		}
		imageView.setImageResource(defaultRes);
		// Each uncached call starts its own thread, so two calls for the same URL both download
		// it.
		new Thread() {
			@Override
			public void run() {
				try {
					HttpURLConnection conn = (HttpURLConnection) new URL(path).openConnection();
					conn.setConnectTimeout(10000);
					conn.setReadTimeout(10000);
					InputStream in = conn.getInputStream();
					final Bitmap bitmap = BitmapFactory.decodeStream(in);
					in.close();
					// If decoding fails, the view keeps the default image and nothing is cached.
					if (bitmap != null) {
						cache.put(path, bitmap);
						// The handler uses the main looper, so setImageBitmap runs on the UI
						// thread.
						handler.post(new Runnable() {
							@Override
							public void run() {
								imageView.setImageBitmap(bitmap);
							}
						});
					}
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
		}.start();
	}

	public void clear() {
		cache.clear();
	}
}
