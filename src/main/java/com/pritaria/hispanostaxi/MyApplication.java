/*
 * The flag is static and shared by every activity, so the last call wins: one activity's pause
 * followed by the next one's resume leaves it true.
 */
package com.pritaria.hispanostaxi;

import android.app.Application;

/** Knows whether one of the app's activities is on screen; each activity reports its onResume and onPause. */
public class MyApplication extends Application {
	private static boolean activityVisible;

	public static boolean isActivityVisible() {
		return activityVisible;
	}

	public static void activityResumed() {
		activityVisible = true;
	}

	public static void activityPaused() {
		activityVisible = false;
	}
}
