// Stand-in for the Flurry analytics agent, which is not part of this project and whose
// releases on Maven Central lack these members: it writes each session and event, with
// its parameters, to android.util.Log under the tag "FlurryAgent" and sends nothing.
package com.flurry.android;

import android.content.Context;
import android.util.Log;

import java.util.Map;

public final class FlurryAgent {
	private static final String TAG = "FlurryAgent";

	public static void onStartSession(Context context, String apiKey) {
		Log.i(TAG, "session " + context.getPackageName() + " " + apiKey);
	}

	public static void onEvent(String eventId, Map<String, String> parameters) {
		Log.i(TAG, "event " + eventId + (parameters == null ? "" : " " + parameters));
	}
}
