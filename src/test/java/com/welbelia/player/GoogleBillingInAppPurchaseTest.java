/*
 * Drives the billing provider through the stub BillingClient, whose static catalogue and purchases
 * lists each test fills itself. Results are checked in GSPurchaseTable rows and in GameRenderer's
 * log lines. Renderer events are posted to the main Looper, so each step calls idle() before it
 * asserts. Private provider fields are read or forced by reflection to reach states that the
 * public calls cannot reach.
 */
package com.welbelia.player;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.os.Looper;

import com.android.billingclient.api.BillingClient;
import com.android.billingclient.api.BillingResult;
import com.android.billingclient.api.Purchase;
import com.android.billingclient.api.SkuDetails;
import com.welbelia.common.GSPlayerActivity;
import com.welbelia.common.GSPurchaseTable;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLog;

import java.lang.reflect.Field;
import java.util.Collections;
import java.util.Map;

@RunWith(RobolectricTestRunner.class)
public class GoogleBillingInAppPurchaseTest
{
	private ActivityController<GSPlayerActivity> _controller;
	private GoogleBillingInAppPurchase _provider;

	@Before
	public void launch()
	{
		// The stub's lists are static and keep their contents between tests, so they are emptied
		// before each launch; GSPurchaseTable rows are not cleared here.
		BillingClient.catalogue.clear();
		BillingClient.purchases.clear();
		// setup() runs create, start and resume, so the provider has already received onResume
		// before a test body starts.
		_controller = Robolectric.buildActivity(GSPlayerActivity.class).setup();
		_provider = (GoogleBillingInAppPurchase) GSPlayerActivity.Instance.getIAPProvider();
	}

	private static void idle()
	{
		// Runs the tasks now due on the main Looper, including every event posted by GameRenderer.
		shadowOf(Looper.getMainLooper()).idle();
	}

	private static GSPurchaseTable.Row row(String itemId)
	{
		return GSPurchaseTable.GetRow(GSPurchaseTable.GetRowForItemId(itemId));
	}

	/**
	 * Adds a consumable row and a catalogue entry whose title is "T " plus the id and whose price
	 * is 1.99, so "coins" later reads name "T coins", price "1.99".
	 */
	private static void sell(String itemId, String type) throws Exception
	{
		GSPurchaseTable.AddItem(itemId, true);
		BillingClient.catalogue.add(new SkuDetails("{productId:'" + itemId + "',type:'" + type + "',title:'T " + itemId + "',price:'1.99'}"));
	}

	private static Purchase paid(String itemId) throws Exception
	{
		// A purchaseState of 1 is PurchaseState.PURCHASED in the stub, and the token is "t" plus
		// the id, for example "tgems".
		Purchase purchase = new Purchase("{productId:'" + itemId + "',purchaseToken:'t" + itemId + "',purchaseState:1}", "c2lnbg==");
		BillingClient.purchases.add(purchase);
		return purchase;
	}

	private static long events(String name)
	{
		// Matches the " NAME " part of GameRenderer's "event NAME data=..." lines, so each count
		// is the number of events with that name.
		return ShadowLog.getLogsForTag("GameRenderer").stream().filter(log -> log.msg.contains(" " + name + " ")).count();
	}

	private Field field(String name) throws Exception
	{
		Field field = GoogleBillingInAppPurchase.class.getDeclaredField(name);
		field.setAccessible(true);
		return field;
	}

	@Test
	public void startConnectsTheProvider()
	{
		assertSame(_controller.get(), GSPlayerActivity.Instance);
		assertTrue(_provider.getIsInitialized());
	}

	@Test
	public void requestPurchaseDataFillsRowsAfterSetupAndReportsFailure() throws Exception
	{
		sell("coins", BillingClient.SkuType.INAPP);
		sell("season_pass", BillingClient.SkuType.SUBS);
		// While _isInitialized is forced to false, requestPurchaseData leaves the rows untouched,
		// as the empty name shows.
		field("_isInitialized").setBoolean(_provider, false);
		_provider.requestPurchaseData(new String[] {"coins", "season_pass"});
		idle();
		assertEquals("", row("coins").name);

		field("_isInitialized").setBoolean(_provider, true);
		_provider.requestPurchaseData(new String[] {"coins", "season_pass"});
		idle();
		for (String itemId : new String[] {"coins", "season_pass"})
		{
			// "season_pass" is a subscription and "coins" is an in-app item, and the stub answers
			// a query only for one type, so both rows filling shows that the request queried both
			// types.
			assertEquals("T " + itemId + " 1.99", row(itemId).name + " " + row(itemId).price);
		}

		// Calls the callback directly with ERROR and a null list, which the stub never sends;
		// exactly one InAppPurchaseDataNotAvailable event must follow.
		_provider.onSkuDetailsResponse(new BillingResult(BillingClient.BillingResponseCode.ERROR, "down"), null);
		idle();
		assertEquals(1, events("InAppPurchaseDataNotAvailable"));
	}

	@Test
	public void buyItemGoesPendingAndRefusesAnUnsignedPurchase() throws Exception
	{
		sell("gems", BillingClient.SkuType.INAPP);
		// "unlisted" has a row but no catalogue entry, so buying it leaves its state at
		// unpurchased.
		GSPurchaseTable.AddItem("unlisted", false);
		_provider.requestPurchaseData(new String[] {"gems", "unlisted"});
		idle();
		_provider.buyItem("unlisted");
		// No purchase is held, so the stub's flow answers USER_CANCELED with a null list, yet the
		// row is still left pending.
		_provider.buyItem("gems");
		idle();
		assertEquals("unpurchased", row("unlisted").state);
		assertEquals("pending", row("gems").state);

		Purchase purchase = paid("gems");
		// Now the stub answers OK with the held purchase, but the provider does not accept it:
		// _purchaseMap stays empty and the row stays pending.
		_provider.buyItem("gems");
		idle();
		assertEquals("pending", row("gems").state);
		assertTrue(((Map<?, ?>) field("_purchaseMap").get(_provider)).isEmpty());

		// A USER_CANCELED update that carries the purchase puts the row back to unpurchased.
		_provider.onPurchasesUpdated(new BillingResult(BillingClient.BillingResponseCode.USER_CANCELED, ""), Collections.singletonList(purchase));
		idle();
		assertEquals("unpurchased", row("gems").state);
	}

	@Test
	@SuppressWarnings("unchecked")
	public void consumeItemConsumesAHeldPurchase() throws Exception
	{
		sell("potion", BillingClient.SkuType.INAPP);
		// begins behind the signature check: no key ships, so the purchase is put in by hand
		((Map<String, Purchase>) field("_purchaseMap").get(_provider)).put("potion", paid("potion"));
		// The row is also set to purchased by hand, so the change back to unpurchased can only
		// come from consumeItem.
		GSPurchaseTable.SetItemState(GSPurchaseTable.GetRowForItemId("potion"), "purchased");
		_provider.consumeItem("potion");
		idle();
		assertEquals("unpurchased", row("potion").state);
		// The stub's consumeAsync removes the held purchase whose token matches, here "tpotion",
		// which leaves the list empty.
		assertTrue(BillingClient.purchases.isEmpty());
	}

	@Test
	public void restorePurchasesReportsAndRunsAgainOnResume() throws Exception
	{
		sell("membership", BillingClient.SkuType.SUBS);
		paid("membership");
		// A pause and resume before any restorePurchases call raises no data event.
		_controller.pause().resume();
		idle();
		assertEquals(0, events("InAppPurchaseDataReceived"));

		_provider.restorePurchases();
		idle();
		// Restoring raises one data event, yet the subscription's row stays unpurchased.
		assertEquals(1, events("InAppPurchaseDataReceived"));
		assertEquals("unpurchased", row("membership").state);
		// Once restorePurchases has run, each later resume repeats it, which raises the second
		// event.
		_controller.pause().resume();
		idle();
		assertEquals(2, events("InAppPurchaseDataReceived"));
	}

	@Test
	public void activityResultIsHandled()
	{
		// Returns true even for request code 1 and a null Intent.
		assertTrue(_provider.onActivityResult(1, Activity.RESULT_OK, null));
	}
}
