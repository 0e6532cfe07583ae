// Stand-in for the Play Billing library (not served here): only what the provider calls.
package com.android.billingclient.api;

import org.json.JSONException;
import org.json.JSONObject;

/** A catalogue entry, read from its JSON: productId, type, title, price. */
public class SkuDetails
{
	private final JSONObject _json;

	public SkuDetails(String json) throws JSONException
	{
		_json = new JSONObject(json);
	}

	public String getSku()
	{
		return _json.optString("productId");
	}

	public String getType()
	{
		return _json.optString("type");
	}

	public String getTitle()
	{
		return _json.optString("title");
	}

	public String getPrice()
	{
		return _json.optString("price");
	}
}
