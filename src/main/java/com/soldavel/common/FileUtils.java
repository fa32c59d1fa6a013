/*
 * Storage helpers. initImageLoader sets up the process-wide Universal Image Loader with an
 * unlimited disk cache in the app's own cache directory named by cacheDir. checkSaveLocationExists
 * reports whether external storage is mounted.
 */
package com.soldavel.common;

import android.content.Context;
import android.os.Environment;

import com.nostra13.universalimageloader.cache.disc.impl.UnlimitedDiskCache;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.ImageLoaderConfiguration;
import com.nostra13.universalimageloader.utils.StorageUtils;

public class FileUtils {
	public static void initImageLoader(Context context, String cacheDir) {
		// A later call returns here, so the first configuration stays in place.
		if (ImageLoader.getInstance().isInited()) {
			return;
		}
		ImageLoaderConfiguration config = new ImageLoaderConfiguration.Builder(context.getApplicationContext())
				.diskCache(new UnlimitedDiskCache(StorageUtils.getOwnCacheDirectory(context, cacheDir)))
				.build();
		ImageLoader.getInstance().init(config);
	}

	public static boolean checkSaveLocationExists() {
		// True only for MEDIA_MOUNTED. Storage that is mounted read-only reports a different state
		// and gives false.
		return Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
	}
}
