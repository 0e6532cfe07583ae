/*
 * Sends the log to standard output and enables debug output for the GSIAP tag, then fills the
 * table and the stub catalogue before the activity starts. After each provider call the main
 * Looper is idled, so that call's queued events print before the next call.
 */
package com.welbelia.player;

import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.util.Log;

import com.android.billingclient.api.BillingClient;
import com.android.billingclient.api.SkuDetails;
import com.welbelia.common.GSPlayerActivity;
import com.welbelia.common.GSPurchaseTable;
import com.welbelia.common.IGSIAPProvider;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLog;

/**
 * The start example: launches GSPlayerActivity and plays the game's part with two items, printing
 * the log. Run it with mvn -q test -Dtest=PlayerStart.
 */
@RunWith(RobolectricTestRunner.class)
public class PlayerStart
{
	@Test
	public void play() throws Exception
	{
		ShadowLog.stream = System.out;
		ShadowLog.setLoggable("GSIAP", Log.DEBUG);
		GSPurchaseTable.AddItem("gem_pack", true);
		GSPurchaseTable.AddItem("no_ads", false);
		BillingClient.catalogue.add(new SkuDetails("{productId:'gem_pack',type:'inapp',title:'Gem pack',price:'0.99'}"));
		BillingClient.catalogue.add(new SkuDetails("{productId:'no_ads',type:'inapp',title:'No ads',price:'2.99'}"));

		// No purchase is added to BillingClient.purchases, so the stub answers the gem_pack
		// purchase flow with USER_CANCELED.
		Robolectric.buildActivity(GSPlayerActivity.class).setup();
		IGSIAPProvider provider = GSPlayerActivity.Instance.getIAPProvider();
		provider.requestPurchaseData(new String[] {"gem_pack", "no_ads"});
		shadowOf(Looper.getMainLooper()).idle();
		provider.buyItem("gem_pack");
		shadowOf(Looper.getMainLooper()).idle();
		provider.restorePurchases();
		shadowOf(Looper.getMainLooper()).idle();
	}
}
