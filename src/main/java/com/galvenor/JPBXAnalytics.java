/*
 * Records app and gameplay events as a compact text log and posts it to a server as a form-encoded
 * body. createAnalyticsInstance builds one instance, which loads its saved state from a private
 * SharedPreferences file and counts sessions. Event methods append records of the form
 * "Name*field*...*seconds#" to an in-memory buffer. OnPause moves that buffer into a saved pending
 * log and calls Flush. When sending is enabled, Flush starts a background task that POSTs the
 * pending log with user, package, version and country fields, and the log stays saved until the
 * server's reply confirms it. Init must run before any other method, because it sets the buffer,
 * the preferences and the activity.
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

public class JPBXAnalytics {

    /**
     * Set by createAnalyticsInstance, so it stays null until that method has run, and each later
     * call replaces it.
     */
    private static JPBXAnalytics defaultInstance = null;

    /**
     * Fixed in Init; every event timestamp is the whole seconds elapsed since this moment, not
     * since the previous event.
     */
    private Date _startTime;
    private Date _lastTime;
    private String _idUser;


    /**
     * Events that OnPause moved out of _sb and the server has not yet confirmed; null when nothing
     * is pending. Saved under LastsSessionLog so it outlives the process.
     */
    private String _lastsSessionLog;
    private SharedPreferences _settings;
    /**
     * Sent as ContinueSession; it becomes true once the app resumes after a pause.
     */
    private boolean _continueSession = false;
    /**
     * Saved as SessionNumber and raised by one on every Init.
     */
    private int _sessionNumber;
    private int _sessionsWithoutPosting;
    /**
     * Goes false at each OnPause and true only when a post is confirmed; saved as
     * PostedLastSession, with a default of true.
     */
    private boolean _postedLastSession;
    private String PREFERENCE = "BXAnalyticss";
    private String _experiment_id;
    /**
     * Lets the first OnResume after Init do nothing, because Init has just opened the session.
     */
    private boolean _hasInit = false;
    private boolean _sendLog = false;
    private String _country = "XX";

    /**
     * Set by OnPause so the next OnResume knows it is resuming a session rather than starting one.
     */
    private boolean _goOnPause = false;
    private boolean _flushOnlyLastSession = false;

    private Activity _activity;
    /**
     * Holds the records for the current stretch between a resume and a pause.
     */
    private StringBuilder _sb;

	private String _response;

    /**
     * While one post is in flight, a second ConnectToAdsServer call returns at once.
     */
    private boolean _isPostingAsyncData = false;

    /**
     * Stays -1 until SetGPSSpender stores a value; it is posted as GPSSpender.
     */
    private int _gpsSpender = -1;

    /**
     * Builds, initialises and registers an instance, so getDefaultInstance returns null until this
     * has run.
     */
    public static JPBXAnalytics createAnalyticsInstance(Activity activity){

        JPBXAnalytics jpbxAnalytics = new JPBXAnalytics();
        jpbxAnalytics.Init(activity);
        defaultInstance = jpbxAnalytics;
        return jpbxAnalytics;
    }

    public static JPBXAnalytics getDefaultInstance(){
        return defaultInstance;
    }

    /**
     * Loads every saved setting with a default: session 0, experiment "default", user "UNKNOWN",
     * posted true, no pending log, sending off and country "XX". It then raises and saves the
     * session number, so a stored 4 becomes session 5. commit writes synchronously, so the new
     * number is on disk before Init returns.
     */
    public void Init(Activity activity){

	    _settings = activity.getSharedPreferences(PREFERENCE, Context.MODE_PRIVATE);

        _sb = new StringBuilder();
        Calendar calendar = Calendar.getInstance();
        _continueSession = false;
        _lastTime = calendar.getTime();
        _startTime = calendar.getTime();
        _sessionNumber = _settings.getInt("SessionNumber", 0);
        _experiment_id = _settings.getString("ExperimentId", "default");
        _idUser = _settings.getString("IdUser", "UNKNOWN");
        _postedLastSession = _settings.getBoolean("PostedLastSession", true);
        _lastsSessionLog = _settings.getString("LastsSessionLog", null);
        _gpsSpender = _settings.getInt("GPSSpender", -1);
        _sendLog = _settings.getBoolean("SendLog", false);
        _country = _settings.getString("Country", "XX");
        _sessionNumber++;
        SharedPreferences.Editor editor = _settings.edit();
        editor.putInt("SessionNumber", _sessionNumber);
        editor.commit();
        // Must be set before the task below starts, because doInBackground and SetIdUser both read
        // _activity.
        _activity = activity;

        // No stored user id yet: fall back to the advertising id
        if(_idUser == "UNKNOWN"){
            // The advertising id lookup does blocking I/O, so it runs in the background;
            // onPostExecute then stores the result on the main thread.
            new AsyncTask<Void, Void, String>(){
                @Override protected String doInBackground(Void... params) {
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
                    // When the lookup failed, idInfo is null; the caught NullPointerException
                    // makes the task return null.
                    String advertId = null;
                    try{
                        advertId = idInfo.getId();
                    }catch (NullPointerException e){
                        e.printStackTrace();
                    }

                    return advertId;
                }

                @Override
                protected void onPostExecute(String advertId) {
                   // A null result leaves the stored id at "UNKNOWN", so the lookup runs again at
                   // the next Init.
                   if (advertId != null)
                       SetIdUser(advertId);

                }
            }.execute();



        }
    }

    /**
     * Writes only when the value changes; once this is on, later Flush calls actually post.
     */
    public void SetSendLog(boolean value)
    {
        if(value != _sendLog) {
            SharedPreferences.Editor editor = _activity.getSharedPreferences(PREFERENCE, Context.MODE_PRIVATE).edit();
            editor.putBoolean("SendLog", value);
            editor.commit();
            _sendLog = value;
        }
    }

    /**
     * Saves the country code that is sent with every post.
     */
    public void SetCountry(String value)
    {
        if(value != _country) {
            SharedPreferences.Editor editor = _activity.getSharedPreferences(PREFERENCE, Context.MODE_PRIVATE).edit();
            editor.putString("Country", value);
            editor.commit();
            _country = value;
        }
    }

    /**
     * Saves the value that is sent as GPSSpender; an unchanged value skips the write.
     */
    public void SetGPSSpender(int value)
    {
        if(value != _gpsSpender) {
            SharedPreferences.Editor editor = _activity.getSharedPreferences(PREFERENCE, Context.MODE_PRIVATE).edit();
            editor.putInt("GPSSpender", value);
            editor.commit();
            _gpsSpender = value;
        }
    }

    /**
     * Re-sends a pending log from an earlier session; it does nothing when the last post was
     * confirmed or when nothing is stored.
     */
    private void CheckIfPostedLastSession()
    {
        if(_postedLastSession)
            return;

        if(_lastsSessionLog != null) {
            Flush(true);
        }
    }

    /**
     * Unlike the setters above, this always writes, even when the id has not changed.
     */
    public void SetIdUser(String idUser) {

        _idUser = idUser;

        SharedPreferences.Editor editor = _activity.getSharedPreferences(PREFERENCE, Context.MODE_PRIVATE).edit();
        editor.putString("IdUser", idUser);
        editor.commit();
    }

    public void SetExperimentId(String id) {

        _experiment_id = id;

        SharedPreferences.Editor editor = _activity.getSharedPreferences(PREFERENCE, Context.MODE_PRIVATE).edit();
        editor.putString("ExperimentId", id);
        editor.commit();
    }

    /**
     * Records OnPause, appends the buffer to the pending log, marks it unposted and saves both
     * before calling Flush, so the log is kept even if the post never finishes. It is synchronized
     * with the trim step in ConnectToAdsServer.
     */
    public synchronized void OnPause() {

        _sb.append("OnPause*");
        _sb.append(GetTimeDifference());
        _sb.append("#");

        _goOnPause = true;

        _postedLastSession = false;

        SharedPreferences.Editor editor = _settings.edit();

        // Move the buffered events into the pending session log
        if(_lastsSessionLog == null)
            _lastsSessionLog = _sb.toString();
        else
            _lastsSessionLog = _lastsSessionLog + _sb.toString();

        // A fresh buffer means events recorded after this pause are not moved a second time.
        _sb = new StringBuilder();
        editor.putBoolean("PostedLastSession", _postedLastSession);
        editor.putString("LastsSessionLog", _lastsSessionLog);
        editor.commit();
        Flush(false);
    }

    public void OnResume() {

        if(!_hasInit) {

            _hasInit = true;
            return;
        }

        if (_goOnPause) {
            _goOnPause = false;
            _continueSession = true;
            // This sets the flag in memory only; the saved PostedLastSession is not written here.
            _postedLastSession = true;
        }

        _sb.append("OnResume*");
        _sb.append(_sessionNumber);
        _sb.append("*");
        _sb.append(GetTimeDifference());
        _sb.append("#");
    }

    /**
     * Appends one record: value "3" at 42 s gives "LevelStart*3*42#". The event methods below use
     * the same layout with their own fields, and all values go in unescaped.
     */
    public void LevelStart(String value) {

        _sb.append("LevelStart*");
        _sb.append(value);
        _sb.append("*");
        _sb.append(GetTimeDifference());
        _sb.append("#");
    }

    public void LevelDie(String value) {

        _sb.append("LevelDie*");
        _sb.append(value);
        _sb.append("*");
        _sb.append(GetTimeDifference());
        _sb.append("#");
    }

    /**
     * value and description become two separate fields, so "5" and "ad" at 60 s give
     * "LevelRevive*5*ad*60#".
     */
    public void LevelRevive(String value, String description) {

        _sb.append("LevelRevive*");
        _sb.append(value + "*" + description);
        _sb.append("*");
        _sb.append(GetTimeDifference());
        _sb.append("#");
    }

    public void RequestingRewarded(String strValue) {

        _sb.append("RequestingRewarded*");
        _sb.append(strValue);
        _sb.append("*");
        _sb.append(GetTimeDifference());
        _sb.append("#");
    }

    public void RequestingInterstitial(String strValue) {

        _sb.append("RequestingInterstitial*");
        _sb.append(strValue);
        _sb.append("*");
        _sb.append(GetTimeDifference());
        _sb.append("#");
    }

    public void ShowAdRewarded(String value, String description) {

        _sb.append("ShowAdRewarded*");
        _sb.append(value + "*" + description);
        _sb.append("*");
        _sb.append(GetTimeDifference());
        _sb.append("#");
    }

    public void ShowAdInterstitial(String value, String description) {

        _sb.append("ShowAdInterstitial*");
        _sb.append(value + "*" + description);
        _sb.append("*");
        _sb.append(GetTimeDifference());
        _sb.append("#");
    }

    public void CloseAd() {

        _sb.append("CloseAd*");
        _sb.append(GetTimeDifference());
        _sb.append("#");
    }

    public void LevelComplete(String value) {

        _sb.append("LevelComplete*");
        _sb.append(value);
        _sb.append("*");
        _sb.append(GetTimeDifference());
        _sb.append("#");
    }

    public void ButtonPress(String value) {

        _sb.append("ButtonPress*");
        _sb.append(value);
        _sb.append("*");
        _sb.append(GetTimeDifference());
        _sb.append("#");
    }

    public void BackButtonPress() {

        _sb.append("BackButtonPress*");
        _sb.append(GetTimeDifference());
        _sb.append("#");
    }

    public void EnterScreen(String value) {
        _sb.append("EnterScreen*" + value + "*");
        _sb.append(GetTimeDifference());
        _sb.append("#");
    }

    /**
     * Fields go in this order: name, quantity, currency, seconds; buying 2 "gem" for "coin" at 75
     * s gives "ItemBuy*gem*2*coin*75#".
     */
    public void ItemBuy(String name, int quantity, String currency) {
        _sb.append("ItemBuy*" + name + "*");
        _sb.append(quantity);
        _sb.append("*");
        _sb.append(currency);
        _sb.append("*");
        _sb.append(GetTimeDifference());
        _sb.append("#");
    }

    public void ItemWin(String name, int quantity) {
        _sb.append("ItemWin*" + name + "*");
        _sb.append(quantity);
        _sb.append("*");
        _sb.append(GetTimeDifference());
        _sb.append("#");
    }

    public void ItemSpend(String name, int quantity) {
        _sb.append("ItemSpend*" + name + "*");
        _sb.append(quantity);
        _sb.append("*");
        _sb.append(GetTimeDifference());
        _sb.append("#");
    }

    public void ItemEquip(String name) {
        _sb.append("ItemEquip*" + name + "*");
        _sb.append(GetTimeDifference());
        _sb.append("#");
    }

    /**
     * Uses the same layout as ItemBuy: product id, the int price, currency code, seconds.
     */
    public void InAppItemBuy(String productId, int locPriceInCents, String currencyCode) {
        _sb.append("InAppItemBuy*" + productId + "*");
        _sb.append(locPriceInCents);
        _sb.append("*");
        _sb.append(currencyCode);
        _sb.append("*");
        _sb.append(GetTimeDifference());
        _sb.append("#");
    }

    public void InAppItemTryBuy(String productId, int locPriceInCents, String currencyCode) {
        _sb.append("InAppItemTryBuy*" + productId + "*");
        _sb.append(locPriceInCents);
        _sb.append("*");
        _sb.append(currencyCode);
        _sb.append("*");
        _sb.append(GetTimeDifference());
        _sb.append("#");
    }

    /**
     * Returns whole seconds since the start time in Init, so 90500 ms gives 90. As a side effect
     * it updates _lastTime.
     */
    public int GetTimeDifference() {

        Calendar calendar = Calendar.getInstance();
        long diff =  calendar.getTime().getTime() - _startTime.getTime();
        _lastTime = calendar.getTime();
        return (int) diff / 1000;
    }

    /**
     * Adds the session number and the current wall-clock time in GMT, formatted as yyyy-MM-dd
     * HH:mm:ss, as the record's fields.
     */
    public void StartSession(String sessionName) {

        SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
        format.setTimeZone(TimeZone.getTimeZone("GMT"));
        String date = format.format(new Date());

        _sb.append("StartSession*");
        _sb.append(_sessionNumber + "*");
        _sb.append(date + "*");
        _sb.append(GetTimeDifference());
        _sb.append("#");
    }

    /**
     * With sending off, this does nothing, and the pending log stays saved for a later call.
     */
    public void Flush(boolean onlyLastSession) {
        _flushOnlyLastSession = onlyLastSession;

        if(_sendLog) {
            ConnectToBxServer();
        }
    }

    /**
     * AsyncRequest runs ConnectToAdsServer off the main thread; any exception from starting it is
     * dropped.
     */
    public void ConnectToBxServer(){
        try {
            new AsyncRequest().execute(_activity);
        } catch (Exception ex) {

        }
    }

    // Posts the pending session log; it stays stored for a retry unless the server confirms it
    void ConnectToAdsServer(){

        if(_isPostingAsyncData){
            return;
        }

        _isPostingAsyncData = true;

        URL url;
        HttpURLConnection conn = null;
        BufferedReader reader = null;
        String line = null;
        String fullString = "";
        int version = 0;
        String strLastSession = "";

        try {

            // The server address comes from the ServerUrl preference when one is stored, and from
            // a built-in default otherwise.
            String strUrl = _settings.getString("ServerUrl", "http://203.0.113.10/web_services/LogSession.aspx");
            url = new URL(strUrl);
            conn = (HttpURLConnection) url.openConnection();
            conn.setDoInput(true);
            conn.setDoOutput(true);
            // Sets a 10 s read timeout and a 15 s connect timeout; hitting either one throws into
            // the catch below.
            conn.setReadTimeout(10000);
            conn.setConnectTimeout(15000);
            conn.setRequestMethod("POST");

            // The installed package's versionCode is sent as AppVersion.
            PackageInfo packageInfo = _activity.getPackageManager().getPackageInfo(_activity.getPackageName(), 0);
            version = packageInfo.versionCode;

            // Takes a snapshot of the pending log. OnPause may append to the field while this post
            // runs, and only the snapshot's length is trimmed on success.
            strLastSession = _lastsSessionLog;

            // Variaveis
            StringBuilder sb = new StringBuilder();
            // Each insert(0, ...) puts its text in front, so the fields end up in reverse order.
            // UserId comes first and SessionLog= last, ready for the encoded log to follow.
            sb.insert(0, "SessionLog=");
            sb.insert(0, "GPSSpender=" + _gpsSpender + "&");
            sb.insert(0, "Language=" + URLEncoder.encode(Locale.getDefault().getDisplayLanguage(), "UTF-8") + "&");
            sb.insert(0, "Country=" + URLEncoder.encode(String.valueOf(_country), "UTF-8") + "&");
            sb.insert(0, "AppVersion=" + version + "&");
            sb.insert(0, "ExperimentId=" + URLEncoder.encode(String.valueOf(_experiment_id), "UTF-8") + "&");
            sb.insert(0, "ContinueSession=" + _continueSession + "&");
            sb.insert(0, "BxVersion=2&");
            sb.insert(0, "Package=" + _activity.getPackageName() + "&");
            sb.insert(0, "UserId=" + URLEncoder.encode(String.valueOf(_idUser), "UTF-8") + "&");

            String request = sb.toString();

            // String.valueOf turns a null log into the text "null" instead of throwing.
            request = request + URLEncoder.encode(String.valueOf(strLastSession), "UTF-8");

            OutputStream os = conn.getOutputStream();
            BufferedWriter writer = new BufferedWriter(new OutputStreamWriter(os, "UTF-8"));
            writer.write(request);
            writer.flush();
            writer.close();
            os.close();

            // Only HTTP 200 has its body read; any other code counts as a failed post.
            int responseCode = conn.getResponseCode();
            if (responseCode == HttpURLConnection.HTTP_OK) {
                reader = new BufferedReader(new InputStreamReader(conn.getInputStream()));
                while ((line = reader.readLine()) != null) {
                    fullString = fullString + line;
                }

                // The post counts as confirmed only when this text appears somewhere in the body;
                // otherwise the log stays pending.
                boolean result = fullString.contains("session_log_ok=true");
                if(!result){
                    _postedLastSession = false;

                    SharedPreferences.Editor editor = _settings.edit();
                    editor.putBoolean("PostedLastSession", _postedLastSession);
                    editor.putString("LastsSessionLog", _lastsSessionLog);
                    editor.commit();
                } else {
                    _postedLastSession = true;
                    SharedPreferences.Editor editor = _settings.edit();
                    editor.putBoolean("PostedLastSession", _postedLastSession);
                    // Suppose the snapshot was "A#" and a pause made the log "A#B#": "B#" stays
                    // pending. If nothing was appended, the log becomes null.
                    synchronized (this) {
                        // Keep what a pause appended while this log was being posted
                        _lastsSessionLog = Objects.equals(_lastsSessionLog, strLastSession) ? null
                                : _lastsSessionLog.substring(strLastSession == null ? 0 : strLastSession.length());
                        editor.putString("LastsSessionLog", _lastsSessionLog);
                        editor.commit();
                    }
                }


            } else {

                // The log and a false flag are saved, so the next Flush sends the same log again.
                _postedLastSession = false;

                SharedPreferences.Editor editor = _settings.edit();
                editor.putBoolean("PostedLastSession", _postedLastSession);
                editor.putString("LastsSessionLog", _lastsSessionLog);
                editor.commit();
            }

        } catch (Exception e) {

            // Any failure ends up here, including timeouts, a missing package or an encoding
            // error, and the log stays saved.
            _postedLastSession = false;

            SharedPreferences.Editor editor = _settings.edit();
            editor.putBoolean("PostedLastSession", _postedLastSession);
            editor.putString("LastsSessionLog", _lastsSessionLog);
            editor.commit();
        } finally {
            // Releases the connection on every path, success or failure.
            if (conn != null)
                conn.disconnect();
        }

        // This is cleared only after the whole attempt, so a Flush during a post is skipped, not
        // queued.
        _isPostingAsyncData = false;
    }

    /**
     * Background wrapper around ConnectToAdsServer. It always returns 1 and does nothing on
     * progress or on completion.
     */
    private class AsyncRequest extends AsyncTask<Context, Integer, Long> {
        @Override
        protected Long doInBackground(Context... params) {
            try {

                ConnectToAdsServer();
            } catch (Exception ex) {
            }
            return 1L;
        }

        @Override
        protected void onProgressUpdate(Integer... progress) {
        }

        @Override
        protected void onPostExecute(Long result) {
        }
    }

    public void EndSession() {


    }

}
