/*
 * Callback with one method, continueWithGameCallback, taking and returning nothing.
 */
package com.galvenor;

public interface iContinueWithGameCallback {
	
	public void continueWithGameCallback();
}
