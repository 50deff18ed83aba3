package net.melrarix.android.appadviser;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.util.Log;

import java.io.ByteArrayOutputStream;
import java.util.ArrayList;

/**
 * Database 처리 Adapter
 */
public class DbAdapter {
	/**
	 * Column names of the apps table; they must match DATABASE_CREATE.
	 */
	public static final String KEY_PKGNAME = "pkgName";
	public static final String KEY_VERSION = "version";
	public static final String KEY_APPNAME = "appName";
	public static final String KEY_ICON = "icon";
	public static final String KEY_URLSHORTEN = "urlShorten";
	public static final String KEY_FAVORITE = "favorite";
	public static final String KEY_HIDE = "hide";
	
    private static final String TAG = "DbAdapter";
    private DatabaseHelper _dbHelper;
    private SQLiteDatabase _db;

    /**
     * Database creation sql statement
     */
    private static final String DATABASE_CREATE =
        "CREATE TABLE apps (pkgName text primary key, version integer not null, appName text not null, icon blob not null, urlShorten text, favorite integer, hide integer);";

    private static final String DATABASE_NAME = "appList.db";
    private static final String DATABASE_TABLE = "apps";
    /**
     * Raising this runs onUpgrade, which drops the apps table with every stored favorite and
     * hidden flag.
     */
    private static final int DATABASE_VERSION = 3;

    private final Context _context;

    private class DatabaseHelper extends SQLiteOpenHelper {

        public DatabaseHelper(Context context) {
            super(context, DATABASE_NAME, null, DATABASE_VERSION);
        }

        @Override
        public void onCreate(SQLiteDatabase db) {
            db.execSQL(DATABASE_CREATE);
        }

        @Override
        public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
            Log.w(TAG, "Upgrading db from version" + oldVersion + " to"
                    + newVersion + ", which will destroy all old data");
            // No migration: any version change recreates the table empty.
            db.execSQL("DROP TABLE IF EXISTS apps");
            onCreate(db);
        }
    }

    public DbAdapter(Context ctx) {
    	_context = ctx;
    }

    /**
     * @param writable true to open the database for writing, false for reading only
     * @return this adapter
     * @throws SQLException
     */
    public DbAdapter open(boolean writable) throws SQLException {
        // A new helper on every open; close() closes only the latest, so pair each open with one
        // close.
        _dbHelper = new DatabaseHelper(_context);

        if (writable) {
        	_db = _dbHelper.getWritableDatabase();
        } else {
        	_db = _dbHelper.getReadableDatabase();
        }
        
        return this;
    }

    /**
     * Closing the helper also closes the database from open(); call open() again before further
     * queries.
     */
    public void close() {
    	_dbHelper.close();
    }
    
    public SQLiteDatabase getDB() {
    	return _db;
    }

    /**
     * Insert the given app item into the database
     * 
     * @param item app item to store
     * @return row ID of the new row, or -1 on error
     */
    public long createApp(AppItem item) {
        ContentValues initialValues = new ContentValues();
        initialValues.put(KEY_PKGNAME, item.PackageName);
        initialValues.put(KEY_VERSION, item.VersionCode);
        initialValues.put(KEY_APPNAME, item.Name);

        ByteArrayOutputStream out = new ByteArrayOutputStream(); 
        // Icon must be set, since the icon column is not null. PNG is lossless, so the quality
        // value 100 has no effect.
        item.Icon.getBitmap().compress(Bitmap.CompressFormat.PNG, 100, out);
        initialValues.put(KEY_ICON, out.toByteArray());

        if (item.UrlShorten != null) {
        	initialValues.put(KEY_URLSHORTEN, item.UrlShorten);
        } else {
        	initialValues.putNull(KEY_URLSHORTEN);
        }
        
        initialValues.put(KEY_FAVORITE, item.IsFavorite ? 1 : 0);
        initialValues.put(KEY_HIDE, item.IsHidden ? 1 : 0);

        // pkgName is the primary key, so inserting a package already stored fails and returns -1;
        // use updateApp for those.
        return _db.insert(DATABASE_TABLE, null, initialValues);
    }

    /**
     * Delete the app with the given package name
     * 
     * @param pkgName
     * @return true if deleted, false otherwise
     */
    public boolean deleteApp(String pkgName) {
        // False when no row has this package name.
        return _db.delete(DATABASE_TABLE, KEY_PKGNAME + "=?", new String[] {String.valueOf(pkgName)}) > 0;
    }
    
    /**
     * Return a list of all APP items in the Database
     * 
     * @return all stored app items (pkgName, version, appName, icon, urlShorten, favorite, hide)
     */
    public ArrayList<AppItem> getAllApps() {
    	ArrayList<AppItem> list = new ArrayList<AppItem>();

    	Cursor cursor = _db.query(DATABASE_TABLE,
                new String[] {KEY_PKGNAME, KEY_VERSION, KEY_APPNAME, KEY_ICON, KEY_URLSHORTEN, KEY_FAVORITE, KEY_HIDE},
                null, null, null, null, null);
    	
    	// moveToFirst is false on an empty table, which gives an empty list.
    	if (cursor.moveToFirst()) {
    		do {
    			AppItem item = makeItem(cursor);
    			list.add(item);
    		} while (cursor.moveToNext());
    	}
    	
    	if (cursor != null && !cursor.isClosed()) {
    		cursor.close();
    	}

        return list;
    }
    
    /**
     * Return the app item that matches the given package name
     * 
     * @param pkgName package name of the app to retrieve
     * @return matching app item, or null if not found
     * @throws SQLException
     */
    public AppItem getApp(String pkgName) throws SQLException {

    	AppItem item = null;
        Cursor cursor = _db.query(true, DATABASE_TABLE, new String[] {KEY_PKGNAME,
                        KEY_VERSION, KEY_APPNAME, KEY_ICON, KEY_URLSHORTEN, KEY_FAVORITE, KEY_HIDE},
                        KEY_PKGNAME + "=?", new String[] {String.valueOf(pkgName)},
                        null, null, null, null);
        // At most one row, since pkgName is the primary key; null stays the result when none
        // matches.
        if (cursor.moveToFirst()) {
    		item = makeItem(cursor);
        }
        
        if (cursor != null && !cursor.isClosed()) {
    		cursor.close();
    	}
        
        return item;
    }
    
    /**
     * Cursor 객체에서 AppItem 생성
     */
    private AppItem makeItem(Cursor cursor) {
    	AppItem item = new AppItem();

		// Columns are looked up by name, so the projection order in the queries does not matter.
		item.PackageName = cursor.getString(cursor.getColumnIndex(KEY_PKGNAME));
		item.VersionCode = cursor.getInt(cursor.getColumnIndex(KEY_VERSION));
		item.Name = cursor.getString(cursor.getColumnIndex(KEY_APPNAME));
		byte[] blob = cursor.getBlob(cursor.getColumnIndex(KEY_ICON));
		// Icon stays null when the row holds no icon data.
		if (blob != null) {
			Bitmap bitmap = BitmapFactory.decodeByteArray(blob, 0, blob.length);
			item.Icon =  new BitmapDrawable(bitmap);
		}
		item.UrlShorten = cursor.getString(cursor.getColumnIndex(KEY_URLSHORTEN));
		int fav = cursor.getInt(cursor.getColumnIndex(KEY_FAVORITE));
		// Any value above 0 means true.
		item.IsFavorite = fav > 0;
		int hide = cursor.getInt(cursor.getColumnIndex(KEY_HIDE));
		item.IsHidden = hide > 0;
		// Every item built here came from the table, so it is marked as stored.
		item.IsExistInDB = true;
		
		return item;
    }
    
    /**
     * 해당 패키지가 DB에 존재 하는지 체크
     */
    public boolean exists(String pkgName) {
    	Cursor cursor = _db.query(true, DATABASE_TABLE, new String[] {KEY_PKGNAME,
    					KEY_VERSION}, KEY_PKGNAME + "=?", new String[] {String.valueOf(pkgName)},
    					null, null, null, null);

    	boolean found = cursor != null && cursor.moveToFirst();
    	if (cursor != null) {
    		cursor.close();
    	}
    	return found;
    }
    
    public AppItem getItem(String pkgName) throws SQLException {
    	return getApp(pkgName);
    }

    /**
     * Update the stored row of the given app item, matched by its package name
     * 
     * @param item app item with the new values
     * @return true if the row was successfully updated, false otherwise
     */
    public boolean updateApp(AppItem item) {
        // Writes every column but pkgName, which only selects the row; UrlShorten may be null.
        ContentValues args = new ContentValues();
        args.put(KEY_VERSION, item.VersionCode);
        args.put(KEY_APPNAME, item.Name);
        
        ByteArrayOutputStream out = new ByteArrayOutputStream(); 
        item.Icon.getBitmap().compress(Bitmap.CompressFormat.PNG, 100, out);

        args.put(KEY_ICON, out.toByteArray());
        args.put(KEY_URLSHORTEN, item.UrlShorten);
        args.put(KEY_FAVORITE, item.IsFavorite ? 1 : 0);
        args.put(KEY_HIDE, item.IsHidden ? 1 : 0);

        // False when no row has this package name.
        return _db.update(DATABASE_TABLE, args, KEY_PKGNAME + "=?", new String[] {String.valueOf(item.PackageName)}) > 0;
    }
}
