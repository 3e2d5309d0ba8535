package com.dorvero.android.ads.util;

import android.content.Context;
import android.util.Log;

import java.io.File;
import java.io.FileOutputStream;

public class FileUtils {

	public static final String UNIVERSAL_FILE = "vmax_universal";

	/**
	 * Writes the value to the app's external files folder, replacing what an earlier call wrote.
	 */
	public static void storeFile(Context context, String value) {
		FileOutputStream out = null;
		try {
			File file = new File(context.getExternalFilesDir(null), UNIVERSAL_FILE);
			// Opened without append, so the file is truncated first.
			out = new FileOutputStream(file);
			out.write(value.getBytes("UTF-8"));
		} catch (Exception e) {
			Log.d("vmax", "storeFile failed: " + e.getMessage());
		} finally {
			try {
				if (out != null) {
					out.close();
				}
			} catch (Exception e) {
			}
		}
	}
}
