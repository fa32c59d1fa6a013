/*
 * Runs the app as a Robolectric test. It first starts the backend, then launches the manifest's
 * launcher activity and advances the main looper 60 times by 100 ms of looper time, each time
 * sleeping 30 ms of real time. After each step it checks whether an activity was started.
 * Robolectric only records such starts, so when one appears the current screen is captured and the
 * next activity is built by launch. Each capture prints the visible texts and writes a PNG.
 */
package com.soldavel;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import backend.Backend;

import java.io.File;
import java.io.FileOutputStream;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;

/**
 * The host's part of the start (README): starts the backend stand-in, launches the manifest's
 * launcher activity inside the manifest's application, lets the app run as a phone would and
 * prints each screen it reaches, with a PNG of it under target/screens.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class Start {

	@Test
	public void start() throws Exception {
		// Backend.start returns the port that is printed here.
		System.out.println("backend stand-in on 127.0.0.1:" + Backend.start());
		// The launcher intent is resolved by the package manager from the app's manifest.
		Intent intent = RuntimeEnvironment.getApplication().getPackageManager()
				.getLaunchIntentForPackage(RuntimeEnvironment.getApplication().getPackageName());
		Activity current = launch(intent);
		int screens = 1;
		// 60 steps of 100 ms give 6 seconds of looper time; the real sleep gives AsyncTask
		// background threads wall-clock time to finish between steps.
		for (int i = 0; i < 60; i++) {
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
			Thread.sleep(30);
			// getNextStartedActivity removes the oldest recorded start, so each step handles at
			// most one newly started screen.
			Intent next = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
			if (next != null) {
				// The current screen is captured before switching, so a screen that finished on
				// its way out is still recorded.
				show(current, screens);
				current = launch(next);
				screens++;
			}
		}
		show(current, screens);
	}

	private Activity launch(Intent intent) throws Exception {
		// Loads the target class named by the intent's component and checks that it is an Activity
		// before building it.
		Class<? extends Activity> cls = Class.forName(intent.getComponent().getClassName()).asSubclass(Activity.class);
		// setup() drives the activity through create, start, resume and becoming visible; idling
		// afterwards runs whatever those steps posted.
		Activity activity = Robolectric.buildActivity(cls, intent).setup().get();
		shadowOf(Looper.getMainLooper()).idle();
		return activity;
	}

	private void show(Activity activity, int n) throws Exception {
		View root = activity.getWindow().getDecorView();
		List<String> texts = new ArrayList<>();
		collect(root, texts);
		// The size is clamped to at least 1 because Bitmap.createBitmap rejects a zero width or
		// height, as an unlaid-out decor view would have.
		Bitmap bitmap = Bitmap.createBitmap(Math.max(root.getWidth(), 1), Math.max(root.getHeight(), 1), Bitmap.Config.ARGB_8888);
		root.draw(new Canvas(bitmap));
		// Files are named by step and class, for example "3-SettimeActivity.png".
		File png = new File("target/screens/" + n + "-" + activity.getClass().getSimpleName() + ".png");
		png.getParentFile().mkdirs();
		try (FileOutputStream out = new FileOutputStream(png)) {
			bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
		}
		System.out.println("screen " + n + ": " + activity.getClass().getName() + (activity.isFinishing() ? " (finished)" : ""));
		System.out.println("  texts: " + texts);
		System.out.println("  png:   " + png.getAbsolutePath());
	}

	private void collect(View view, List<String> texts) {
		// isShown is false if this view or any ancestor is not visible, so hidden subtrees
		// contribute no text.
		if (!view.isShown()) {
			return;
		}
		if (view instanceof TextView) {
			CharSequence text = ((TextView) view).getText();
			// Buttons and EditTexts are TextViews too, so their text is collected; empty texts are
			// skipped, and the list follows depth-first order.
			if (text.length() > 0) {
				texts.add(text.toString());
			}
		}
		if (view instanceof ViewGroup) {
			for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
				collect(((ViewGroup) view).getChildAt(i), texts);
			}
		}
	}
}
