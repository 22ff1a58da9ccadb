/*
 * Holds three consent flags (should consent, has consented, accepted) through getter and setter
 * pairs.
 */
package com.galvenor;

public interface iConsentSDK {
	
	public boolean isShouldConsent();

	public void setShoudConsent(boolean iShoudConsent);

	public boolean isHasConsented();

	public void setHasConsented(boolean iHasConsented);

	public boolean isConsentAccepted();

	public void setConsentAccepted(boolean iConsentAccepted);

	
}
