// Stand-in for the Play Billing library (not served here): only what the provider calls.
package com.android.billingclient.api;

import org.json.JSONException;
import org.json.JSONObject;

import java.util.List;

/** A purchase, read from its JSON: productId, purchaseToken, purchaseState, acknowledged, autoRenewing. */
public class Purchase
{
	public interface PurchaseState
	{
		int UNSPECIFIED_STATE = 0;
		int PURCHASED = 1;
		int PENDING = 2;
	}

	/**
	 * Carries only the list in this stub; the library's PurchasesResult also carries a
	 * BillingResult and response code.
	 */
	public static class PurchasesResult
	{
		private final List<Purchase> _purchases;

		PurchasesResult(List<Purchase> purchases)
		{
			_purchases = purchases;
		}

		public List<Purchase> getPurchasesList()
		{
			return _purchases;
		}
	}

	private final String _originalJson;
	private final String _signature;
	private final JSONObject _json;

	public Purchase(String json, String signature) throws JSONException
	{
		_originalJson = json;
		_signature = signature;
		_json = new JSONObject(json);
	}

	public String getSku()
	{
		return _json.optString("productId");
	}

	public String getPurchaseToken()
	{
		return _json.optString("purchaseToken", null);
	}

	public int getPurchaseState()
	{
		return _json.optInt("purchaseState", PurchaseState.UNSPECIFIED_STATE);
	}

	public boolean isAcknowledged()
	{
		return _json.optBoolean("acknowledged");
	}

	public boolean isAutoRenewing()
	{
		return _json.optBoolean("autoRenewing");
	}

	public String getOriginalJson()
	{
		return _originalJson;
	}

	public String getSignature()
	{
		return _signature;
	}
}
