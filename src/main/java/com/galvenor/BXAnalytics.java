/*
 * Records a game session as a text log in which each event is a name and its fields joined by "*",
 * followed by the seconds since Init and a closing "#". Init loads the saved state from
 * SharedPreferences, counts a new session and may look up an advertising id in the background.
 * OnPause moves the current log into a pending log, saves it and calls Flush. Flush starts an
 * AsyncRequest only when the send flag is set, and that task runs ConnectToAdsServer off the main
 * thread to POST the pending log with user and app fields. A confirmed post removes the sent text
 * from the pending log, and a failed one keeps the whole log in preferences for a later post.
 */
package com.galvenor;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.os.AsyncTask;

import com.google.android.gms.ads.identifier.AdvertisingIdClient;
import com.google.android.gms.common.GooglePlayServicesNotAvailableException;
import com.google.android.gms.common.GooglePlayServicesRepairableException;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.Locale;
import java.util.Objects;
import java.util.TimeZone;

/**
 * Init must run before any other method, since _sb, _startTime, _settings and _activity stay null
 * until it does.
 */
public class BXAnalytics {
	private boolean _continueSession = false; // true when the session resumes after a pause
	/**
	 * Name of the SharedPreferences file that Init reads; every setter reopens the file by this
	 * same name.
	 */
	private String PREFERENCE = "BXAnalyticss";
	private boolean _hasInit = false;

	/**
	 * Loaded and incremented in Init, so the first session on a device is 1; it is written into
	 * StartSession and OnResume entries.
	 */
	private int _sessionNumber;
	// Stringbuilder containing the session's log
	private StringBuilder _sb;
	// Activity containing the SharedPreferences
	private Activity _activity;
	// Session start time and time of the last logged event
	private Date _startTime, _lastTime;
	private SharedPreferences _settings;
	private String _response;
	private int _sessionsWithoutPosting;
	private boolean _sendLog = false; // Used to know if we send the log to BX data server (set with setSendLog)
	/**
	 * Sent as the Country field of every post until setCountry replaces it.
	 */
	private String _country = "XX"; // "XX" if the country is unknown
	private String _idUser; // BXAnalytics' id of the user
	private String _experiment_id; // The id of the experiment
	/**
	 * Holds the log waiting to be posted and is mirrored in the "LastsSessionLog" preference; it
	 * grows with each pause until a post succeeds.
	 */
	private String _lastsSessionLog; // Log of the last session before a pause
	private boolean _postedLastSession;
	/**
	 * Set by OnPause and read by the next OnResume to tell a resume after a pause from other
	 * resumes.
	 */
	private boolean _goOnPause = false; // The game is on pause or not
	private boolean _flushOnlyLastSession = false; // Set by Flush
	// True while a session log is being posted
	private boolean _isPostingAsyncData = false;
	/**
	 * Stays -1 until setGPSSpender stores a value, and it is posted as a plain number.
	 */
	private int _gpsSpender = -1;


	/**
	 * Reposts only when the last post was not confirmed and a pending log exists; the post still
	 * depends on _sendLog through Flush.
	 */
	private void CheckIfPostedLastSession(){
		if(_postedLastSession == false){
			if(_lastsSessionLog != null) {
				Flush(true);
			}
		}
	}

	// The user has pressed the back button
	public void BackButtonPress(){
		// For example, a press 12 seconds after Init appends "BackButtonPress*12#".
		_sb.append("BackButtonPress*");
		_sb.append(GetTimeDifference());
		_sb.append("#");
	}

	// The user has pressed a button
	public void ButtonPress(String buttonName){
		_sb.append("ButtonPress*");
		_sb.append(buttonName);
		_sb.append("*");
		_sb.append(GetTimeDifference());
		_sb.append("#");
	}

	// An ad is closed by the user
	public void CloseAd(){
		_sb.append("CloseAd*");
		_sb.append(GetTimeDifference());
		_sb.append("#");
	}

	void ConnectToAdsServer(){
		
		// A call made while this flag is set does nothing, so that pending log waits for a later
		// Flush.
		if(_isPostingAsyncData == false) {
			
			_isPostingAsyncData = true;
			String data =  "";
			String msg = "";
			String response = "";
			HttpURLConnection httpURLConnection = null;
			try {
				
				// The target comes from the "ServerUrl" preference and falls back to the built-in
				// address; no method in this class writes that key.
				URL url = new URL(_settings.getString("ServerUrl", "http://203.0.113.10/web_services/LogSession.aspx"));
			
			    httpURLConnection = (HttpURLConnection) url.openConnection();
	
			    httpURLConnection.setDoInput(true);
		        httpURLConnection.setDoOutput(true);
		        // 10 seconds fo reading
		        httpURLConnection.setReadTimeout(10000);
		        // sends a fail if we can't connect on 15 seconds
		        httpURLConnection.setConnectTimeout(15000);
		        
				httpURLConnection.setRequestMethod("POST");
				
				PackageInfo pinfo;
			
		        pinfo = _activity.getPackageManager().getPackageInfo(_activity.getPackageName(), 0);
			    int versionCode = pinfo.versionCode;
			    // The pending log is captured here so that, after a success, text appended by a
			    // pause during the post can be told apart from what was sent.
			    msg = _lastsSessionLog;
		        
			    // Each field is inserted at position 0 in reverse order, so the body reads UserId,
			    // Package, BxVersion, ContinueSession, ExperimentId, AppVersion, Country,
			    // Language, GPSSpender, and ends with "SessionLog=".
			    StringBuilder sb = new StringBuilder();
			    sb.insert(0, "SessionLog=");
			    sb.insert(0, "GPSSpender=" + _gpsSpender + "&"); // if the value is -1, the gps Spender of BX has not been set
			    sb.insert(0, "Language=" + URLEncoder.encode(Locale.getDefault().getDisplayLanguage(), "UTF-8") + "&");
			    sb.insert(0, "Country=" + URLEncoder.encode(String.valueOf(_country), "UTF-8") + "&");
			    sb.insert(0, "AppVersion=" + versionCode + "&");
			    sb.insert(0, "ExperimentId=" + URLEncoder.encode(String.valueOf(_experiment_id), "UTF-8") + "&");
			    sb.insert(0, "ContinueSession=" + _continueSession +  "&");
			    sb.insert(0, "BxVersion=2&");
			    sb.insert(0, "Package=" + _activity.getPackageName() + "&");
			    sb.insert(0, "UserId=" + URLEncoder.encode(String.valueOf(_idUser), "UTF-8") + "&");
			    
			    data += sb.toString();
		        // The log is URL-encoded after the "SessionLog=" key, which turns "*" and "#" into
		        // escapes; a null log becomes the text "null" through String.valueOf.
		        data += URLEncoder.encode(String.valueOf(msg), "UTF-8");
		        
		        OutputStream os = httpURLConnection.getOutputStream();
		        BufferedWriter writer = new BufferedWriter(
		                new OutputStreamWriter(os, "UTF-8"));
		        writer.write(data);
		        writer.flush();
		        writer.close();
		        os.close();
		        
		        // The reply is read only for a 200 status; any other code takes the failure branch
		        // below.
		        int responseCode = httpURLConnection.getResponseCode();
		 
		        if (responseCode == HttpURLConnection.HTTP_OK) 
		        {  
		        	String line; 
		        	BufferedReader br=new BufferedReader(new InputStreamReader(httpURLConnection.getInputStream())); 
		        	while ((line=br.readLine()) != null) {
		        		response+=line;
		        	} 
		        	
		        	// Success needs the body to contain "session_log_ok=true"; any other 200 reply
		        	// counts as a failure.
		        	if (response.contains("session_log_ok=true") == true) {
		        		_postedLastSession = true;
		        		SharedPreferences.Editor edit = _settings.edit();
						edit.putBoolean("PostedLastSession", true);
						// Holds the same lock as OnPause, so the pending log cannot be replaced
						// between the comparison and the trim. For example, if "A#" was sent and a
						// pause made the log "A#B#", substring(2) keeps "B#"; an unchanged log
						// becomes null.
						synchronized (this) {
							// Keep what a pause appended while this log was being posted
							_lastsSessionLog = Objects.equals(_lastsSessionLog, msg) ? null
									: _lastsSessionLog.substring(msg == null ? 0 : msg.length());
							edit.putString("LastsSessionLog", _lastsSessionLog);
							edit.commit();
						}
		        	}
		        	else {
		        		// On a rejected post the whole pending log is kept and saved again for a
		        		// retry.
		        		_postedLastSession = false;
		        		SharedPreferences.Editor edit = _settings.edit();
						edit.putBoolean("PostedLastSession", false);
						edit.putString("LastsSessionLog", _lastsSessionLog);
						edit.commit();
		        	}
		        } 
		        else {
		        	_postedLastSession = false;
	        		SharedPreferences.Editor edit = _settings.edit();
					edit.putBoolean("PostedLastSession", false);
					edit.putString("LastsSessionLog", _lastsSessionLog);
					edit.commit();
		        }   
			}
			catch (Exception e) {
				// Any exception lands here, including a failed package lookup, a timeout or an I/O
				// error, and the pending log is kept.
				_postedLastSession = false;
        		SharedPreferences.Editor edit = _settings.edit();
				edit.putBoolean("PostedLastSession", false);
				edit.putString("LastsSessionLog", _lastsSessionLog);
				edit.commit();
			}
			finally {
				if (httpURLConnection != null) {
					httpURLConnection.disconnect();
				}
			}
			
			// Reached after both success and failure, because the catch swallows every exception,
			// so later Flush calls can post again.
			_isPostingAsyncData = false;
		}
	}
	
	public void ConnectToBxServer(){
		try{
			// The post runs on the AsyncTask background thread; an exception while starting the
			// task is ignored and the pending log stays saved.
			new AsyncRequest().execute(_activity);
		}
		catch (Exception e){}

	}

	public void EndSession() {
	}

	// The user has entered a screen
	public void EnterScreen(String screenName){
		_sb.append("EnterScreen*" + screenName + "*");
		_sb.append(GetTimeDifference());
		_sb.append("#");
	}

	public void Flush(boolean onlyLastSession)
	{
		_flushOnlyLastSession = onlyLastSession;
		
		// Only post when the "SendLog" flag is set
		if(_sendLog){
			// When _sendLog is false nothing is posted, and the pending log stays in memory and in
			// preferences.
			ConnectToBxServer();
		}
	}

	// Seconds elapsed since Init ( call this function when writing it to the _sb )
	public int GetTimeDifference(){
		Calendar c = Calendar.getInstance();
		// The difference is in milliseconds and the integer division drops the remainder: 65,900
		// ms gives 65. The call also updates _lastTime.
		long difference = c.getTime().getTime() - _startTime.getTime();
		_lastTime = c.getTime();
		return ((int)difference/1000);
	}

	// The user purchases an IAP
	public void InAppItemBuy(String IAPName, int Value, String unitReceived){
		// Example: InAppItemBuy("pack", 99, "gems") at 40 seconds appends
		// "InAppItemBuy*pack*99*gems*40#".
		_sb.append("InAppItemBuy*" + IAPName + "*");
		_sb.append(Value);
		_sb.append("*");
		_sb.append(unitReceived);
		_sb.append("*");
		_sb.append(GetTimeDifference());
		_sb.append("#");
	}

	// The user tried to buy an IAP
	public void InAppItemTryBuy(String IAPName, int amount, String unitReceived){
		_sb.append("InAppItemTryBuy*" + IAPName + "*");
		_sb.append(amount);
		_sb.append("*");
		_sb.append(unitReceived);
		_sb.append("*");
		_sb.append(GetTimeDifference());
		_sb.append("#");
	}

	public void Init(Activity activity){

		// Read the data from the previous session
		SharedPreferences settings = activity.getSharedPreferences(PREFERENCE, Context.MODE_PRIVATE);
		_settings = settings; // SharedPreferences
		_sb = new StringBuilder(); // session log
		Calendar c = Calendar.getInstance();
		
		_continueSession = false;
		_lastTime = c.getTime(); // time of Init
		_startTime = c.getTime(); // time of init
		// Counts from 0 on a first run, so the increment below makes the first session 1.
		_sessionNumber = settings.getInt("SessionNumber", 0); // session counter of this app

		_experiment_id = settings.getString("ExperimentId", "default"); // id of the experiment activated for this user
		_idUser = settings.getString("IdUser", "UNKNOWN"); // id of this user

		// Defaults to true, so a fresh install has nothing to repost.
		_postedLastSession = settings.getBoolean("PostedLastSession", true); // if we posted our last session on the Ads Server
		_lastsSessionLog = settings.getString("LastsSessionLog", null); // last session log (can be null (so no last session log), or with a log not posted
		_gpsSpender = settings.getInt("GPSSpender", -1);// if -1, if has not been provided
		// Used for Analytics
		_sendLog = settings.getBoolean("SendLog", false);
		_country = settings.getString("Country", "XX");

		// The new count is committed at once, so every Init counts as a new session even if no log
		// is ever posted.
		_sessionNumber += 1; // increment Session Number
		SharedPreferences.Editor edit = settings.edit();
		edit.putInt("SessionNumber", _sessionNumber); // set session Number
		edit.commit();
		
		// The setters and the post use _activity, so they depend on Init having run first.
		_activity = activity;

		// Use the advertising id as the user id when none is stored yet
		if (_idUser == "UNKNOWN") {
			// Reads the advertising id off the main thread. If Play services fail, idInfo stays
			// null, getId throws a NullPointerException that is caught, and null is returned.
			new AsyncTask<Void, Void, String>() {
				@Override
				protected String doInBackground(Void... voids) {
					String id = null;
					AdvertisingIdClient.Info idInfo = null;
					try {
						idInfo = AdvertisingIdClient.getAdvertisingIdInfo(_activity.getApplicationContext());
					} catch (GooglePlayServicesNotAvailableException e) {
						e.printStackTrace();
					} catch (GooglePlayServicesRepairableException e) {
						e.printStackTrace();
					} catch (IOException e) {
						e.printStackTrace();
					}

					try{
						id = idInfo.getId();
					}
					catch (NullPointerException e){e.printStackTrace();}

					return id;
				}

				@Override
				protected void onPostExecute(String id) {
					// onPostExecute runs on the main thread and keeps the id only when the lookup
					// produced one.
					if (id != null) {
						setIdUser(id);
					}
				}
			}.execute();
		}
	}

	// The user purchases an item, he is spending an amount "amount" of "item"
	public void ItemBuy(String item, int amount, String order){
		// Example: ItemBuy("gold", 50, "shop") at 30 seconds appends "ItemBuy*gold*50*shop*30#".
		_sb.append("ItemBuy*" + item + "*");
		_sb.append(amount);
		_sb.append("*");
		_sb.append(order);
		_sb.append("*");
		_sb.append(GetTimeDifference());
		_sb.append("#");
	}

	// The user asks for equiping an item (Items or unit)
	public void ItemEquip(String unitOrItemName){
		_sb.append("ItemEquip*" + unitOrItemName + "*");
		_sb.append(GetTimeDifference());
		_sb.append("#");
	}

	// The user spends an amount "amount" of "item"
	public void ItemSpend(String item, int amount){
		_sb.append("ItemSpend*" + item + "*");
		_sb.append(amount);
		_sb.append("*");
		_sb.append(GetTimeDifference());
		_sb.append("#");
	}

	// The user win an item, she has win an amount "amount" of "item"
	public void ItemWin(String item, int amount){
		_sb.append("ItemWin*" + item + "*");
		_sb.append(amount);
		_sb.append("*");
		_sb.append(GetTimeDifference());
		_sb.append("#");
	}

	// The user has completed the level <X>
	public void LevelComplete(String levelName){
		_sb.append("LevelComplete*");
		_sb.append(levelName);
		_sb.append("*");
		_sb.append(GetTimeDifference());
		_sb.append("#");
	}

	// The user died on the level *X*
	public void LevelDie(String levelName){
		_sb.append("LevelDie*");
		_sb.append(levelName);
		_sb.append("*");
		_sb.append(GetTimeDifference());
		_sb.append("#");
	}

	// The user revives on the current level
	public void LevelRevive(String levelName, String teamItems){
		_sb.append("LevelRevive*");
		_sb.append(levelName + "*" + teamItems);
		_sb.append("*");
		_sb.append(GetTimeDifference());
		_sb.append("#");
	}

	// The user starts a level
	public void LevelStart(String levelName){
		_sb.append("LevelStart*");
		_sb.append(levelName);
		_sb.append("*");
		_sb.append(GetTimeDifference());
		_sb.append("#");
	}

	// Pauses the analytics when we enter the background
	public synchronized void OnPause(){
		// Synchronized with the trimming in ConnectToAdsServer, so a pause during a post only
		// appends to the pending log.
		_sb.append("OnPause*");
		_sb.append(GetTimeDifference());
		_sb.append("#");

		_goOnPause = true;
		_postedLastSession = false;
		// Move the current log into the pending session log
		SharedPreferences.Editor edit = _settings.edit();
		// With no pending log the current buffer becomes the pending log; otherwise it is
		// appended, so several unposted pauses add up in order.
		if(_lastsSessionLog == null){
			_lastsSessionLog = _sb.toString();
		}
		else{
			StringBuilder sl = new StringBuilder(_lastsSessionLog);
			sl.append(_sb.toString());
			_lastsSessionLog = sl.toString();
		}
		// A fresh buffer makes sure events logged after the pause are not posted a second time.
		_sb = new StringBuilder(); // reset the session Log
		edit.putBoolean("PostedLastSession", false);
		edit.putString("LastsSessionLog", _lastsSessionLog);
		// The log is committed before the post starts, so it is still saved if the process ends
		// during the upload.
		edit.commit();

		// Send the pending session log
		Flush(false);
	}

	// Logs the resume of the game; the first call only marks the initialization
	public void OnResume(){

		// The first call only marks initialization and logs nothing, so the entry appears only on
		// later resumes.
		if(!_hasInit){
			_hasInit = true;
			return;
		}
		else if(_goOnPause){
			_goOnPause = false;
			// Every post after a pause-and-resume carries ContinueSession=true.
			_continueSession = true;
			_postedLastSession = true;

		}

		// Example: the third session resumed at 120 seconds appends "OnResume*3*120#".
		_sb.append("OnResume*");
		_sb.append(_sessionNumber);
		_sb.append("*");
		_sb.append(GetTimeDifference());
		_sb.append("#");
	}

	// An interstitial ad is requested
	public void RequestingInterstitial(String levelName){
		_sb.append("RequestingInterstitial*");
		_sb.append(levelName);
		_sb.append("*");
		_sb.append(GetTimeDifference());
		_sb.append("#");
	}

	// A rewarded ad is requested
	public void RequestingRewarded(String levelName){
		_sb.append("RequestingRewarded*");
		_sb.append(levelName);
		_sb.append("*");
		_sb.append(GetTimeDifference());
		_sb.append("#");
	}

	// An interstitial ad is shown
	public void ShowAdInterstitial(String type, String parameters ){
		_sb.append("ShowAdInterstitial*");
		_sb.append(type + "*" + parameters);
		_sb.append("*");
		_sb.append(GetTimeDifference());
		_sb.append("#");
	}

	public void ShowAdRewarded(String levelName, String parameters ){
		_sb.append("ShowAdRewarded*");
		_sb.append(levelName + "*" + parameters);
		_sb.append("*");
		_sb.append(GetTimeDifference());
		_sb.append("#");
	}

	// Logs the session start with the current GMT time
	public void StartSession(String activityName) {

		// The wall-clock time is formatted in GMT as "yyyy-MM-dd HH:mm:ss" and written between the
		// session number and the elapsed seconds.
		SimpleDateFormat formatter= new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
		formatter.setTimeZone(TimeZone.getTimeZone("GMT"));
		Date now = new Date();
		String currentTime = formatter.format(now);

		_sb.append("StartSession*");
		_sb.append(_sessionNumber + "*");
		_sb.append(currentTime + "*");
		_sb.append(GetTimeDifference());
		_sb.append("#");

	}

	public void setCountry(String s){
		// Writes only when s is not the same reference as _country; the new value is saved to disk
		// before the cached field changes.
		if(s != _country){
			SharedPreferences settings = _activity.getSharedPreferences(PREFERENCE, Context.MODE_PRIVATE);
			SharedPreferences.Editor edit = settings.edit();
			edit.putString("Country", s);
			edit.commit();
			_country = s;
		}
	}

	/**
	 * Always persisted, so the next Init restores this experiment id in place of "default".
	 */
	public void setExperimentId(String id){
		_experiment_id = id;
		SharedPreferences settings = _activity.getSharedPreferences(PREFERENCE, Context.MODE_PRIVATE);
		SharedPreferences.Editor edit = settings.edit();
		edit.putString("ExperimentId", id);
		edit.commit();
	}

	public void setGPSSpender(int i){
		// Commits only when the value changes, which avoids a disk write for repeated calls with
		// the same number.
		if(i != _gpsSpender){
			SharedPreferences settings = _activity.getSharedPreferences(PREFERENCE, Context.MODE_PRIVATE);
			SharedPreferences.Editor edit = settings.edit();
			edit.putInt("GPSSpender", i);
			edit.commit();
			_gpsSpender = i;
		}
	}

	/**
	 * Also called from Init's advertising-id lookup; once stored, the next Init reads this id
	 * instead of "UNKNOWN".
	 */
	public void setIdUser(String id){
		_idUser = id;
		SharedPreferences settings = _activity.getSharedPreferences(PREFERENCE, Context.MODE_PRIVATE);
		SharedPreferences.Editor edit = settings.edit();
		edit.putString("IdUser", id);
		edit.commit();
	}

	public void setSendLog(boolean b){
		// The flag is persisted so Init restores it, and Flush posts only while it is true.
		if(b != _sendLog){
			SharedPreferences settings = _activity.getSharedPreferences(PREFERENCE, Context.MODE_PRIVATE);
			SharedPreferences.Editor edit = settings.edit();
			edit.putBoolean("SendLog", b);
			edit.commit();
			_sendLog = b;
		}
	}

	/**
	 * Runs ConnectToAdsServer on a background thread so the network call stays off the UI thread.
	 */
	private class AsyncRequest extends AsyncTask<Context, Integer, Long> {

		@Override
		protected Long doInBackground( Context ... contexts ) {
			try {
				ConnectToAdsServer();
			}
			catch(Exception e){}
			// The task returns 1L whatever the outcome, and both exceptions and the result are
			// ignored.
			return 1L;
		}

		@Override
		protected void onProgressUpdate(Integer... progress) {
		}

		@Override
		protected void onPostExecute(Long result) {

		}
	}
 }
