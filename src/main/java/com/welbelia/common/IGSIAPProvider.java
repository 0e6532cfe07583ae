package com.welbelia.common;

import android.content.Intent;

/**
 * An in-app-purchase provider as the game player calls it.
 */
public interface IGSIAPProvider
{
	void onResume();
	void onPause();
	void onStop();
	void onDestroy();
	boolean onActivityResult(int requestCode, int resultCode, Intent data);
	boolean getIsInitialized();
	void buyItem(String itemId);
	void consumeItem(String itemId);
	void requestPurchaseData(String[] itemIds);
	void restorePurchases();
}
