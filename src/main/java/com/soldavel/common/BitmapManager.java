package com.soldavel.common;

import android.graphics.Bitmap;

public class BitmapManager {
	private Bitmap defaultBmp;

	public BitmapManager(Bitmap defaultBmp) {
		this.defaultBmp = defaultBmp;
	}
}
