/*
 * Checks for and installs an app update. The constructor compares the given version with the
 * installed versionCode. If the given version is newer it asks the user; otherwise it shows a
 * toast. Accepting opens a progress dialog and starts a thread that streams url into
 * FOLDERPATH/name and sends percent progress to the main-thread handler. On finish, the handler
 * closes the dialog and opens the package installer on the file. force 1 makes the prompt
 * non-cancellable with no "later" button.
 */
package com.soldavel.common;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ProgressBar;
import android.widget.Toast;

import com.soldavel.R;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;

public class UpdateManager {
	/**
	 * Message codes: DOWNLOAD carries a percent in arg1, and DOWNLOAD_FINISH starts the install.
	 */
	private static final int DOWNLOAD = 1;
	private static final int DOWNLOAD_FINISH = 2;
	private Context context;
	private String url, name;
	private ProgressBar progress;
	private AlertDialog downloadDialog;
	/**
	 * volatile because the Cancel button writes it on the main thread while the download thread
	 * reads it.
	 */
	private volatile boolean cancelUpdate;
	/**
	 * The handler is bound to the main looper so the progress bar and dialog are changed only on
	 * the UI thread.
	 */
	private Handler handler = new Handler(Looper.getMainLooper()) {
		@Override
		public void handleMessage(Message msg) {
			if (msg.what == DOWNLOAD) {
				progress.setProgress(msg.arg1);
			} else if (msg.what == DOWNLOAD_FINISH) {
				downloadDialog.dismiss();
				installApk();
			}
		}
	};

	public UpdateManager(Context context, int version, String url, String name, int force) {
		this.context = context;
		this.url = url;
		this.name = name;
		// For example, given version 12 with 11 installed shows the prompt, and given 11 shows the
		// "no update" toast.
		if (version > getVersionCode()) {
			showNoticeDialog(force);
		} else {
			Toast.makeText(context, R.string.soft_update_no, Toast.LENGTH_SHORT).show();
		}
	}

	private int getVersionCode() {
		try {
			return context.getPackageManager().getPackageInfo(context.getPackageName(), 0).versionCode;
		} catch (PackageManager.NameNotFoundException e) {
			// An unreadable package counts as version 0, so any positive given version is treated
			// as newer.
			return 0;
		}
	}

	private void showNoticeDialog(int force) {
		AlertDialog.Builder builder = new AlertDialog.Builder(context)
				.setTitle(R.string.soft_update_title)
				.setMessage(R.string.soft_update_info)
				.setCancelable(force != 1)
				.setPositiveButton(R.string.soft_update_updatebtn, new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						dialog.dismiss();
						showDownloadDialog();
					}
				});
		// With force 1 there is no "later" button and the dialog cannot be cancelled, so the only
		// way out is to update.
		if (force != 1) {
			builder.setNegativeButton(R.string.soft_update_later, null);
		}
		builder.create().show();
	}

	private void showDownloadDialog() {
		View view = LayoutInflater.from(context).inflate(R.layout.softupdate_progress, null);
		progress = (ProgressBar) view.findViewById(R.id.update_progress);
		downloadDialog = new AlertDialog.Builder(context)
				.setTitle(R.string.soft_updating)
				.setView(view)
				.setNegativeButton(R.string.soft_update_cancel, new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						dialog.dismiss();
						cancelUpdate = true;
					}
				}).create();
		downloadDialog.show();
		new Thread() {
			@Override
			public void run() {
				download();
			}
		}.start();
	}

	private void download() {
		try {
			HttpURLConnection conn = (HttpURLConnection) new URL(url).openConnection();
			conn.setConnectTimeout(10000);
			conn.setReadTimeout(10000);
			// The length is -1 when the server does not send it. In that case no progress messages
			// are sent.
			int length = conn.getContentLength();
			InputStream in = conn.getInputStream();
			File dir = new File(StaticVariable.FOLDERPATH);
			dir.mkdirs();
			FileOutputStream out = new FileOutputStream(new File(dir, name));
			byte[] buffer = new byte[4096];
			int count = 0;
			int len;
			// The flag is checked before each read, so Cancel stops the copy within one 4096-byte
			// chunk and leaves a partial file.
			while (!cancelUpdate && (len = in.read(buffer)) != -1) {
				out.write(buffer, 0, len);
				count += len;
				if (length > 0) {
					// Multiplying as long avoids int overflow on large files. For example, 2,048
					// of 8,192 bytes gives 204,800 / 8,192 = 25.
					handler.obtainMessage(DOWNLOAD, (int) (count * 100L / length), 0).sendToTarget();
				}
			}
			out.close();
			in.close();
			// The installer is launched only when the copy was not cancelled.
			if (!cancelUpdate) {
				handler.sendEmptyMessage(DOWNLOAD_FINISH);
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	private void installApk() {
		Intent intent = new Intent(Intent.ACTION_VIEW);
		intent.setDataAndType(Uri.fromFile(new File(StaticVariable.FOLDERPATH, name)),
				"application/vnd.android.package-archive");
		// NEW_TASK lets startActivity work when context is not an Activity.
		intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		context.startActivity(intent);
	}
}
