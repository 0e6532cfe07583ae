// Stand-in for the Play Billing library (not served here): only what the provider calls.
package com.android.billingclient.api;

public class AcknowledgePurchaseParams
{
	final String purchaseToken;

	private AcknowledgePurchaseParams(String purchaseToken)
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

		public AcknowledgePurchaseParams build()
		{
			return new AcknowledgePurchaseParams(_purchaseToken);
		}
	}
}
