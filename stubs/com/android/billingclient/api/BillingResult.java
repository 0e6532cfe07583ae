// Stand-in for the Play Billing library (not served here): only what the provider calls.
package com.android.billingclient.api;

public class BillingResult
{
	private final int _responseCode;
	private final String _debugMessage;

	public BillingResult(int responseCode, String debugMessage)
	{
		_responseCode = responseCode;
		_debugMessage = debugMessage;
	}

	public int getResponseCode()
	{
		return _responseCode;
	}

	public String getDebugMessage()
	{
		return _debugMessage;
	}
}
