/*
 * Hosts the Unity player as a full-screen activity and relays its lifecycle to BxAds. onCreate
 * sets up the player from its settings, shows the player's view, sets the running flag, and only
 * then passes the activity and player to BxAds. onDestroy, onPause and onResume call the
 * superclass first, then the matching BxAds method. Results for request codes 99 or 1 go to BxAds
 * as consent answers.
 */
package com.galvenor;

import android.app.Activity;
import android.content.Intent;
import android.content.res.Configuration;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.View;
import android.view.WindowManager;

import com.unity3d.player.UnityPlayerActivity;

/**
 * Unity file to handle Android Activity events
 */

public class BxActivity extends UnityPlayerActivity {
	
	/**
	 * Static, so isAppRunning works without an instance; it is true from the end of onCreate until
	 * the end of onDestroy.
	 */
	private static boolean _isAppRunning = false;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) 
	{
		BxAds.BxLog("BxActivity - OnCreate() Begin");
		
		super.onCreate(savedInstanceState);
		
		BxAds.BxLog("BxActivity - OnCreate() - savedInstanceState: " + savedInstanceState);
		
		// Defaults to true when the setting is missing, so the window is full screen unless turned
		// off.
		if (mUnityPlayer.getSettings ().getBoolean ("hide_status_bar", true)) 
		{
		    getWindow ().setFlags (WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);
		}
		
		// Falls back to mode 1 when "gles_mode" is missing; 8888 true color is always off here.
		int glesMode = mUnityPlayer.getSettings().getInt("gles_mode", 1);
	    boolean trueColor8888 = false;
	    mUnityPlayer.init(glesMode, trueColor8888);
	    
	    BxAds.BxLog("BxActivity - OnCreate() glesMode: " + glesMode + " trueColor8888: " + trueColor8888);
	    
	    View playerView = mUnityPlayer.getView();
	    setContentView(playerView);
	    // Focusing the player view sends key input to it.
	    playerView.requestFocus();
	    
	    BxAds.BxLog("BxActivity - OnCreate() playerView: " + playerView);
	    
	    // Set before BxAds.OnCreate, so isAppRunning already returns true during that call.
	    _isAppRunning = true;
	    BxAds.OnCreate(this, mUnityPlayer);
		
	}
	
	@Override
	protected void onDestroy() 
	{
		BxAds.BxLog("BxActivity - OnDestroy()");
		
		super.onDestroy();
		
		BxAds.OnDestroy();
		BxAds.BxLog("BxActivity - OnDestroy() - BxAds.OnDestroy();");
		
		_isAppRunning = false;
	}
	
	@Override
	protected void onPause() 
	{
		BxAds.BxLog("BxActivity - OnPause()");
		
		super.onPause();
		
		BxAds.OnPause();
		BxAds.BxLog("BxActivity - OnPause() - BxAds.OnPause()");
		
	}
	
	@Override
	protected void onResume() 
	{
		BxAds.BxLog("BxActivity - OnResume()");
		
		super.onResume();
		
		BxAds.OnResume();
		BxAds.BxLog("BxActivity - OnResume() - BxAds.OnResume()");
		
		// Keep the sticky immersive mode enabled
		findViewById(android.R.id.content).setSystemUiVisibility(
                View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY
                | View.SYSTEM_UI_FLAG_FULLSCREEN
                | View.SYSTEM_UI_FLAG_HIDE_NAVIGATION // Hide navigation bar
                );
		
	}
	
	@Override
	protected void onActivityResult(int request, int response, Intent data)
	{
		BxAds.BxLog("onActivityResult() request: " + request + " response: " + response);
		
		// Result of the consent form or consent dialog
		if (request == 99 || request == 1)
	    {
	        if (response == Activity.RESULT_OK)
	        {
	        	BxAds.BxLog("onActivityResult() Consent Accepted");
	        	
	        	// Only an accepted answer is saved; a decline or cancel is reported but not
	        	// stored.
	        	BxAds.saveConsentAccepted(true);
	        	BxAds.onConsentResponse(true);
	        }
	        else
	        {
	        	BxAds.BxLog("onActivityResult() Consent Declined or Cancelled");
	        	
	        	BxAds.onConsentResponse(false);
	        }
	    }
		
	    super.onActivityResult(request, response, data);
	    
	    // Runs after every activity result, consent or not.
	    mUnityPlayer.resume();
	}
	
	@Override 
	public void onConfigurationChanged(Configuration newConfig) 
	{
		super.onConfigurationChanged(newConfig);
	}
	
	@Override 
	public void onWindowFocusChanged(boolean hasFocus) 
	{
		super.onWindowFocusChanged(hasFocus);
	}

	@Override
	public boolean dispatchKeyEvent(KeyEvent event) 
    {
		return super.dispatchKeyEvent(event);
    }
	
	public static boolean isAppRunning()
	{
		return _isAppRunning;
	}
	
	@Override
	public void onBackPressed() {
	  // Disable the back/quit key.
	}
}
