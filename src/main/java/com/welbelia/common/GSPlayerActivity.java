/*
 * Stores the activity in the static Instance before it builds the renderer and the
 * GoogleBillingInAppPurchase provider, so Instance already refers to this activity while the
 * provider's constructor runs. Every lifecycle callback here, and onActivityResult, first runs the
 * Activity superclass step and then makes the provider's matching call, so the provider sees each
 * event after the framework has handled it.
 */
package com.welbelia.common;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

import com.welbelia.player.GoogleBillingInAppPurchase;

/**
 * The game player's launcher activity: it creates the renderer and the purchase provider and
 * hands its lifecycle on to the provider.
 */
public class GSPlayerActivity extends Activity
{
	/**
	 * Holds the most recently created activity; each onCreate overwrites it, and onDestroy does
	 * not clear it.
	 */
	public static GSPlayerActivity Instance;
	private GameRenderer _renderer;
	private IGSIAPProvider _iapProvider;

	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		Instance = this;
		_renderer = new GameRenderer();
		_iapProvider = new GoogleBillingInAppPurchase();
	}

	public GameRenderer getRenderer()
	{
		return _renderer;
	}

	public IGSIAPProvider getIAPProvider()
	{
		return _iapProvider;
	}

	@Override
	protected void onResume()
	{
		super.onResume();
		_iapProvider.onResume();
	}

	@Override
	protected void onPause()
	{
		super.onPause();
		_iapProvider.onPause();
	}

	@Override
	protected void onStop()
	{
		super.onStop();
		_iapProvider.onStop();
	}

	@Override
	protected void onDestroy()
	{
		super.onDestroy();
		_iapProvider.onDestroy();
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data)
	{
		super.onActivityResult(requestCode, resultCode, data);
		_iapProvider.onActivityResult(requestCode, resultCode, data);
	}
}
