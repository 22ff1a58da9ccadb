/*
 * Callback receiving a consent request's three flags, or its failure.
 */
package com.galvenor;

public interface iConsentResult {
	
	public void onConsentResult(boolean isConsentAccepted, boolean isHasConsented, boolean isShouldConsent);
	
	public void onConsentRequestFailed();
}
