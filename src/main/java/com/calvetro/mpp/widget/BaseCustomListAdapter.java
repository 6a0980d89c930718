package com.calvetro.mpp.widget;

import android.database.DataSetObserver;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListAdapter;

import java.util.ArrayList;
import java.util.List;

/**
 * List adapter over mItems that keeps its own observer list. internalOnChanged() tells every
 * registered observer; onChanged() is the refresh hook subclasses override and by default just
 * calls internalOnChanged().
 */
public abstract class BaseCustomListAdapter implements ListAdapter
{
	/**
	 * Positions index this list directly; getCount() and getItem() read only it.
	 */
	protected final List<Object> mItems = new ArrayList<Object>();

	// Created on the first registration; subclasses check it for null.
	protected List<DataSetObserver> observers = null;

	public BaseCustomListAdapter()
	{
	}

	public void registerDataSetObserver(DataSetObserver observer)
	{
		// The same observer registered twice is kept once.
		if (observers == null)
			observers = new ArrayList<DataSetObserver>();
		if (!observers.contains(observer))
			observers.add(observer);
	}

	public void unregisterDataSetObserver(DataSetObserver observer)
	{
		if (observers != null)
			observers.remove(observer);
	}

	public void onChanged()
	{
		internalOnChanged();
	}

	protected void internalOnChanged()
	{
		if (observers != null)
		{
			int count = observers.size();
			for (int i = 0; i < count; i++)
			{
				observers.get(i).onChanged();
			}
		}
	}

	public int getCount()
	{
		return mItems.size();
	}

	/**
	 * Null for a position outside the list (callers may ask for -1).
	 */
	public Object getItem(int position)
	{
		Object item = null;
		if (position >= 0 && position < mItems.size())
		{
			item = mItems.get(position);
		}
		return item;
	}

	public long getItemId(int position)
	{
		// Ids are positions, so an item's id changes when items before it move; hasStableIds()
		// reports false to match.
		return position;
	}

	public boolean hasStableIds()
	{
		return false;
	}

	public int getItemViewType(int position)
	{
		// Must stay below getViewTypeCount(), so with one type it is always 0.
		return 0;
	}

	public int getViewTypeCount()
	{
		return 1;
	}

	public boolean isEmpty()
	{
		// Follows getCount(), so a subclass overriding getCount() changes this too.
		return getCount() == 0;
	}

	public boolean areAllItemsEnabled()
	{
		return true;
	}

	public boolean isEnabled(int position)
	{
		return true;
	}

	public abstract View getView(int position, View convertView, ViewGroup parent);
}
