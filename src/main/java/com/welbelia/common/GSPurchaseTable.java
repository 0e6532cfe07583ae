/*
 * Keeps one process-wide list of rows, each addressed by its index. AddItem appends a row and
 * returns its index, GetRowForItemId finds an index by scanning ids, and the getters and setters
 * read or change that row in place. Every method is static synchronized on the class, so calls
 * from different threads never interleave inside the list. UpdatePurchaseTable logs each row
 * through Row.toString.
 */
package com.welbelia.common;

import android.util.Log;

import java.util.ArrayList;
import java.util.List;

/**
 * The game's purchase table: one row an item. The engine's side is a stand-in: with no engine
 * here, UpdatePurchaseTable writes the rows to the log.
 */
public class GSPurchaseTable
{
	private static final String LOG_TAG = "GSPurchaseTable";
	private static final List<Row> _rows = new ArrayList<>();

	public static class Row
	{
		public final String itemId;
		public final boolean consumable;
		public String name = "";
		public String price = "";
		public String state = "unpurchased";

		Row(String itemId, boolean consumable)
		{
			this.itemId = itemId;
			this.consumable = consumable;
		}

		@Override
		public String toString()
		{
			return itemId + " | " + name + " | " + price + " | " + state + (consumable ? " | consumable" : "");
		}
	}

	/**
	 * Ids are not checked for duplicates, so adding "a" and then "b" returns 0 and then 1, and
	 * adding "a" again returns 2.
	 */
	public static synchronized int AddItem(String itemId, boolean consumable)
	{
		_rows.add(new Row(itemId, consumable));
		return _rows.size() - 1;
	}

	public static synchronized Row GetRow(int row)
	{
		return _rows.get(row);
	}

	/**
	 * With duplicate ids this returns the lowest index; with no match it returns -1, and passing
	 * -1 to GetRow or a setter makes the list throw IndexOutOfBoundsException.
	 */
	public static synchronized int GetRowForItemId(String itemId)
	{
		for (int i = 0; i < _rows.size(); i++)
		{
			if (_rows.get(i).itemId.equals(itemId))
			{
				return i;
			}
		}
		return -1;
	}

	public static synchronized void SetItemName(int row, String name)
	{
		_rows.get(row).name = name;
	}

	public static synchronized void SetItemPrice(int row, String price)
	{
		_rows.get(row).price = price;
	}

	public static synchronized void SetItemState(int row, String state)
	{
		_rows.get(row).state = state;
	}

	public static synchronized boolean IsConsumable(int row)
	{
		return _rows.get(row).consumable;
	}

	public static synchronized void UpdatePurchaseTable()
	{
		for (Row row : _rows)
		{
			Log.i(LOG_TAG, row.toString());
		}
	}
}
