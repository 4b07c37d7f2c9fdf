/*
 * Gives the service and the settings screen one SharedPreferences store and writes single values
 * into it. From Android N on, the default preferences are opened through a device-protected
 * storage context, so the values can be read before the user first unlocks after boot; older
 * releases use the given context.
 */
package com.brimetix.xunfei;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Build;
import android.preference.PreferenceManager;

import java.util.Set;

public class PreferenceManagerUtil {
	public static SharedPreferences getDefaultSharedPreferences(Context context) {
		return getSharedPreferences(context);
	}

	private static SharedPreferences getSharedPreferences(Context context) {
		if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.N) {
			Context deContext = context.createDeviceProtectedStorageContext();
			// Falls back to the given context's default store if no device-protected context is
			// returned.
			if (deContext != null) {
				return PreferenceManager.getDefaultSharedPreferences(deContext);
			} else {
				return PreferenceManager.getDefaultSharedPreferences(context);
			}
		} else {
			return PreferenceManager.getDefaultSharedPreferences(context);
		}
	}

	/**
	 * Only Boolean, String and Set values are written, and a Set is cast to Set<String> unchecked.
	 * Any other type, null included, applies an empty edit and leaves the key as it was. apply()
	 * commits asynchronously.
	 */
	public static void putValue(SharedPreferences sp, String key, Object newValue) {
		SharedPreferences.Editor editor = sp.edit();
		if (newValue instanceof Boolean) {
			editor.putBoolean(key, ((Boolean) newValue).booleanValue());
		} else if (newValue instanceof String) {
			editor.putString(key, ((String) newValue));
		} else if (newValue instanceof Set) {
			editor.putStringSet(key, (Set<String>) newValue);
		}
		editor.apply();
	}
}
