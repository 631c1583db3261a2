/*
 * Stores a list of apps, each an auto-numbered id with a label and package name, in one SQLite
 * table, and reads it back. Each method opens its own database handle and closes it before
 * returning, so callers never hold a connection. Rows are added with insert, removed by id with
 * deleteItem, looked up by package with isItemExisted, and listed sorted by label with
 * getLockedApp.
 */
package com.talrelor.iphonexgestures.db;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import com.talrelor.iphonexgestures.model.AppItem;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;

public class DataBase extends SQLiteOpenHelper {
	private static final int DATABASE_VERSION = 1;
	private static final String DATABASE_NAME = "IPHONE_DATABASE";
	private static final String TABLE_NAME_OWNER = "TABLE_NAME_OWNER";
	public static final String APP_ID = "id";
	public static final String APP_LABEL = "APP_LABEL";
	public static final String APP_PACKAGE = "APP_PACKAGE";
	
	/**
	 * The id column is assigned by SQLite on insert, so the AppItem passed to insert needs no id
	 * of its own.
	 */
	private static final String CREATE_TABLE_OWNER= "CREATE TABLE " + TABLE_NAME_OWNER + "( "+APP_ID + " INTEGER PRIMARY KEY AUTOINCREMENT NOT NULL" +", "
			+ APP_LABEL + " TEXT, "
			+ APP_PACKAGE + " TEXT" + ")";
	
	public DataBase(Context context) {
		super(context, DATABASE_NAME, null, DATABASE_VERSION);
	}

	@Override
	public void onCreate(SQLiteDatabase db) {
		db.execSQL(CREATE_TABLE_OWNER);
	}

	/**
	 * Runs only when DATABASE_VERSION is raised above the version on disk; it drops the table, so
	 * every stored row is lost.
	 */
	@Override
	public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        // Drop older table if existed
		db.execSQL("DROP TABLE IF EXISTS " + TABLE_NAME_OWNER);

        // Create tables again
        onCreate(db);
	}
	
	/**
	 * Returns true whenever no exception is thrown; the row id that db.insert returns is not
	 * checked.
	 */
	public boolean insert(AppItem entry){
		try {
            SQLiteDatabase db = this.getWritableDatabase();
			
            ContentValues values = new ContentValues();

			values.put(APP_LABEL, entry.getAppLabel());
			values.put(APP_PACKAGE, entry.getPackageName());
			
			db.insert(TABLE_NAME_OWNER, null, values);
            if (db != null) {
                db.close();
            }
            return true;
		} catch (Exception e) {
			return false;
		}
	}
	
	/**
	 * Matches on the id column only, so the entry must carry the id SQLite assigned, such as one
	 * read back by getLockedApp.
	 */
	public void deleteItem(AppItem entry){
        SQLiteDatabase db = this.getWritableDatabase();
        db.delete(TABLE_NAME_OWNER, APP_ID + " = ?", new String[]{String.valueOf(entry.getId())});
        db.close();
	}

    /**
     * Walks every row and compares package names in Java, returning at the first match after
     * closing the cursor and database.
     */
    public boolean isItemExisted(String pkgName) {
        SQLiteDatabase db = this.getReadableDatabase();

        String selectQuery = "select * from " + TABLE_NAME_OWNER;
        Cursor res = db.rawQuery(selectQuery, null);
        AppItem appItem;
        res.moveToFirst();
        while (!res.isAfterLast()) {
            appItem =  new AppItem(res.getInt(res.getColumnIndex(APP_ID)),
                    res.getString(res.getColumnIndex(APP_LABEL)),
                    res.getString(res.getColumnIndex(APP_PACKAGE))
            );
            if (pkgName.equals(appItem.getPackageName())){
                res.close();
                if (db != null) {
                    db.close();
                }
                return true;
            }
            res.moveToNext();
        }

        res.close();
        if (db != null) {
            db.close();
        }
        return false;
    }

    /**
     * Reads every row into an AppItem, closes the cursor and database, then sorts the list in
     * memory by label.
     */
    public ArrayList<AppItem> getLockedApp() {
        ArrayList<AppItem> list = new ArrayList<>();

        SQLiteDatabase db = this.getReadableDatabase();

        String selectQuery = "select * from " + TABLE_NAME_OWNER;
        Cursor res = db.rawQuery(selectQuery, null);
        AppItem appItem;
        res.moveToFirst();
        while (!res.isAfterLast()) {
            appItem = new AppItem(res.getInt(res.getColumnIndex(APP_ID)),
                    res.getString(res.getColumnIndex(APP_LABEL)),
                    res.getString(res.getColumnIndex(APP_PACKAGE))
            );

            list.add(appItem);

            res.moveToNext();
        }

        res.close();
        if (db != null) {
            db.close();
        }

        Collections.sort(list, new AppItemComparator());
        return list;
    }

    /**
     * Orders by String.compareTo on labels, which is case-sensitive: "Zoom" sorts before "apple"
     * because 'Z' has a lower code than 'a'.
     */
    public static class AppItemComparator implements Comparator<AppItem> {
        @Override
        public int compare(AppItem left, AppItem right) {
            return left.getAppLabel().compareTo(right.getAppLabel());
        }
    }
}
