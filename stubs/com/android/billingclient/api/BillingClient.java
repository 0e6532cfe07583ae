// Stand-in for the Play Billing library (not served here): only what the provider calls. There is
// no store behind it: it starts unpaid, with an empty catalogue and no purchases, and only a
// test's or the start example's own call adds them to the two lists below.
package com.android.billingclient.api;

import android.app.Activity;
import android.content.Context;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Objects;

public class BillingClient
{
	public interface BillingResponseCode
	{
		int OK = 0;
		int USER_CANCELED = 1;
		int ERROR = 6;
	}

	public interface FeatureType
	{
		String SUBSCRIPTIONS = "subscriptions";
	}

	public interface SkuType
	{
		String INAPP = "inapp";
		String SUBS = "subs";
	}

	/** The store's catalogue, and the purchases it holds for this user. */
	public static final List<SkuDetails> catalogue = Collections.synchronizedList(new ArrayList<>());
	public static final List<Purchase> purchases = Collections.synchronizedList(new ArrayList<>());

	private final PurchasesUpdatedListener _listener;
	private boolean _ready = false;

	private BillingClient(PurchasesUpdatedListener listener)
	{
		_listener = listener;
	}

	public static Builder newBuilder(Context context)
	{
		return new Builder();
	}

	public static class Builder
	{
		private PurchasesUpdatedListener _listener;

		public Builder setListener(PurchasesUpdatedListener listener)
		{
			_listener = listener;
			return this;
		}

		public Builder enablePendingPurchases()
		{
			return this;
		}

		public BillingClient build()
		{
			return new BillingClient(_listener);
		}
	}

	private static BillingResult ok()
	{
		return new BillingResult(BillingResponseCode.OK, "");
	}

	private static String typeOf(String sku)
	{
		for (SkuDetails skuDetails : new ArrayList<>(catalogue))
		{
			if (skuDetails.getSku().equals(sku))
			{
				return skuDetails.getType();
			}
		}
		return null;
	}

	private static Purchase held(String sku, String purchaseToken)
	{
		for (Purchase purchase : new ArrayList<>(purchases))
		{
			if (sku != null ? sku.equals(purchase.getSku()) : Objects.equals(purchaseToken, purchase.getPurchaseToken()))
			{
				return purchase;
			}
		}
		return null;
	}

	public void startConnection(BillingClientStateListener listener)
	{
		_ready = true;
		listener.onBillingSetupFinished(ok());
	}

	public boolean isReady()
	{
		return _ready;
	}

	public BillingResult isFeatureSupported(String feature)
	{
		return ok();
	}

	public void querySkuDetailsAsync(SkuDetailsParams params, SkuDetailsResponseListener listener)
	{
		List<SkuDetails> found = new ArrayList<>();
		for (SkuDetails skuDetails : new ArrayList<>(catalogue))
		{
			if (params.skus.contains(skuDetails.getSku()) && params.skuType.equals(skuDetails.getType()))
			{
				found.add(skuDetails);
			}
		}
		listener.onSkuDetailsResponse(ok(), found);
	}

	public Purchase.PurchasesResult queryPurchases(String skuType)
	{
		List<Purchase> found = new ArrayList<>();
		for (Purchase purchase : new ArrayList<>(purchases))
		{
			if (skuType.equals(typeOf(purchase.getSku())))
			{
				found.add(purchase);
			}
		}
		return new Purchase.PurchasesResult(found);
	}

	/** Answers OK with the held purchase of the SKU; with none, the user is taken to cancel. */
	public BillingResult launchBillingFlow(Activity activity, BillingFlowParams params)
	{
		Purchase purchase = held(params.skuDetails.getSku(), null);
		if (purchase != null)
		{
			_listener.onPurchasesUpdated(ok(), Collections.singletonList(purchase));
		}
		else
		{
			_listener.onPurchasesUpdated(new BillingResult(BillingResponseCode.USER_CANCELED, "no purchase"), null);
		}
		return ok();
	}

	public void acknowledgePurchase(AcknowledgePurchaseParams params, AcknowledgePurchaseResponseListener listener)
	{
		listener.onAcknowledgePurchaseResponse(ok());
	}

	public void consumeAsync(ConsumeParams params, ConsumeResponseListener listener)
	{
		purchases.remove(held(null, params.purchaseToken));
		listener.onConsumeResponse(ok(), params.purchaseToken);
	}
}
