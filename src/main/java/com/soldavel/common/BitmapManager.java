/*
 * A class whose only constructor takes a default bitmap and keeps nothing.
 */
package com.soldavel.common;

import android.graphics.Bitmap;

public class BitmapManager {

	public BitmapManager(Bitmap defaultBmp) {
	}
}
