/*
 * Keeps per-widget settings keyed by widget id in a process-wide singleton and persists them to a
 * file through CacheFileTool. The first getInstance call builds the instance and loads the file.
 * Setters for catId, isConfigured and isPlayMode, and whole-entry changes, write the entire map
 * back at once. setPosition, setCount and setServerUpdating change memory only. count and
 * serverUpdating are never serialized, so they return to defaults after a reload.
 */
package com.calvetro.mpp.data;

import com.calvetro.mpp.common.CacheFileTool;
import com.calvetro.mpp.debug.Diagnostics;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Set;

public class WidgetDataCache implements ISerializable {
	private static final String TAG = "WidgetDataCache";
	private static final String FILENAME = "widgetdatacache.dat";
	
	/**
	 * New objects default isPlayMode to true, but isPlayMode(id) returns false for an id that has
	 * no entry.
	 */
	public class WidgetData {
		public boolean isConfigured;
		public int count;
		public int position;
		public boolean serverUpdating;
		public String catId;
		public String className;
		public boolean isPlayMode = true;
	}
	
	/**
	 * LinkedHashMap keeps insertion order, so Serialize writes ids in the order they were first
	 * added and Deserialize restores that order.
	 */
	private LinkedHashMap<Integer, WidgetData> items;
	
	protected static WidgetDataCache _SingleInstance = null;	
	
	private WidgetDataCache() {
		items = new LinkedHashMap<Integer, WidgetData>();
	}
	
	/**
	 * The first call constructs the instance and loads the file; the boolean result of
	 * loadFromCache is ignored.
	 */
	public static WidgetDataCache getInstance() {
		if (_SingleInstance == null) {
			_SingleInstance = new WidgetDataCache();				
			_SingleInstance.loadFromCache();				 
		}
		
		return _SingleInstance;
	}
	
	/**
	 * The file is written only when the id was present, so removing an unknown id does not touch
	 * the file.
	 */
	public void removeConfig(int widgetId) {
		synchronized (items) {
			if (items.containsKey(widgetId)) {
				items.remove(widgetId);
				saveToCache();
			}
		}
	}

	public void setCategoryId(int widgetId, String catID) {
		WidgetData wd = getOrCreate(widgetId);
		wd.catId = catID;
		saveToCache();
	}
	
	public String getCategoryId(int widgetId) {
		WidgetData wd = items.get(widgetId);
		return wd != null ? wd.catId : null;
	}

	public void setConfigured(int widgetId) {
		WidgetData wd = getOrCreate(widgetId);
		wd.isConfigured = true;
		saveToCache();
	}
	
	public boolean isConfigured(int widgetId) {
		WidgetData wd = items.get(widgetId);
		return wd != null ? wd.isConfigured : false;
	}
	
	/**
	 * The position is not saved here; it reaches the file only on the next save triggered by
	 * another setter.
	 */
	public void setPosition(int widgetId, int position) {
		WidgetData wd = getOrCreate(widgetId);
		wd.position = position;
	}
	
	public int getPosition(int widgetId) {
		WidgetData wd = items.get(widgetId);
		return wd != null ? wd.position : 0;
	}

	public void setCount(int widgetId, int count) {
		WidgetData wd = getOrCreate(widgetId);
		wd.count = count;
	}
	
	public int getCount(int widgetId) {
		WidgetData wd = items.get(widgetId);
		return wd != null ? wd.count : 0;
	}
	
	public void setIsPlayMode(int widgetId, boolean isPlayMode) {
		WidgetData wd = getOrCreate(widgetId);
		wd.isPlayMode = isPlayMode;
		saveToCache();
	}
	
	public boolean isPlayMode(int widgetId) {
		WidgetData wd = items.get(widgetId);
		return wd != null ? wd.isPlayMode : false;
	}
	
	public String getClassName(int widgetId) {
		WidgetData wd = items.get(widgetId);
		return wd != null ? wd.className : null;
	}
	
	public void setServerUpdating(int widgetId, boolean serverUpdating) {
		WidgetData wd = getOrCreate(widgetId);
		wd.serverUpdating = serverUpdating;
	}
	
	public boolean getServerUpdating(int widgetId) {
		WidgetData wd = items.get(widgetId);
		return wd != null ? wd.serverUpdating : false;
	}
	
	/**
	 * For an unknown id this returns a fresh object that is not stored; changes to it are lost
	 * unless it is passed to setWidgetData.
	 */
	public WidgetData getWidgetData(int widgetId) {
		WidgetData wd = items.get(widgetId);
		if (wd == null)
			wd = new WidgetData();
		
		return wd;
	}
	
	public void setWidgetData(int widgetId, WidgetData value) {
		synchronized (items) {
			items.put(widgetId, value);
		}
		saveToCache();
	}
	
	/**
	 * Entries are deleted through the iterator to avoid a ConcurrentModificationException during
	 * the loop. A null className returns before any save; otherwise the file is written even when
	 * nothing matched.
	 */
	public void removeAllWidgets(String className) {
		if (className == null)
			return;
		synchronized (items) {
			Set<Integer> keys = items.keySet();
			Iterator<Integer> it = keys.iterator();
			while (it.hasNext()) {
				Integer key = it.next();
				WidgetData wd = items.get(key);
				if (className.equals(wd.className)) {
					Diagnostics.w(TAG, "Removing widget: " + key);
					it.remove();
				}
			}
		}
		saveToCache();
	}
	
	/**
	 * Lookup and insert run under one lock, so two threads cannot create separate entries for the
	 * same id. Callers then modify the returned object outside the lock.
	 */
	private WidgetData getOrCreate(int widgetId) {
		synchronized (items) {
			WidgetData wd = items.get(widgetId);
			if (wd == null) {
				wd = new WidgetData();
				Diagnostics.w(TAG, "Created new WidgetData object");				
				items.put(widgetId, wd);
			}
			
			return wd;
		}		
	}
	
	protected boolean loadFromCache() {
		CacheFileTool tool = new CacheFileTool(FILENAME, Configuration.getApplicationContext(), false);		
		return tool.Load(this);
	}
	
	/**
	 * Returns false and writes nothing when getInstance has not yet created the instance.
	 */
	public static boolean saveToCache() {
		return _SingleInstance != null ? _SingleInstance.internalSaveToCache() : false;
	}
	
	protected boolean internalSaveToCache() {
		CacheFileTool tool = new CacheFileTool(FILENAME, Configuration.getApplicationContext(), false);
		return tool.Save(this);
	}
	
	/**
	 * vrs is not used, and the stored version int is read and discarded. Empty strings written in
	 * place of null come back as "", so getCategoryId returns "" rather than null after a reload.
	 * If an IOException occurs partway, entries read so far stay in the map and the exception
	 * propagates.
	 */
	public boolean Deserialize(DataInputStream reader, int vrs) throws IOException {
		reader.readInt(); // skip version
		int count = reader.readInt();
		synchronized (items) {
			items.clear();
			for (int i = 0; i < count; i++) {				
				int widgetId = reader.readInt();
				Diagnostics.i(TAG, "Reading widgetId: " + widgetId + " - " + (i + 1) + " of " + count);
				WidgetData wd = new WidgetData();
				wd.position = reader.readInt();
				wd.isConfigured = reader.readBoolean();
				wd.catId = reader.readUTF();
				wd.className = reader.readUTF();
				wd.isPlayMode = reader.readBoolean();
				items.put(widgetId, wd);
			}
		}
		return true;
	}
	
	public boolean Serialize(DataOutputStream writer) throws IOException {
		int vers = 1;
		writer.writeInt(vers);	// version 1
		// i only numbers entries for the log message.
		int i = 1;
		synchronized (items) {
			int count = items.size();
			writer.writeInt(count);
			Set<Integer> keys = items.keySet();
			for (Integer key : keys) {
				writer.writeInt(key);
				Diagnostics.i(TAG, "Writing widgetId: " + String.valueOf(key) + " - " + (i++) + " of " + count);
				WidgetData wd = items.get(key);
				writer.writeInt(wd.position);
				writer.writeBoolean(wd.isConfigured);
				// writeUTF throws NullPointerException on null, so a missing catId or className
				// is written as an empty string.
				writer.writeUTF(wd.catId != null ? wd.catId : "");
				writer.writeUTF(wd.className != null ? wd.className : "");
				writer.writeBoolean(wd.isPlayMode);
			}
		}
		return true;
	}
}
