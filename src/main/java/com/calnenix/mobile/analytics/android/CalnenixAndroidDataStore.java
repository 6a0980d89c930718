package com.calnenix.mobile.analytics.android;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import com.calnenix.mobile.analytics.ICalnenixLogger;
import com.calnenix.mobile.analytics.CalnenixDataCollector;
import com.calnenix.mobile.analytics.CalnenixDataPacket;
import com.calnenix.mobile.analytics.db.WT_DB_Constants;

import java.util.List;
import java.util.Vector;

public abstract class CalnenixAndroidDataStore extends SQLiteOpenHelper implements
        WT_DB_Constants
{
  protected ICalnenixLogger _myLogger;
  private SQLiteDatabase _db;
    
  protected abstract void createDB();
  protected abstract void deleteDB();
  protected abstract void upgradeDB(int oldVersion, int newVersion);
  
  protected static final int DATABASE_VERSION = 2;
  protected static final String DATABASE_NAME = "calnenix_analytics.db";
  
  /**
   * This is only stored here. Nothing in this class reads it.
   */
  protected static int QA_DATABASE_VERSION_OVERRIDE = 0;
  protected int MaxEventTableSize = 10000;
  
  public CalnenixAndroidDataStore(Object context, String name, SQLiteDatabase.CursorFactory factory, int version)
  {
    // The context must be an android Context, or the cast throws ClassCastException.
    super( ((Context)context), name, factory, version );
  }
  
  /**
   * Overrides the default database version. For QA purposes only!
   * 
   * @param newVersion Integer value of the version of the CalnenixDataStore
   */
  public static void set_QA_DATABASE_VERSION_OVERRIDE(int newVersion)
  {
    QA_DATABASE_VERSION_OVERRIDE = newVersion;
  }

  /**
   * Keeps the data store from being cloned.
   */
  @Override
  public Object clone() throws  CloneNotSupportedException 
  {
    throw new CloneNotSupportedException("Clone the AndroidDataStore, You can not, hmm");
  }
  
  
  /**
   * Called when the database is created.
   */
  @Override
  public void onCreate(SQLiteDatabase db) {
    // The logger is not set in this class, so a subclass must assign it before the helper first
    // opens the database, or this call throws NullPointerException.
    _myLogger.d("DataStore onCreate ...");

    /* Save db handle */
    _db = db;

    /* Create the db */
    createDB();
  }

  @Override
  public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
    _myLogger.d("Upgrading database, from version(" + oldVersion + ") to version("
            + newVersion + ")");

    /* Save db handle */
    _db = db;

    /* Perform upgrade */
    upgradeDB( oldVersion,  newVersion);
  }
  
 
  /**
   * Returns true if the table exists, by asking sqlite_master.
   * @param table table name to check
   * @return returns true if the table exists.
   */
  protected boolean  doesTableExists(String table) {
    
    // This uses the handle saved in onCreate or onUpgrade. If that handle is null, the overload
    // below opens a readable database instead.
    return doesTableExists(table, _db);
    
  }
  
  /**
   * Returns true if the table exists, by asking sqlite_master.
   * @param table table name to check
   * @param db database object to use.
   * @return returns true if the table exists. 
   */
  protected boolean  doesTableExists(String table, SQLiteDatabase db) {

    _myLogger.d("CalnenixAndroidDataStore.doesTableExists(table:" + table +  ")" );

    int count = 0;
    boolean doesExist = false;

    /* get DB, Retrieve single event data */
    if(db == null) db = getReadableDatabase();

    Cursor c = null;
    try {
        // The table name is passed as a bound argument, so any string can be checked without
        // escaping.
        c= db.query("sqlite_master", new String[] { "name" }, "type='table' AND " +
      		"name=?", 
      		new String[] { table }, null, null, null);

        /* None found */
        if( c!=null ) count = c.getCount();
        // Any query failure reports the table as missing.
        if(count > 0) doesExist = true;
        
    } catch (Exception ex) {
      /* Log error */
      _myLogger.d("Exception getting table count for table " + table, ex);
    } finally {
      if(c!=null)c.close();
    }

    return doesExist;
    
  }
  
  /** 
   * Retrieves event data and removes the retrieved records from the event table.
   * @param max Max amount of records to retrieve
   * @return List containing the event data in order
   */
  protected List<CalnenixDataPacket> retrieveEventData(int max) {
  
    if (CalnenixDataCollector.isDebugOn())
        CalnenixDataCollector.getLog().d("CalnenixAndroidDataStore.retrieveEventData(next:" + max + ")");

    List<CalnenixDataPacket> results = new Vector<CalnenixDataPacket>();

    /* Do query */
    SQLiteDatabase db = getReadableDatabase();

    // Rows come back oldest first, capped at max, so the queue is drained in FIFO order by
    // event_utc.
    Cursor c = db.query( true, "tbl_calnenix_events", MAIN_QUEUE_TABLE_FROM,null, null, null, null, "event_utc ASC ", String.valueOf(max) );
  
    try {
        /* Query results */
        if(c!=null)  {             
          while(c.moveToNext()){
           long id = c.getLong( 0 );
           long utc = c.getLong( 1 );
           String jsonObj = c.getString(2);
           int retryCount = c.getInt(3);
           results.add( new CalnenixDataPacket(id, utc, jsonObj, retryCount));
          }
    
          // Rows are deleted only after all of them have been read into memory. If a delete fails,
          // that row stays in the table and will be returned again on the next retrieve.
          for(CalnenixDataPacket events : results ){
            deleteEventData(events.getID(), "tbl_calnenix_events");
          }
        }
    } catch (Exception ex) {
        /* Log error - Return results anyway */
        _myLogger.e("Exception occurred retrieving event data.", ex);
    }
    finally
    {
      if(c!=null)c.close();
    }

    return results;
  }
  
  /**
   * Records a state variable to the state variables table.  If a name conflict occures, 
   * the state will be overwritten
   * @param stateName String containing the name of the state
   * @param stateValue String value of the state, convert complex structurs into json before
   * sending them in here.
   */
  protected void insertOrUpdateStateVariable(String stateName, String stateValue) {

    try {
      // The insert and update calls run on the handle returned here, even though it comes from
      // getReadableDatabase.
      SQLiteDatabase db = getReadableDatabase();

      //look for an existing value
      long value = getStateVariableId(stateName);

      // Create row's content
      ContentValues values = new ContentValues();
      values.put("state_var_name", stateName);
      values.put("state_var_value", stateValue);
      // When the state is new, the lookup returns -1 and the row is inserted. Otherwise the row is
      // updated by name, so no duplicate name is created.
      if (value == -1) {
      //need to insert this state
      db.insert( "tbl_calnenix_state_vars", null, values);
      }
      else {
      //just update this existing state
      db.update( "tbl_calnenix_state_vars", values, "state_var_name= ? ", new String[] { stateName });
      }
    } 
    catch (Exception ex) {
      /* Log error - Exception */
      _myLogger.e("Exception occurred while inserting/updating state variable :" + stateName,
              ex);
    }
    

  }
  
  /**
   * Retrieves the current value of the state variable
   * @param varName name of the state variable
   * @return the string representation of the state variable.
   */
  protected String getStateVariableValue(String varName) {
  
      String value = null;
      SQLiteDatabase db = getReadableDatabase();
      Cursor c= null;
      try {
          c = db.query( "tbl_calnenix_state_vars", STATE_VAR_TABLE_FROM, "state_var_name=? ", new String[] { varName }, null, null, null );
           if(c!=null)  {             
              // If several rows share the name, the value of the last row read is returned. A
              // missing name, or a failed query, returns null.
              while(c.moveToNext()){
                  long id = c.getLong(0);
                  value = c.getString(2);
              }
          }      
      } catch (Exception ex) {
          _myLogger.d("Exception getting value for state variable :" + varName, ex);
      } finally {
        if(c!=null)c.close();
      }
  
      return value;
    }
  
  /**
   * Retrieves an id for a state variable.
   * @param varName name of the state variable.
   * @return returns the id or -1 if the state does not exist.
   */
  private long getStateVariableId(String varName) {

    long id = -1;
    Cursor c = null;
    SQLiteDatabase db = getReadableDatabase();
    try {
        c = db.query( "tbl_calnenix_state_vars", STATE_VAR_TABLE_FROM, "state_var_name=? ", new String[] { varName }, null, null, null );
         if(c!=null)  {             
            while(c.moveToNext()){
                // A missing name, or a failed query, leaves the result at -1.
                id = c.getLong(0);
            }
        }      
    } catch (Exception ex) {
        _myLogger.d("Exception occurred getting the id for state variable:" + varName, ex);
    }
    finally {
      if(c!=null) c.close();
    }

    return id;
  }
  
  /**
   * Deletes a state variable from the database.
   * @param stateName name of the state variable
   */
  protected void deleteStateVariable(String stateName) {
    SQLiteDatabase db = getWritableDatabase();
    
    //delete the record for the stateVariable
    try {
        db.delete( "tbl_calnenix_state_vars",
          "state_var_name = ? ", new String[] { stateName });
    }
    catch (Exception ex) {
        _myLogger.e("Exception occurred while deleting state variable :" + stateName, ex);
    }
  }
  
  /**
   * Deletes the event data from the specified table
   * @param eventId id of the event data record
   * @param table name of the table to remove the record from.
   * @return returns false if the delete failed.
   */
  protected boolean deleteEventData(long eventId, String table) {
    
    if (CalnenixDataCollector.isDebugOn())
            _myLogger.d(
                "CalnenixAndroidDataStore.deleteEventData(id:" + eventId + ",table:" +
                    table + ")");

    boolean result = true;
    SQLiteDatabase db = getWritableDatabase();
    try {
        // The id is a long concatenated into the where clause, so it cannot carry quoted text.
        db.delete( table, "_id=" + eventId, null);
    } catch (Exception ex) {
        _myLogger.d("Exception deleting Event data.", ex);
        result = false;
    }  
    return result;
  }
    
  /**
   * Inserts an event record into the specified table.
   * @param eventData the string data contents of the event.
   * @param table name of the table.
   * @return returns false if the event data can not be successfullly inserted into the table
   */
  protected boolean insertEventData(String eventData, String table) {
    // insert the event data into the base event table.
    return insertEventData(eventData, 0, table, null, null);
  }

  /**  
   * Inserts event data into the specified table with the given utc and response code.
   * @param eventData string containing the event
   * @param table name of the table to insert to
   * @param utc utc of the event, null to use the current time
   * @param retryCount response code to record, null for 0
   * @return returns false if the event data can not be successfullly inserted into the table
   */
  protected boolean insertEventData(String eventData, String table, Long utc,
    Integer retryCount) {
  
    return insertEventData(eventData, 0, table, utc, retryCount);
  }
  
  /**
   * Inserts the event data into the specified table
   * @param eventData string containing the event
   * @param retry count of retries
   * @param table name of the table to insert to
   * @param utc utc of the event, null or 0 to use the current time
   * @param responseCode response code to record, null for 0
   * @return returns false if the event data can not be successfullly inserted into the table
   */
  protected boolean insertEventData(String eventData, int retry, String table,
                                    Long utc,
                                    Integer responseCode) {
  
    if (CalnenixDataCollector.isDebugOn())
        _myLogger.d("CalnenixAndroidDataStore.insertEventData(data:" + eventData + ",retryCount:" +
                    retry + ",table:" + table + ")");

    boolean result = true;
    // A null or zero utc means the event is stamped with the current time in milliseconds.
    long insertUTC = (utc != null && utc != 0) ? utc : new Long(System.currentTimeMillis());
    // A null response code is stored as 0.
    int responseCodeToRecord = responseCode == null ? new Integer(0) : responseCode;

    SQLiteDatabase db = getWritableDatabase();
    
    // Create row's content
    ContentValues values = new ContentValues();

    values.put( "event_utc", insertUTC);
    values.put( "querystring_payload", eventData);
    values.put( "retry_count", retry);
    values.put( "response_code", responseCodeToRecord);

    try {
        db.insertOrThrow( table, null, values);
        // notifyAll requires the caller to hold this object's monitor, or it throws
        // IllegalMonitorStateException, which the catch below turns into a false result after the
        // row is already inserted. Callers must therefore insert while synchronized on this store,
        // which also wakes any thread waiting on it for new events.
        notifyAll();
        result = true;
    } catch (Exception ex) {
      CalnenixDataCollector.getLog().d("Exception inserting Event data.",  ex);
      result = false;
    } 

    return result;
  }
    
  /**
   * Trims the event table to a maX size. Events will be trimmed on a 
   * first in, first out basis determined by their UTC offset stored in
   * the UTC field. The Oldest events are trimmed and the newest events
   * are saved.  
   * @param table The name of the table you wish to trim.
   * @param maxSize The size you wish to trim the table to.
   */
  protected void trimEventTable(String table, int maxSize) {
    
    if (CalnenixDataCollector.isDebugOn())
        _myLogger.d("CalnenixAndroidDataStore.trimEventTable " + 
                    "(table:" + table + ",trimSize:" + maxSize + ")");

    long id = 0;
    long UTC = System.currentTimeMillis();//set UTC to current UTC if no record exists
    
    SQLiteDatabase db = getReadableDatabase();
    Cursor c = db.query( true, table, null, null, null,null, null,"event_utc DESC ", String.valueOf(maxSize) );

    try {
        if(c!=null) {             
            // The loop keeps only the last row, which is the oldest of the newest maxSize rows.
            // For example, with maxSize 3 and utc values 50, 40, 30, 20, 10, UTC ends at 30 and
            // the delete below removes rows 20 and 10.
            while(c.moveToNext()){
                id = c.getLong( 0 );
                UTC = c.getLong( 1 );
            }
        }
        
        //delete anything with a utc older than the last of the newest maxSize records
        if(id != 0) {    
          StringBuilder sql = new StringBuilder();
              sql.append("DELETE FROM ").append(table).append(" WHERE ").append("event_utc")
                                                       .append(" < ")
                                                       .append(UTC);
                          
          // The delete runs on a writable handle from the helper, so it does not depend on
          // onCreate or onUpgrade having run in this process.
          getWritableDatabase().execSQL( sql.toString());
        }
    } catch (Exception ex) {
      _myLogger.e("Exception occurred trimming event table:" + table,  ex);
    } finally {
      if(c!=null)c.close();
    }

  }
  
  protected void truncateTable(String table) {    
    if (CalnenixDataCollector.isDebugOn())
        _myLogger.d("CalnenixAndroidDataStore.truncateTable (table:" + table + ")");    

    try {
      //throw the sql to truncate the table
      StringBuilder sql = new StringBuilder();
      // This removes every row but keeps the table itself. A failure is only logged.
      sql.append("DELETE FROM ").append(table);
      getWritableDatabase().execSQL( sql.toString() );
    } catch (Exception ex) {
      _myLogger.e("Exception occurred while truncating table :" + table,  ex);
    }
  } 

  public String dumpTableSizes() {
    StringBuilder sb = new StringBuilder();
    
    long master = getTableCount( "tbl_calnenix_events" );
    
    sb.append("EVENTTABLE:" + master);
    
    return sb.toString();
  }
  
  /**
   * Will show you some of the contents of your EVENT DATA table
   * as a String.
   * 
   * Used for debugging purposes
   */
  public String dumpEventData() {
    
    String result = "";
    SQLiteDatabase db = getReadableDatabase();
    StringBuilder sb = new StringBuilder();
           
    sb.append("EVENT DATA:\n");
    
    
    // At most the 50 oldest rows are shown. The retry count column is not printed.
    Cursor c = db.query( true, "tbl_calnenix_events", MAIN_QUEUE_TABLE_FROM,null, null, null, null, "event_utc ASC ", String.valueOf(50) );
    try{
        /* Query results */
        if(c!=null)  {             
          while(c.moveToNext()){
           long id = c.getLong( 0 );
           long utc = c.getLong( 1 );
           String jsonObj = c.getString(2);
           sb.append(id + ":");
           sb.append(utc + ":");
           sb.append(jsonObj + "\n");
          }
        }
    }catch (Exception ex) {
      _myLogger.d("Exception occurred when Dumping event data",  ex);
    } finally{
      if(c!=null)c.close();
    }
    
    result = sb.toString();
   

    return result;
  }
    
  /**
   * Simple execution of SQL statement
   * 
   * @param sql The statement to execute
   * @return returns false if there is no database handle or the statement failed
   */
  protected boolean executeSQL(String sql) {
        
    if (CalnenixDataCollector.isDebugOn())
      _myLogger.d("CalnenixAndroidDataStore.executeSQL(sql:" + sql + ")" );

    boolean result = true;

    try {
      if( _db != null ) {
        _db.execSQL(sql);
      } else {
        // With no saved handle, the statement is not run and false is returned.
        result = false;
      }
    } catch (Exception ex) {
      /* Log error */
      _myLogger.e("Exception throw executing some sql.", ex);
      result = false;
    }

    return result;
  }
  
  /**
   * Returns the number of records in the given table.
   * @param table name of the table
   * @return the record count, 0 on error
   */
  protected int getTableCount(String table) {

    int count = 0;
    SQLiteDatabase db = getReadableDatabase();
    Cursor c = null;
    try {
        // Every row is loaded into the cursor just to be counted. A missing table, or any error,
        // yields 0.
        c= db.query(table, new String[] { "_id" }, null, null, null, null, null);
        /* None found */

        if( c!=null ) count = c.getCount();
            
    } catch (Exception ex) {
      /* Log error */
      _myLogger.d("Exception getting table count for table " + table, ex);
    } finally
    {
      if(c!=null)c.close();
    }

    return count;
  }
}
