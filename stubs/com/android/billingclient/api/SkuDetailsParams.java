// Stand-in for the Play Billing library (not served here): only what the provider calls.
package com.android.billingclient.api;

import java.util.List;

public class SkuDetailsParams
{
	final List<String> skus;
	final String skuType;

	private SkuDetailsParams(List<String> skus, String skuType)
	{
		this.skus = skus;
		this.skuType = skuType;
	}

	public static Builder newBuilder()
	{
		return new Builder();
	}

	public static class Builder
	{
		private List<String> _skus;
		private String _skuType;

		public Builder setSkusList(List<String> skus)
		{
			_skus = skus;
			return this;
		}

		public Builder setType(String skuType)
		{
			_skuType = skuType;
			return this;
		}

		/**
		 * An unset type or SKU list stays null in this stub, unlike Play Billing, whose build
		 * throws.
		 */
		public SkuDetailsParams build()
		{
			return new SkuDetailsParams(_skus, _skuType);
		}
	}
}
