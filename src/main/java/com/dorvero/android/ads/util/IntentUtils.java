package com.dorvero.android.ads.util;

import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.net.Uri;
import android.text.TextUtils;

import java.util.List;

/**
 * Checks whether some installed activity can open a link or intent.
 */
public class IntentUtils {

	/**
	 * True when an activity resolves an ACTION_VIEW intent for the URL; false for a null or empty
	 * URL.
	 */
	public static boolean isIntentActivityAvailable(Context context, String url) {
		if (context == null || url == null || TextUtils.isEmpty(url.trim())) {
			return false;
		}
		return deviceCanHandleIntent(context, new Intent(Intent.ACTION_VIEW, Uri.parse(url.trim())));
	}

	/**
	 * True when at least one activity matches. A null argument or a package manager error gives
	 * false.
	 */
	public static boolean deviceCanHandleIntent(Context context, Intent intent) {
		if (context == null || intent == null) {
			return false;
		}
		try {
			// Flags 0 also counts activities that lack the default category.
			List<ResolveInfo> activities = context.getPackageManager().queryIntentActivities(intent, 0);
			return activities != null && !activities.isEmpty();
		} catch (Exception e) {
			return false;
		}
	}
}
