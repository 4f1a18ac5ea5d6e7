/*
 * Stores strings by key in a private SharedPreferences file named by cacheName; each call looks up
 * its context anew through CurrentActivityHolder.getInstance().getActivity().
 */
package com.ralnevan.android.util;

import android.content.Context;
import android.content.SharedPreferences;

import com.ralnevan.android.CurrentActivityHolder;

public final class LocalCache {
	private static String cacheName = "localCache";

	public static void put(String key, String value) {
		android.content.Context context = CurrentActivityHolder.getInstance().getActivity();
		SharedPreferences store = context.getSharedPreferences(cacheName,Context.MODE_PRIVATE) ;
		android.content.SharedPreferences.Editor e = store.edit();
		e.putString(key, value);
		// commit writes to storage before returning, so a later get sees the value.
		e.commit();
	}

	public static String get(String key) {
		android.content.Context context = CurrentActivityHolder.getInstance().getActivity();
		SharedPreferences prefs = context.getSharedPreferences(cacheName,Context.MODE_PRIVATE);
		// An absent key yields an empty string, not null.
		return prefs.getString(key,"");
	}

	public static void remove(String key) {
		android.content.Context context = CurrentActivityHolder.getInstance().getActivity();
		SharedPreferences store = context.getSharedPreferences(cacheName,Context.MODE_PRIVATE);
		android.content.SharedPreferences.Editor e = store.edit();
		e.remove(key);
		e.commit();
	}
}
