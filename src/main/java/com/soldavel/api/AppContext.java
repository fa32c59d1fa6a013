/*
 * Application class that, on start, stores itself in PhoneData.context and records the app's
 * versionName in PhoneData.SOFT_VER. It also sets up the shared image loader with a disk cache
 * under "imageloader/Cache". It keeps a list of activities registered through addActivity, so
 * stopActivity can finish them all at once. It also offers a check for network connectivity.
 */
package com.soldavel.api;

import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.content.pm.PackageManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

import com.soldavel.common.FileUtils;
import com.soldavel.common.PhoneData;

import java.util.ArrayList;
import java.util.List;

public class AppContext extends Application {
	public int Xmetrics, Ymetrics;
	/**
	 * Activities stay in this list until stopActivity clears it. Nothing removes an activity when
	 * it finishes on its own.
	 */
	private List<Activity> activities = new ArrayList<Activity>();

	@Override
	public void onCreate() {
		super.onCreate();
		PhoneData.context = this;
		// If the package lookup fails, SOFT_VER keeps its earlier value.
		try {
			PhoneData.SOFT_VER = getPackageManager().getPackageInfo(getPackageName(), 0).versionName;
		} catch (PackageManager.NameNotFoundException e) {
			e.printStackTrace();
		}
		FileUtils.initImageLoader(this, "imageloader/Cache");
	}

	public boolean isNetworkConnected() {
		ConnectivityManager cm = (ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);
		NetworkInfo info = cm.getActiveNetworkInfo();
		// Returns false both when there is no active network and when one exists but is not
		// connected.
		return info != null && info.isConnected();
	}

	public void addActivity(Activity activity) {
		activities.add(activity);
	}

	public void stopActivity() {
		for (Activity activity : activities) {
			// Activities already finishing are skipped, so finish is not called on them again.
			if (!activity.isFinishing()) {
				activity.finish();
			}
		}
		// The list is emptied even for skipped activities, so a second call finishes nothing.
		activities.clear();
	}
}
