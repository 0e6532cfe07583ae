/*
 * Connects the game's in-app purchase interface to the Google Play Billing client and keeps the
 * game's purchase table in step with the store. The constructor reads the license key and
 * subscription flag from resources and connects the client. onBillingSetupFinished then marks the
 * provider ready and records whether subscriptions are supported. requestPurchaseData fills
 * _skuDetailMap through onSkuDetailsResponse, and buyItem needs that cache. Purchases from
 * onPurchasesUpdated or restorePurchases go through handlePurchases, which verifies them, stores
 * them in _purchaseMap, acknowledges them and sets row states. Every table change is wrapped in a
 * Runnable passed to the renderer's threadSafeRaiseEvent.
 */
package com.welbelia.player;

import android.content.Intent;
import android.content.res.Resources;
import android.util.Base64;
import android.util.Log;

import com.android.billingclient.api.AcknowledgePurchaseParams;
import com.android.billingclient.api.AcknowledgePurchaseResponseListener;
import com.android.billingclient.api.BillingClient;
import com.android.billingclient.api.BillingClientStateListener;
import com.android.billingclient.api.BillingFlowParams;
import com.android.billingclient.api.BillingResult;
import com.android.billingclient.api.ConsumeParams;
import com.android.billingclient.api.ConsumeResponseListener;
import com.android.billingclient.api.Purchase;
import com.android.billingclient.api.PurchasesUpdatedListener;
import com.android.billingclient.api.SkuDetails;
import com.android.billingclient.api.SkuDetailsParams;
import com.android.billingclient.api.SkuDetailsResponseListener;
import com.welbelia.common.GSPlayerActivity;
import com.welbelia.common.GSPurchaseTable;
import com.welbelia.common.GameRenderer;
import com.welbelia.common.IGSIAPProvider;

import java.security.KeyFactory;
import java.security.PublicKey;
import java.security.Signature;
import java.security.spec.X509EncodedKeySpec;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * One instance serves as its own listener for purchase updates, connection state, sku details,
 * acknowledgements and consumes, so every billing callback lands in this class.
 */
public class GoogleBillingInAppPurchase implements IGSIAPProvider, PurchasesUpdatedListener, BillingClientStateListener, SkuDetailsResponseListener, AcknowledgePurchaseResponseListener, ConsumeResponseListener
{
	private static final String LOG_TAG = "GSIAP";
	private boolean _isInitialized = false;
	private int _connectLimit = 5;
	/**
	 * Overwritten in the constructor from the IAPHasSubscriptions resource; subscription queries
	 * need both this and _subsSupported.
	 */
	private boolean _hasSubscriptions = true;
	/**
	 * Set only when setup succeeds; stays false if the feature check fails or setup never
	 * completes.
	 */
	private boolean _subsSupported = false;
	private BillingClient _billingClient;
	private String _googleLicenseKey = null;
	/**
	 * Once restorePurchases has run, onResume repeats it whenever the client is ready again, so
	 * purchases made outside the app reach the table.
	 */
	private boolean _restoreCalled = false;

	// a map of our items:
	//  ID -> Sku Details
	private Map<String, SkuDetails> _skuDetailMap = new ConcurrentHashMap<>();

	// Mapping of Active Purchases
	//  ID -> Purchased Item info
	private Map<String, Purchase> _purchaseMap = new ConcurrentHashMap<>();

	private PurchasesUpdatedListener _purchaseUpdateListener;
	private BillingClientStateListener _connectListener;


	/**
	 * GSPlayerActivity.Instance must already exist. getIsInitialized stays false until
	 * onBillingSetupFinished reports OK. Pending purchases are enabled so that the PENDING case in
	 * handlePurchases can occur.
	 */
	public GoogleBillingInAppPurchase()
	{
		// Pull in the Google Key
		Resources res = GSPlayerActivity.Instance.getResources();
		_googleLicenseKey = res.getString(R.string.IAPKey);
		_hasSubscriptions = res.getBoolean(R.bool.IAPHasSubscriptions);

		// Google App Code
		_billingClient = BillingClient.newBuilder(GSPlayerActivity.Instance)
				.setListener(this)
				.enablePendingPurchases()
				.build();

		// Connect the Billing Client.
		_billingClient.startConnection(this);
	}

	/**
	 * When the client is not ready, this only starts a reconnect. The restore is not repeated in
	 * that branch, and a successful reconnect does not trigger one either.
	 */
	@Override
	public void onResume() 
	{
		if (!_billingClient.isReady())
		{
			// try to restart the connection on resume.
			_billingClient.startConnection(this);
		}
		else
		{
			if(_restoreCalled)
			{
				restorePurchases();
			}
		}
	}

	@Override
	public void onPause() 
	{
	}

	@Override
	public void onStop() 
	{
	}

	@Override
	public void onDestroy()
	{
	}

	/**
	 * Only an OK result with a non-null list updates purchase states. Other error codes are only
	 * logged, so rows that buyItem set to "pending" stay pending until a later update or restore.
	 */
	@Override
	public void onPurchasesUpdated(final BillingResult billingResult,
								   final List<Purchase> purchases)
	{
		if (Log.isLoggable(LOG_TAG, Log.DEBUG))
		{
			Log.d(LOG_TAG, "onPurchaseUpdated: " + Integer.toString(billingResult.getResponseCode()) + ":" + billingResult.getDebugMessage());
		}

		if (   billingResult.getResponseCode() == BillingClient.BillingResponseCode.OK
			&& purchases != null )
		{
			// The user purchased the thing.
			handlePurchases(purchases);
		}
		else if (billingResult.getResponseCode() == BillingClient.BillingResponseCode.USER_CANCELED)
		{
			// User hit cancel
			Log.e(LOG_TAG, "onPurchasesUpdated: 'User Cancelled'");

			// We'll have the purchase table reset the state
			GameRenderer gameRenderer = GSPlayerActivity.Instance.getRenderer();
			// On cancel, each returned purchase's row goes back to "unpurchased". If the list is
			// null, only the table refresh runs.
			gameRenderer.threadSafeRaiseEvent(new Runnable()
			{
				@Override
				public void run() {
					if (purchases != null)
					{
						for (Purchase purchase : purchases)
						{
							String itemId = purchase.getSku();

							int row = GSPurchaseTable.GetRowForItemId(itemId);
							if (row >= 0)
							{
								GSPurchaseTable.SetItemState(row, "unpurchased");
							}
						}
					}
					GSPurchaseTable.UpdatePurchaseTable();
				}
			});

		}
		else
		{
			Log.e(LOG_TAG, "onPurchasesUpdated Other:" + Integer.toString(billingResult.getResponseCode()));
		}
	}

	/**
	 * Failure leaves _isInitialized false and does not retry here; onResume reconnects the next
	 * time the client is not ready.
	 */
	@Override
	public void onBillingSetupFinished(BillingResult billingResult) {
		if (Log.isLoggable(LOG_TAG, Log.DEBUG))
		{
			Log.d(LOG_TAG, "onBillingSetupFinished: " + Integer.toString(billingResult.getResponseCode()));
		}

		if(billingResult.getResponseCode() ==  BillingClient.BillingResponseCode.OK)
		{
			if (Log.isLoggable(LOG_TAG, Log.DEBUG))
			{
				Log.d(LOG_TAG, "onBillingSetupFinished: OK");
			}

			// Ok, we're ready, now check for subscription support.
			BillingResult subsSupportedResult = _billingClient.isFeatureSupported(BillingClient.FeatureType.SUBSCRIPTIONS);
			if (Log.isLoggable(LOG_TAG, Log.DEBUG))
			{
				// The response code is from the subscription check, while the debug message comes
				// from the setup result.
				Log.d(LOG_TAG, "subsSupportedResult: " + Integer.toString(subsSupportedResult.getResponseCode()) + ":" + billingResult.getDebugMessage());
			}
			_subsSupported = subsSupportedResult.getResponseCode() == BillingClient.BillingResponseCode.OK;

			// and we're initialized.
			_isInitialized = true;
		}
	}

	/**
	 * Only logs. getIsInitialized turns false through isReady, and the reconnect happens in
	 * onResume.
	 */
	@Override
	public void onBillingServiceDisconnected() {
		if (Log.isLoggable(LOG_TAG, Log.DEBUG))
		{
			Log.d(LOG_TAG, "onBillingServiceDisconnected");
		}
	}

	/**
	 * Runs once per query, so a single requestPurchaseData can call it twice: once for INAPP and
	 * once for SUBS. Each response adds to the cache rather than replacing it.
	 */
	@Override
	public void onSkuDetailsResponse(final BillingResult billingResult,
									 final List<SkuDetails> skuDetailsList) {
		if (Log.isLoggable(LOG_TAG, Log.DEBUG))
		{
			Log.d(LOG_TAG, "onSkuDetailsResponse: " + Integer.toString(billingResult.getResponseCode()) + ":" + billingResult.getDebugMessage());
			Log.d(LOG_TAG, "Items Found: " + (skuDetailsList != null ? String.valueOf(skuDetailsList.size()) : "null"));
		}

		GameRenderer gameRenderer = GSPlayerActivity.Instance.getRenderer();

		if (   billingResult.getResponseCode() == BillingClient.BillingResponseCode.OK
			&& skuDetailsList != null)
		{
			gameRenderer.threadSafeRaiseEvent(new Runnable() {
				@Override
				public void run() {
					// The cache is written inside the Runnable, so buyItem cannot find an item
					// until this event has run. Ids with no table row are still cached but not
					// shown.
					for (SkuDetails skuDetails : skuDetailsList) {

						if (Log.isLoggable(LOG_TAG, Log.DEBUG)) {
							Log.d(LOG_TAG, "Updating Sku Details For: " + skuDetails.getSku());
						}

						_skuDetailMap.put(skuDetails.getSku(), skuDetails);

						int row = GSPurchaseTable.GetRowForItemId(skuDetails.getSku());

						if (row >= 0) {
							String productTitle = skuDetails.getTitle();
							String productPrice = skuDetails.getPrice();

							GSPurchaseTable.SetItemName(row, productTitle);
							GSPurchaseTable.SetItemPrice(row, productPrice);
						}
					}

					GSPurchaseTable.UpdatePurchaseTable();
				}
			});
		}
		else
		{
			Log.e(LOG_TAG, "requestPurchaseData: DATA NOT AVAILABLE");
			// The same failure event is raised for each failing query, so a failed SUBS query
			// reports unavailable even when the INAPP query succeeded.
			gameRenderer.threadSafeRaiseEvent("InAppPurchaseDataNotAvailable", null, 0);
		}
	}

	@Override
	public void onAcknowledgePurchaseResponse(final BillingResult billingResult) {

		Log.i(LOG_TAG, "onAcknowledgePurchaseResponse");
	}

	/**
	 * The consume callback carries only the token, so the sku is recovered by searching the cached
	 * purchases.
	 */
	@Override
	public void onConsumeResponse(final BillingResult billingResult, final String purchaseToken) {
		if (Log.isLoggable(LOG_TAG, Log.DEBUG))
		{
			Log.d(LOG_TAG, "onConsumeResponse: " + Integer.toString(billingResult.getResponseCode()) + ":" + billingResult.getDebugMessage());
		}

		if (   billingResult.getResponseCode() == BillingClient.BillingResponseCode.OK)
		{
			String consumedSku = null;

			// search for the sku
			for (Purchase purchase : _purchaseMap.values())
			{
				// The identity test also matches when both tokens are null. equals covers the
				// usual case of distinct but equal strings.
				if(purchase.getPurchaseToken() == purchaseToken
						|| (purchase.getPurchaseToken() != null && purchase.getPurchaseToken().equals(purchaseToken)))
				{
					consumedSku = purchase.getSku();
					break;
				}
			}

			// A token with no cached purchase changes neither the map nor the table.
			if(consumedSku != null)
			{
				// remove from the map of active
				_purchaseMap.remove(consumedSku);

				// bring us back to unpurchased
				GameRenderer gameRenderer = GSPlayerActivity.Instance.getRenderer();
				// A final copy is needed because the anonymous Runnable can only capture final
				// locals.
				final String consumeIt = consumedSku;
				gameRenderer.threadSafeRaiseEvent(new Runnable() {
					@Override
					public void run() {

						int row = GSPurchaseTable.GetRowForItemId(consumeIt);
						if (row >= 0)
						{
							GSPurchaseTable.SetItemState(row, "unpurchased");
							GSPurchaseTable.UpdatePurchaseTable();
						}
					}
				});
			}
		}
		else
		{
			Log.e(LOG_TAG, "Consume failed: " + billingResult.getDebugMessage());
		}
	}

	/**
	 * Always reports the result as handled, because the billing flow no longer returns through
	 * activity results.
	 */
	@Override
	public boolean onActivityResult(int requestCode, int resultCode, Intent data)
	{
		Log.i(LOG_TAG, "onActivityResult called. no longer in use.");

		return true;
	}

	@Override
	public boolean getIsInitialized()
	{
		// True only after a successful setup and while the connection is up, so a dropped
		// connection blocks requestPurchaseData until it reconnects.
		return _isInitialized && _billingClient != null && _billingClient.isReady();
	}

	/**
	 * Works only after requestPurchaseData has run and its response has been applied; otherwise
	 * the call is ignored without any event.
	 */
	@Override
	public void buyItem(String itemId) 
	{
		if (Log.isLoggable(LOG_TAG, Log.DEBUG))
		{
			Log.d(LOG_TAG, "buyItem:" + itemId);
		}
		// lets try to purchase the thing!
		final SkuDetails itemSkuDetails = _skuDetailMap.get(itemId);
		if(itemSkuDetails != null)
		{
			if (Log.isLoggable(LOG_TAG, Log.DEBUG))
			{
				Log.d(LOG_TAG, "Sku Item Found for " + itemId);
			}

			// tell the table we're doing stuff
			GameRenderer gameRenderer = GSPlayerActivity.Instance.getRenderer();
			// The row is marked "pending" before the flow launches. The outcome arrives later in
			// onPurchasesUpdated, and the launch result is discarded.
			gameRenderer.threadSafeRaiseEvent(new Runnable() {
				@Override
				public void run() {
					int row = GSPurchaseTable.GetRowForItemId(itemId);
					if (row >= 0) {
						GSPurchaseTable.SetItemState(row, "pending");
					}
					GSPurchaseTable.UpdatePurchaseTable();

					BillingFlowParams billingFlowParams = BillingFlowParams.newBuilder()
							.setSkuDetails(itemSkuDetails)
							.build();

					_billingClient.launchBillingFlow(GSPlayerActivity.Instance, billingFlowParams);

				}
			});

		}
	}

	/**
	 * Only purchases that handlePurchases saw as verified and PURCHASED can be consumed. The table
	 * row is reset later, in onConsumeResponse.
	 */
	@Override
	public void consumeItem(String itemId) {
		if (Log.isLoggable(LOG_TAG, Log.DEBUG))
		{
			Log.d(LOG_TAG, "consumeItem:" + itemId);
		}

		Purchase purchase = _purchaseMap.get(itemId);
		if(purchase != null)
		{
			ConsumeParams consumeParams = ConsumeParams.newBuilder()
					.setPurchaseToken(purchase.getPurchaseToken())
					.build();

			_billingClient.consumeAsync(consumeParams, this);
		}
	}

	/**
	 * Does nothing, and raises no event, while getIsInitialized is false. The game must call it
	 * again after setup completes.
	 */
	@Override
	public void requestPurchaseData(String[] itemIds) 
	{
		if (Log.isLoggable(LOG_TAG, Log.DEBUG))
		{
			Log.d(LOG_TAG, "requestPurchaseData: " + Integer.toString(itemIds.length));
		}
		if (getIsInitialized())
		{
			List<String> skuList = new ArrayList<>();
			for (String itemId : itemIds)
			{
				skuList.add(itemId);
			}

			// Request some purchase data.
			if (Log.isLoggable(LOG_TAG, Log.DEBUG))
			{
				Log.d(LOG_TAG, "requestPurchaseData: IAP");
			}
			SkuDetailsParams.Builder params = SkuDetailsParams.newBuilder();
			// The same id list is sent for both types; each query's response is merged into the
			// same cache.
			params.setSkusList(skuList).setType(BillingClient.SkuType.INAPP);
			_billingClient.querySkuDetailsAsync(params.build(),
					this);

			// report on subs?
			if(_hasSubscriptions && _subsSupported) {
				if (Log.isLoggable(LOG_TAG, Log.DEBUG)) {
					Log.d(LOG_TAG, "requestPurchaseData: SUBS");
				}
				SkuDetailsParams.Builder subParams = SkuDetailsParams.newBuilder();
				subParams.setSkusList(skuList).setType(BillingClient.SkuType.SUBS);
				_billingClient.querySkuDetailsAsync(subParams.build(),
						this);
			}
		}
	}

	/**
	 * queryPurchases answers synchronously, so state updates are queued before the result event is
	 * raised. The event reflects only the INAPP query, because a null SUBS result does not change
	 * success.
	 */
	@Override
	public void restorePurchases()
	{
		_restoreCalled = true;

		if (Log.isLoggable(LOG_TAG, Log.DEBUG))
		{
			Log.d(LOG_TAG, "restorePurchases");
		}

		boolean success = false;

		Purchase.PurchasesResult iapResult = _billingClient.queryPurchases(BillingClient.SkuType.INAPP);
		if(iapResult == null)
		{
			Log.i(LOG_TAG, "restorePurchases: null purchase result");
		}
		else
		{
			Log.i(LOG_TAG, "INAPP list found.");
			success = true;

			// Update the Game State.
			handlePurchases(iapResult.getPurchasesList());
		}

		if(_hasSubscriptions && _subsSupported)
		{
			Purchase.PurchasesResult subsResult = _billingClient.queryPurchases(BillingClient.SkuType.SUBS);
			if(subsResult == null)
			{
				Log.i(LOG_TAG, "restorePurchases: null purchase result");
			}
			else
			{
				Log.i(LOG_TAG, "SUBS list found.");

				// Update the Game State.
				handlePurchases(subsResult.getPurchasesList());
			}
		}

		// report back to the game
		GameRenderer gameRenderer = GSPlayerActivity.Instance.getRenderer();
		if (success)
		{
			gameRenderer.threadSafeRaiseEvent("InAppPurchaseDataReceived", null, 0);
		}
		else
		{
			gameRenderer.threadSafeRaiseEvent("InAppPurchaseDataNotAvailable", null, 0);
		}
   	}

	/**
	 * The list must not be null, since it is iterated inside the Runnable. Items with no table
	 * row, or whose signature fails, leave their row untouched.
	 */
	private void handlePurchases(List<Purchase> purchases)
	{
		if (Log.isLoggable(LOG_TAG, Log.DEBUG))
		{
			Log.d(LOG_TAG, "handlePurchase");
		}

		// we shouldn't ever get null stuff here
		GameRenderer gameRenderer = GSPlayerActivity.Instance.getRenderer();
		// Inside the anonymous Runnable, this would refer to the Runnable, so the provider is
		// captured here for the acknowledge callback.
		final AcknowledgePurchaseResponseListener listener = this;
		gameRenderer.threadSafeRaiseEvent(new Runnable() {
            @Override
			public void run()
			{
				for (Purchase purchase : purchases)
				{
					String itemId = purchase.getSku();

					int row = GSPurchaseTable.GetRowForItemId(itemId);
					if (row >= 0)
					{
						if(verifyPurchase(purchase.getOriginalJson(), purchase.getSignature()))
						{
							switch(purchase.getPurchaseState())
							{
								case Purchase.PurchaseState.PURCHASED:{
									// keep it, so that consumeItem can find it
									_purchaseMap.put(itemId, purchase);

									// Consumables are not acknowledged here; consumeItem handles
									// them instead. Already-acknowledged purchases are skipped, so
									// repeated restores do not acknowledge twice.
									if (!purchase.isAcknowledged() && !GSPurchaseTable.IsConsumable(row)) {
										AcknowledgePurchaseParams acknowledgePurchaseParams =
												AcknowledgePurchaseParams.newBuilder()
														.setPurchaseToken(purchase.getPurchaseToken())
														.build();
										_billingClient.acknowledgePurchase(acknowledgePurchaseParams, listener);
									}

									SkuDetails itemSku = _skuDetailMap.get(itemId);
									// A subscription with auto-renew off shows as "expiring". If
									// its details are not cached yet, the type is unknown and the
									// row shows "purchased".
									if (itemSku != null && BillingClient.SkuType.SUBS.equals(itemSku.getType()) &&
											!purchase.isAutoRenewing())
									{
										GSPurchaseTable.SetItemState(row, "expiring");
									}
									else {
										GSPurchaseTable.SetItemState(row, "purchased");
									}
								} break;

								case Purchase.PurchaseState.PENDING:{

									// Stay pending; a later update sets the final state.
									GSPurchaseTable.SetItemState(row, "pending");

								} break;
								case Purchase.PurchaseState.UNSPECIFIED_STATE:{

									// Because we don't believe anything about this yet
									// that's fine. everything else will correct the
									// state
									GSPurchaseTable.SetItemState(row, "unpurchased");

								} break;
							}
						}
					}
				}

				GSPurchaseTable.UpdatePurchaseTable();
			}});
   	}

	/**
	 * Rebuilds the RSA public key from the Base64 X.509 license key on every call, then checks a
	 * SHA1withRSA signature over the purchase's original JSON. Any exception in either step yields
	 * false, so a bad key rejects every purchase.
	 */
	private boolean verifyPurchase(String signedData, String signature) 
	{
		boolean retValue = false;

		if (Log.isLoggable(LOG_TAG, Log.DEBUG))
		{
			Log.d(LOG_TAG, "verifyPurchase");
		}

		PublicKey key;

		try 
		{
			byte[] decodedKey = Base64.decode(_googleLicenseKey, Base64.DEFAULT);
			KeyFactory keyFactory = KeyFactory.getInstance("RSA");
			key = keyFactory.generatePublic(new X509EncodedKeySpec(decodedKey));
		}
		catch (Exception e)
		{
			Log.e(LOG_TAG, e.toString());
			return retValue;
		}

		try
		{
			Signature sig = Signature.getInstance("SHA1withRSA");
			sig.initVerify(key);
			// getBytes uses the platform default charset, which on Android is UTF-8, so the signed
			// bytes match the JSON as sent.
			sig.update(signedData.getBytes());
			retValue =  sig.verify(Base64.decode(signature, Base64.DEFAULT));
		} 
		catch (Exception e) 
		{
			Log.e(LOG_TAG, e.toString());
		}

		return retValue;
	}
}
