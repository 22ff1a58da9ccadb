/*
 * Checks whether the device can reach a given server. checkConnectionTo starts a background task
 * that first confirms Wi-Fi or mobile data is connected, and only then sends a request to the URL,
 * treating a 200 reply as reachable. The outcome is delivered to the listener on the UI thread as
 * connected or disconnected.
 */
package com.galvenor;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.AsyncTask;

import java.io.IOException;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;

public class NetworkUtils 
{
	/**
	 * Check if there is any connectivity
	 * 
	 * @param context
	 * @return
	 */
	public static boolean isInternetOn(Context context) 
	{
		boolean result = false;

	        ConnectivityManager connec = (ConnectivityManager)
	        context.getSystemService(Context.CONNECTIVITY_SERVICE);
	        //Check if wifi or mobile network is available or not. If any of them is
	        //available or connected then it will return true, otherwise false;

	        NetworkInfo wifi = connec.getNetworkInfo(ConnectivityManager.TYPE_WIFI);
	       NetworkInfo mobile = connec.getNetworkInfo(ConnectivityManager.TYPE_MOBILE);

	       boolean stateWifi = false;
	       boolean stateMobile = false;
	       
	        // A null NetworkInfo counts as not connected, so a device that lacks one of the two
	        // network types still gets its answer from the other.
	        if(wifi != null)
	            stateWifi = wifi.isConnected();

	        if(mobile != null) 
	            stateMobile = mobile.isConnected();

	        if(stateWifi || stateMobile) 
	            result = true;
		return result;
	}

	/**
	 * Verify if the server is active by pinging it
	 * 
	 * @param surl
	 * @return
	 */
	public static boolean webServerResponds(String surl) 
	{
		// Declared outside the try so the finally block can disconnect it on every exit path.
		HttpURLConnection urlc = null;
		try 
		{
		    URL url = new URL(surl);
		    urlc = (HttpURLConnection) url.openConnection();
		    urlc.setRequestProperty("User-Agent", "Android Application: "  + "1.0");
		    urlc.setRequestProperty("Connection", "close");
		    // The 30000 ms limit covers only setting up the connection; reading the response has
		    // no limit set here.
		    urlc.setConnectTimeout(30000); // 30 sec kill.
		    urlc.connect();
		
		        // Only exactly 200 counts, so any other status, such as 204 or 404, falls through
		        // to false.
		        if (urlc.getResponseCode() == HttpURLConnection.HTTP_OK) 
		        {
		            return true;
		        }
        
		} 
		catch (MalformedURLException e) 
		{
			e.printStackTrace();
		} 
		catch (IOException e) 
		{
			e.printStackTrace();
		}
		finally 
		{
			if (urlc != null)
				urlc.disconnect();
		}
		
		return false;
	}
	
	/**
	 * Returns at once. The listener is called later on the UI thread with one of its two methods,
	 * or not at all if it is null.
	 */
	public static void checkConnectionTo(String url, Context context, iNetworkEventListener listener)
	{
		CheckServer checkConnTask = new CheckServer(url, context, listener);
		checkConnTask.execute();
	}
	
	private static class CheckServer extends AsyncTask<Void, Void, Void>
	{
		private String url;
		private Context context;
		private iNetworkEventListener listener;
		boolean running = false;
		/**
		 * Written on the background thread and read in onPostExecute, which AsyncTask runs after
		 * doInBackground finishes.
		 */
		boolean result = false;
		
		
		public CheckServer(String url, Context context, iNetworkEventListener listener) 
		{
			super();
			this.url = url;
			this.context = context;
			this.listener = listener;
			
		}

		@Override
		protected Void doInBackground(Void... params) 
		{
			if(!running)
			{
				running = true;
				// No server request is made when no network is up, so result stays false and the
				// listener is told it is disconnected.
				if (NetworkUtils.isInternetOn(context))
				{
					if (NetworkUtils.webServerResponds(url))
					{
						result = true; 
					}
				}
			}
			
			return null;
		}
		
		@Override
		protected void onPostExecute(Void result1) 
		{
			super.onPostExecute(result1);
			
			// This uses the result field, not the Void parameter, which is always null because
			// doInBackground returns null.
			if(listener!=null && result)
			{
				listener.onNetworkConnectionDetected();
			}
			else if(listener!=null)
			{
				listener.onNetworkDisconnected();
			}
			
		}
		
		
	}
	
}
