package com.welbelia.common;

import android.os.Handler;
import android.os.Looper;
import android.util.Log;

/**
 * Stand-in for the game's renderer: it draws nothing. Raised runnables and events run later, in
 * order, on the game thread (the main Looper); with no engine here, events are written to the log.
 */
public class GameRenderer
{
	private static final String LOG_TAG = "GameRenderer";
	private final Handler _handler = new Handler(Looper.getMainLooper());

	public void threadSafeRaiseEvent(Runnable runnable)
	{
		_handler.post(runnable);
	}

	public void threadSafeRaiseEvent(final String name, final String data, final int value)
	{
		threadSafeRaiseEvent(new Runnable()
		{
			@Override
			public void run()
			{
				Log.i(LOG_TAG, "event " + name + " data=" + data + " value=" + value);
			}
		});
	}
}
