// Stand-in for the Play Billing library (not served here): only what the provider calls.
package com.android.billingclient.api;

public class ConsumeParams
{
	final String purchaseToken;

	private ConsumeParams(String purchaseToken)
	{
		this.purchaseToken = purchaseToken;
	}

	public static Builder newBuilder()
	{
		return new Builder();
	}

	public static class Builder
	{
		private String _purchaseToken;

		public Builder setPurchaseToken(String purchaseToken)
		{
			_purchaseToken = purchaseToken;
			return this;
		}

		public ConsumeParams build()
		{
			return new ConsumeParams(_purchaseToken);
		}
	}
}
