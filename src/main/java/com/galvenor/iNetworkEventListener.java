/*
 * Receives checkConnectionTo's outcome: the server is either reachable or not.
 */
package com.galvenor;

public interface iNetworkEventListener 
{
	public void onNetworkConnectionDetected();
	
	public void onNetworkDisconnected();
}
