/*
 * Path of the "soldavel" folder on external storage that ImageUtils and UpdateManager write into.
 */
package com.soldavel.common;

import android.os.Environment;

public class StaticVariable {
	public static final String FOLDERPATH = Environment.getExternalStorageDirectory() + "/soldavel/";
}
