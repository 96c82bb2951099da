/*
 * Stores connection profiles in the SQLite table profiles, with name, address, password, isdefault
 * and mac columns. open must be called before any other method, because every query uses the db
 * field it sets. The default profile is the row whose isdefault is 'YES'. insertProfile and
 * deleteProfile check for a default afterwards, and if none exists fixDefault marks the first row
 * returned by getProfiles. A version change drops the table, so stored profiles are lost.
 */
package com.galbevex.gremotepro2;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.util.Log;

public class ProfileProvider {
  
  public static final String KEY_ROWID = "_id";
  public static final String KEY_NAME = "name";
  public static final String KEY_ADDRESS = "address";
  public static final String KEY_PASSWORD = "password";
  public static final String KEY_ISDEFAULT = "isdefault";
  public static final String KEY_MAC = "mac";

  private static final String TAG = "GRemote";

  private static final String DATABASE_NAME = "gremotepro";
  private static final String DATABASE_TABLE = "profiles";
  /**
   * Changing this number triggers onUpgrade, which deletes all stored profiles.
   */
  private static final int DATABASE_VERSION = 2;

  /**
   * All columns except _id are text; isdefault is compared with the literal 'YES' in getDefault.
   */
  private static final String DATABASE_CREATE =
      "create table " + DATABASE_TABLE + " (" + KEY_ROWID + " integer primary key autoincrement, "
      + KEY_NAME + " text, " + KEY_ADDRESS
      + " text, " + KEY_PASSWORD + " text, " + KEY_ISDEFAULT + " text, "
      + KEY_MAC + " text);";

  private final Context context; 
  
  private DatabaseHelper DBHelper;
  private SQLiteDatabase db;

  public ProfileProvider(Context ctx){
    
      this.context = ctx;
      DBHelper = new DatabaseHelper(context);
      
  }

  private static class DatabaseHelper extends SQLiteOpenHelper{

      DatabaseHelper(Context context){
        
          super(context, DATABASE_NAME, null, DATABASE_VERSION);
          
      }

      @Override
      public void onCreate(SQLiteDatabase db){
        
          db.execSQL(DATABASE_CREATE);
          
      }

	    @Override
	    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion){
	      
	      // Drop and recreate the table; existing profiles are lost
	      db.execSQL("DROP TABLE IF EXISTS " + DATABASE_TABLE);
	      // The table is created again with the current schema, empty.
	      onCreate(db);
	      Log.w(TAG, "Upgrading database from version " + oldVersion + " to " +
	          newVersion);
	    }
  }    

  /**
   * Must be called before any other method, since they all use db. It returns this so a call can
   * be chained after the constructor.
   */
  public ProfileProvider open() throws SQLException{
  	
      db = DBHelper.getWritableDatabase();
      return this;
      
  }

  /**
   * Closes the helper's database; the db field then refers to a closed database until open is
   * called again.
   */
  public void close(){
  	
      DBHelper.close();
      
  }

  public long insertProfile(String name, String address, String password, String isdefault, String mac){
  	
      ContentValues initialValues = new ContentValues();
      initialValues.put(KEY_NAME, name);
      initialValues.put(KEY_PASSWORD, password);
      initialValues.put(KEY_ADDRESS, address);
      initialValues.put(KEY_ISDEFAULT, isdefault);
      initialValues.put(KEY_MAC, mac);
      
      // SQLiteDatabase.insert returns the new row id, or -1 on error.
      long res = db.insert(DATABASE_TABLE, null, initialValues);
      
      // If no row is default after the insert, the first row is promoted. For example, a first
      // profile inserted with isdefault "NO" becomes the default.
      Cursor d = getDefault();
      if (d.getCount()==0) fixDefault();
      d.close();
      
      return res;
      
  }

  public boolean deleteProfile(long rowId){
  	
      // Returns true when at least one row was removed. Deleting the default row leads to the
      // first remaining row being promoted below.
      boolean res = db.delete(DATABASE_TABLE, KEY_ROWID + "=" + rowId, null) > 0;
      
      Cursor d = getDefault();
      if (d.getCount()==0) fixDefault();
      d.close();
      
      return res;
      
  }

  public Cursor getProfiles(){
  	
      // Returns every row with no ordering clause, in the same column order that fixDefault reads
      // by index.
      return db.query(DATABASE_TABLE, new String[] {KEY_ROWID, KEY_NAME,
              KEY_ADDRESS, KEY_PASSWORD, KEY_ISDEFAULT, KEY_MAC}, null, null, null, null, null, null);
      
  }

  public Cursor getProfile(long rowId) throws SQLException{
  	
      Cursor mCursor =
              db.query(true, DATABASE_TABLE, new String[] {KEY_ROWID,
                      KEY_NAME, KEY_ADDRESS, KEY_PASSWORD, KEY_ISDEFAULT, KEY_MAC}, KEY_ROWID + "=" + rowId, null,
                      null, null, null, null);
      // The cursor is moved to its first row; when no row matches it is empty, so callers should
      // check getCount.
      if (mCursor != null) mCursor.moveToFirst();
      return mCursor;
      
  }

  public Cursor getDefault() throws SQLException{
  	
      // The match on 'YES' uses SQLite's default case-sensitive comparison and can return more
      // than one row.
      Cursor mCursor = db.query(true, DATABASE_TABLE, new String[] {KEY_ROWID,
              KEY_NAME, KEY_ADDRESS, KEY_PASSWORD, KEY_ISDEFAULT, KEY_MAC}, KEY_ISDEFAULT+"='YES'", null,
              null, null, null, null);
      if (mCursor != null) mCursor.moveToFirst();
      return mCursor;
      
  }
  
  // Makes the first profile the default one
  public void fixDefault(){

    // Does nothing on an empty table. Otherwise it rewrites the first row with its own values and
    // isdefault set to "YES".
    Cursor c = getProfiles();
    c.moveToFirst();
    if (c.getCount()!=0) updateProfile(c.getLong(0), c.getString(1), c.getString(2), c.getString(3), "YES", c.getString(5));
    c.close();
      
  }

  /**
   * Changes only the password column of the matching row.
   */
  public boolean updatePassword(long rowId, String password){
  	
      ContentValues args = new ContentValues();
      args.put(KEY_PASSWORD, password);
      return db.update(DATABASE_TABLE, args, KEY_ROWID + "=" + rowId, null) > 0;
      
  }
  
  /**
   * Replaces every column of one row. Other rows' isdefault values are left as they are, so
   * setting "YES" here can leave more than one default.
   */
  public boolean updateProfile(long rowId, String name, String address, String password, String isdefault, String mac){
  	
      ContentValues args = new ContentValues();
      args.put(KEY_NAME, name);
      args.put(KEY_PASSWORD, password);
      args.put(KEY_ADDRESS, address);
      args.put(KEY_ISDEFAULT, isdefault);
      args.put(KEY_MAC, mac);
      return db.update(DATABASE_TABLE, args, KEY_ROWID + "=" + rowId, null) > 0;
      
  }
}
