/*
 * Routes list, menu, dialog and data-update requests to pluggable CustomDataHandler objects chosen
 * by an attribute string. The pairing of keys and class names is read from the custom_data XML
 * resource into mCallbacks, either later on the main Handler through initializeHandlers or at once
 * on the caller's thread by the first lookup. Handlers are built by reflection when first needed,
 * cached in mDataHandlers and reused. Each per-item method resolves a handler and forwards the
 * call to it, returning false, "" or null when no handler matches. The dialog and activity-result
 * methods go through every cached handler instead. resetHandlers empties both maps, so the next
 * lookup parses the XML again.
 */
package com.calvetro.mpp.data;

import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.graphics.drawable.Drawable;
import android.os.Handler;
import android.view.ContextMenu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;

import com.calvetro.mpp.common.ISupportProgress;
import com.calvetro.mpp.debug.Diagnostics;
import com.calvetro.mpp.ironman.R;
import com.calvetro.mpp.widget.BaseItemsAdapter;

import java.io.IOException;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Set;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

public class CustomDataManager
{
	private static final String TAG = "CustomDataManager";

	/**
	 * Implementations are created through Class.forName and newInstance, so each needs a public
	 * no-argument constructor. initialize is called once, at registration, with the full bracketed
	 * attribute string.
	 */
	public interface CustomDataHandler
	{
		public abstract String getNoItemsString();
		
		public abstract void initialize(Context context, String id);
		
		public abstract boolean onItemClicked(Object item);
		
		public abstract boolean onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo, Object item);

		public abstract boolean onMenuItemSelected(MenuItem item, Object context);
		
		public abstract boolean isEnabled(Object item);
		
		public abstract Drawable getDetailBackgroundDrawable(Context context);
		public abstract Drawable getItemsBackgroundDrawable(Context context);
		
		public abstract View getView(Object item, Context context, int position, View convertView,ViewGroup parent);
		public abstract View getDetailView(Object item, Context context, View convertView);

		public abstract void updateAvailableItems(BaseItemsAdapter dataAdapter, boolean bRefreshData, boolean bInsertAds);
		
		public abstract boolean UpdateData(ISupportProgress progress);
		
		public abstract boolean providesContainerSettings();
		
		public abstract void configureContainer(ViewGroup container);

		public abstract void resetSession();
		
		public abstract boolean isContentStale();
		public abstract boolean onPrepareDialog(int id, Dialog dialog); 
		public abstract Dialog onCreateDialog(Context context, int id); 
		public abstract void onActivityResult(int requestCode, int resultCode, Intent data);
	}
	
	private static CustomDataManager _SingleInstance = null;
	
	
	/**
	 * Returns one shared instance, creating it on the first call.
	 */
	public static CustomDataManager getInstance()
	{
		if ( _SingleInstance == null)
			_SingleInstance = new CustomDataManager();
		
		return _SingleInstance;
	}
	
	private static final String handler = "handler";
	/**
	 * Maps a handler key, the text inside the brackets of an XML attribute, to a class name. Null
	 * means the XML has not been parsed since start-up or since the last resetHandlers.
	 */
	private HashMap<String, String> mCallbacks = null;
	/**
	 * Caches handler instances by key and doubles as the lock for iterating them. It is created
	 * lazily by getRegisteredHandler, so it stays null until the first lookup.
	 */
	private HashMap<String, CustomDataHandler> mDataHandlers = null;
	
	/**
	 * Built once when the class loads, so posted work runs on the Looper of whichever thread
	 * loaded the class.
	 */
	private static Handler mHandler  = new Handler();
	
	public void initialize()
	{
		Diagnostics.i(TAG, "initialize");
	}
	
	/**
	 * Only queues the parse: mCallbacks stays null until the posted runnable runs, and a lookup
	 * made before then parses on its own thread instead.
	 */
	public void initializeHandlers()
	{
		if( mCallbacks == null)
		{
			Diagnostics.i(TAG, "initialize handlers.");
			mHandler.post(mInitializeHandlers);
		}
	}
	
	/**
	 * Does nothing until a lookup has created the cache; otherwise it calls resetSession on each
	 * cached handler while holding the map's lock.
	 */
	public void resetSession()
	{

		if( mDataHandlers != null)
		{
			synchronized (mDataHandlers)
			{
	
				Set<String> set = mDataHandlers.keySet();
				Iterator<String> itr = set.iterator();
	
				String key;
				while(itr.hasNext())
				{
					key = itr.next();
					CustomDataHandler handler = mDataHandlers.get(key);
					if( handler != null)
					{
						handler.resetSession();
					}
					
				}
				
			}
		}
	}
	
	/**
	 * Nulling mCallbacks as well as clearing the cache makes the next lookup or initializeHandlers
	 * parse the XML again and build and initialize fresh handler instances.
	 */
	public void resetHandlers()
	{
		
		if( mDataHandlers != null)
		{
			Diagnostics.i(TAG, "resetting handlers.");
			
			synchronized (mDataHandlers)
			{
	
				mDataHandlers.clear(); 
				mCallbacks = null;
			}
		}
	}
	
	/**
	 * Synchronizes on mDataHandlers directly, so at least one lookup must have created the map
	 * before this is called. Each handler's UpdateData result is ignored.
	 */
	public void updateDataHandlers(ISupportProgress progress)
	{
		
		synchronized (mDataHandlers)
		{
			Set<String> set = mDataHandlers.keySet();
			Iterator<String> itr = set.iterator();
	
			String key;
			while(itr.hasNext())
			{
				key = itr.next();
				CustomDataHandler handler = mDataHandlers.get(key);
				if( handler != null)
				{
					handler.UpdateData(progress);
				
				}
				
			}
			
		}

	}
	private  Runnable mInitializeHandlers = new Runnable() {
		
		@Override
		public void run() 
		{
			try
			{
				// An existing map is kept, and keys already in it are skipped by
				// registerDataHandler, so running the parse again adds only new entries.
				if(mCallbacks == null)
				{
					mCallbacks = new HashMap<String, String>();
				}
				
				Diagnostics.i(TAG, "Initializing...");
				Context context = Configuration.getApplicationContext();
				XmlPullParser  xpp = context.getResources().getXml(R.xml.custom_data);

				if(xpp != null)
				{
					while (xpp.getEventType()!=XmlPullParser.END_DOCUMENT)
					{
						if(xpp.getEventType()==XmlPullParser.START_TAG)
						{
							String name = xpp.getName();
							
							if ( name.equals(handler))
							{
								// Attributes are read by position: the first is the bracketed key
								// and the second is the class name, so their order in the XML
								// matters.
								String attribute = xpp.getAttributeValue(0);
	
								String classname = xpp.getAttributeValue(1);
								
								// Both values must be non-empty; a handler tag missing either one
								// is skipped.
								if(attribute.length() != 0 && classname.length() != 0)
								{
									Diagnostics.d(TAG, attribute +" "+ classname);
	
									getInstance().registerDataHandler(attribute, classname);
								}
								
								
							}
						}
						xpp.next();
					}
				}
				
			} catch (XmlPullParserException e)
			{
				e.printStackTrace();
			} catch (IOException e)
			{
				e.printStackTrace();
			}
		}
	};

	/**
	 * The key is the attribute minus its first and last characters, so "[news]" is stored as
	 * "news". A duplicate key is ignored. A new one is instantiated and initialized right away,
	 * using the original bracketed string.
	 */
	private void registerDataHandler(String attributes, String classname) 
	{
		// A local copy: resetHandlers (on an update thread) may null the field meanwhile.
		HashMap<String, String> callbacks = mCallbacks;
		if(callbacks != null)
		{
			String temp = attributes.substring(1, attributes.length()-1);
			if (callbacks.containsKey(temp) == false)
			{
				callbacks.put(temp, classname);
				// mCallbacks is already set at this point, so this lookup does not start a second
				// parse.
				CustomDataHandler handler = getRegisteredHandler(attributes);
				if(handler != null)
				{
					handler.initialize(Configuration.getApplicationContext(), attributes);
				}
			}
		}
		
	}

	/**
	 * Resolves a handler for a bracketed, comma-separated key list, creating and caching it if it
	 * is not cached yet. It returns null when no key matches a class that loads and implements
	 * CustomDataHandler.
	 */
	private CustomDataHandler getRegisteredHandler(String attributes)
	{

		if( mCallbacks == null)
		{
			// Runs the XML parse synchronously on the calling thread, so the first lookup can also
			// work as initialization.
			mInitializeHandlers.run();
		}
		
		
		
		if( mDataHandlers == null)
		{
			mDataHandlers = new HashMap<String, CustomDataHandler>();
		}

		CustomDataHandler handler = null;

		synchronized (mDataHandlers)
		{
			String temp= "";
			String className;
			Class<Object> theclass;

			// A string without a leading "[" leaves temp empty, so it is tried as a single empty
			// key.
			if( attributes.startsWith("["))
			{
				temp = attributes.substring(1, attributes.length()-1);//remove "[" and "]".
			}
			
			// For example, "[news,sports]" tries "news" and then "sports". The first key that
			// yields a handler wins and the loop stops.
			String[] arr = temp.split(",");

			BEFORE_FOR_LOOP:
			for(String attr : arr)
			{

				// A cached instance is returned as is, so each key keeps one handler instance for
				// its lifetime.
				if(mDataHandlers.containsKey(attr))
				{
					handler = mDataHandlers.get(attr);
					break BEFORE_FOR_LOOP;
				}
				
				if( mCallbacks != null)
				{
					if ( mCallbacks.containsKey(attr) == true)
					{
						className = mCallbacks.get(attr);

						if( className != null)
						{
							try
							{
								theclass = (Class<Object>) Class.forName(className);
								if(theclass != null)
								{
									Object instance = theclass.newInstance();

									// A class that loads but does not implement the interface is
									// dropped, and the next key is tried.
									if(instance instanceof CustomDataHandler)
									{

										handler = (CustomDataHandler)instance;
										
										mDataHandlers.put(attr, handler);
										break BEFORE_FOR_LOOP;
									}
								}
							} catch (ClassNotFoundException e) 
							{
								// Reflection failures are only logged; the loop moves on to the
								// next key.
								e.printStackTrace();
								
							} catch (IllegalAccessException e)
							{
								e.printStackTrace();
								
							} catch (InstantiationException e)
							{
								e.printStackTrace();
								
							}
						}
					}
						
				}
			}
		}
		return handler;
	}

	/**
	 * The single-handler forwarders below share one pattern: resolve by attribute string,
	 * delegate, or return a neutral default (false, "" or null, or do nothing) when nothing
	 * matches.
	 */
	public boolean onItemClicked(String attributes, Object item)
	{
		CustomDataHandler handler = getRegisteredHandler(attributes);
		if(handler != null)
		{
			return handler.onItemClicked(item);
		}
		else
		{
			return false;
		}
	}

	/**
	 * Unlike its siblings, this method takes a bookmark id and uses the bookmark's own attrs as
	 * the key list. It returns false when either the bookmark or the handler is missing.
	 */
	public boolean onCreateContextMenu(String bookmarkId, ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo, Object item)
	{
		Bookmark bookmark = GroupDataCache.getInstance().getBookmarkById(bookmarkId);
		if (bookmark != null)
		{
			CustomDataHandler handler = getRegisteredHandler(bookmark.attrs);
			if(handler != null)
			{
				return handler.onCreateContextMenu(menu, v, menuInfo, item);
			}
		}
		
		return false;
	}

	public boolean onMenuItemSelected(String attributes, MenuItem item, Object context)
	{
		CustomDataHandler handler = getRegisteredHandler(attributes);
		if(handler != null)
		{
			return handler.onMenuItemSelected(item, context);
		}
		else
		{
			return false;
		}
	}
	
	public String getNoItemsString(String attributes) 
	{
		CustomDataHandler handler = getRegisteredHandler(attributes);
		if(handler != null)
		{
			return handler.getNoItemsString();
		}
		else
		{
			return "";
		}
	}
	
	public boolean isEnabled(String attributes, Object item)
	{

		CustomDataHandler handler = getRegisteredHandler(attributes);
		if(handler != null)
		{
			return handler.isEnabled(item);
		}
		else
		{
			return false;
		}
	}
	
	public Drawable getItemsBackgroundDrawable(String attributes, Context context)
	{

		CustomDataHandler handler = getRegisteredHandler(attributes);

		if(handler != null)
		{
			return handler.getItemsBackgroundDrawable(context);
		}
		else
		{
			return null;
		}
	
			
	}
	public Drawable getDetailBackgroundDrawable(String attributes, Context context)
	{

		CustomDataHandler handler = getRegisteredHandler(attributes);
		if(handler != null)
		{
			return handler.getDetailBackgroundDrawable(context);
		}
		else
		{
			
			return null;
		}
	}

	public View getView(String attributes, Context context, Object item, int position, View convertView, ViewGroup parent)
	{
		View view = null;
		CustomDataHandler handler = getRegisteredHandler(attributes);
		if(handler != null)
		{

			view = handler.getView(item, context, position, convertView, parent);
		}

		return view;
	}

	
	public View getDetailView(String attributes, Context context, Object item, View convertView)
	{
		View view = null;
		CustomDataHandler handler = getRegisteredHandler(attributes);
		if(handler != null)
		{
			view = handler.getDetailView(item, context, convertView);
		}

		return view;
	}
	
	public void updateAvailableItems(String attributes, BaseItemsAdapter dataAdapter, boolean bRefreshData, boolean bInsertAds)
	{
		CustomDataHandler handler = getRegisteredHandler(attributes);
		if(handler != null)
		{
			handler.updateAvailableItems(dataAdapter, bRefreshData, bInsertAds);
		}
	}
	
	/**
	 * Updates one handler and returns its result, whereas updateDataHandlers updates every cached
	 * handler.
	 */
	public boolean requestDataUpdate(String attributes, ISupportProgress progress)
	{
		CustomDataHandler handler = getRegisteredHandler(attributes);
		if(handler != null)
		{
			return handler.UpdateData(progress);
		}
		else
		{
			return	false;
		}
	}
	
	public boolean providesContainerSettings(String attributes)
	{
		CustomDataHandler handler = getRegisteredHandler(attributes);
		if(handler != null)
		{
			return handler.providesContainerSettings();
		}
		else
		{
			return	false;
		}
	}
	
	public void configureContainer(String attributes, ViewGroup container)
	{
		CustomDataHandler handler = getRegisteredHandler(attributes);
		if(handler != null)
		{
			 handler.configureContainer(container);
		}
		
	}
	
	public boolean isContentStale(String attributes)
	{
		CustomDataHandler handler = getRegisteredHandler(attributes);
		if(handler != null)
		{
			return handler.isContentStale();
		}
		else
		{
			return	false;
		}
	}
	
	/**
	 * Asks cached handlers in HashMap order until one returns true. If several handlers accept the
	 * same id, which one wins is not fixed. The cache must already exist.
	 */
	public boolean onPrepareDialog(int id, Dialog dialog) 
	{
		boolean bResult = false;

		Set<String> set = mDataHandlers.keySet();
		Iterator<String> itr = set.iterator();

		String key;
		while(itr.hasNext())
		{
			key = itr.next();
			CustomDataHandler handler = mDataHandlers.get(key);
			if (handler.onPrepareDialog(id, dialog))
			{
				bResult = true;
				break;
			}
		}
			
		return bResult;
	}
	
	/**
	 * Returns the first non-null dialog. Iteration order is HashMap order, and null is returned
	 * when no handler creates one.
	 */
	public Dialog onCreateDialog(Context context, int id)
	{
		Dialog result = null;
		
		Set<String> set = mDataHandlers.keySet();
		Iterator<String> itr = set.iterator();
		
		String key;
		while(itr.hasNext())
		{
			key = itr.next();
			CustomDataHandler handler = mDataHandlers.get(key);
			result = handler.onCreateDialog(context, id);
			if (result != null)
			{
				break;
			}
		}
		
		return result;
	}
	
	/**
	 * Every cached handler receives the result, whatever its key.
	 */
	public void onActivityResult(int requestCode, int resultCode, Intent data)
	{
		Set<String> set = mDataHandlers.keySet();
		Iterator<String> itr = set.iterator();
		
		String key;
		while(itr.hasNext())
		{
			key = itr.next();
			CustomDataHandler handler = mDataHandlers.get(key);
			handler.onActivityResult(requestCode, resultCode, data);
		}
	}

}
