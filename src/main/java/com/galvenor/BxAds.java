/*
 * OnCreate fills the two static fields that every later call reads, so it must run before any
 * lifecycle, consent or analytics call, or those calls fail on a null field. Consent is kept as
 * one boolean in the app's private "BxAds" preferences file. The result callback packs three flags
 * into one comma-separated string for Unity.
 */
package com.galvenor;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.util.Log;

import com.unity3d.player.UnityPlayer;

/**
 * Entry point of the plug-in: BxActivity and GDPRResultActivity hand it every event. It passes the
 * activity's lifecycle to the session analytics, keeps the player's consent and reports consent
 * results to the game's "BxAds" object.
 */
public class BxAds {

	private static final String TAG = "BxAds";
	private static final String PREFERENCE = "BxAds";
	private static final String CONSENT_ACCEPTED = "ConsentAccepted";

	private static Activity _activity;
	private static JPBXAnalytics _analytics;

	public static void BxLog(String message)
	{
		Log.d(TAG, message);
	}

	public static void OnCreate(Activity activity, UnityPlayer unityPlayer)
	{
		_activity = activity;
		// A new analytics instance is made on every OnCreate and replaces the previous one in the
		// field, and its session is named after the activity's class.
		_analytics = JPBXAnalytics.createAnalyticsInstance(activity);
		_analytics.StartSession(activity.getClass().getName());
	}

	public static void OnPause()
	{
		_analytics.OnPause();
	}

	public static void OnResume()
	{
		_analytics.OnResume();
	}

	public static void OnDestroy()
	{
		_analytics.EndSession();
	}

	public static void saveConsentAccepted(boolean accepted)
	{
		SharedPreferences.Editor editor = _activity.getSharedPreferences(PREFERENCE, Context.MODE_PRIVATE).edit();
		editor.putBoolean(CONSENT_ACCEPTED, accepted);
		// commit writes before returning, so a later isConsentAccepted reads the new value.
		editor.commit();
	}

	public static boolean isConsentAccepted()
	{
		// Before any save this gives false, so consent counts as refused by default.
		return _activity.getSharedPreferences(PREFERENCE, Context.MODE_PRIVATE).getBoolean(CONSENT_ACCEPTED, false);
	}

	public static void onConsentResponse(boolean accepted)
	{
		// Always reports hasConsented and shouldConsent as true. Only the acceptance varies,
		// giving "true,true,true" or "false,true,true".
		onConsentResultCallback(true, accepted, true);
	}

	/** Tells the game's "BxAds" object the result as "accepted,hasConsented,shouldConsent". */
	public static void onConsentResultCallback(boolean isHasConsented, boolean isConsentAccepted, boolean isShouldConsent)
	{
		// The string's order differs from the parameters': accepted comes first, so the call
		// (true, false, true) is sent as "false,true,true".
		UnityPlayer.UnitySendMessage("BxAds", "OnConsentResult",
				isConsentAccepted + "," + isHasConsented + "," + isShouldConsent);
	}
}
