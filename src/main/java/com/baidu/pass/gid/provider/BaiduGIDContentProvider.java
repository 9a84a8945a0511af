/*
 * Exposes one SQLite table of process-name rows to other components through the content-provider
 * interface. onCreate builds the open helper, and query, insert and update each get a database
 * from it and act on the one table whatever Uri is passed. getContentUri builds the authority from
 * the caller's package name, so each host app reaches its own provider. delete changes nothing and
 * reports zero rows.
 */
package com.baidu.pass.gid.provider;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.database.sqlite.SQLiteQueryBuilder;
import android.net.Uri;
import android.provider.BaseColumns;
import android.util.Log;

public class BaiduGIDContentProvider extends ContentProvider {

    public static String TAG = BaiduGIDContentProvider.class.getSimpleName();
    @Override
    public boolean onCreate() {
        dbHelper = new DatabaseHelper(getContext());
        return dbHelper != null;
    }

    @Override
    public Cursor query(Uri uri, String[] projection, String selection,
                        String[] selectionArgs, String sortOrder) {
        Log.e(TAG,"query");
        final SQLiteQueryBuilder qb = new SQLiteQueryBuilder();
        // The helper opens the database on first use, so DatabaseHelper.onCreate creates the table
        // here rather than when the provider starts.
        final SQLiteDatabase db = dbHelper.getReadableDatabase();
        qb.setTables(BaiduGIDContentProvider.TABLE_NAME);
        // Strict mode makes the builder check the caller's projection and selection before it runs
        // the query.
        qb.setStrict(true);
        // selectionArgs are bound to the placeholders of the selection
        return qb.query(db, projection, selection, selectionArgs, null, null, sortOrder);
    }

    @Override
    public String getType(Uri uri) {
        return null;
    }

    @Override
    public Uri insert(Uri uri, ContentValues values) {
        Log.e(TAG,"insert");
        // The database field is shared with update, and each call assigns it again from the
        // helper.
        database = dbHelper.getWritableDatabase();
        database.insert(BaiduGIDContentProvider.TABLE_NAME, "", values);
        return null;
    }

    @Override
    public int delete(Uri uri, String selection, String[] selectionArgs) {
        return 0;
    }

    @Override
    public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
        database = dbHelper.getWritableDatabase();
        return database.update(BaiduGIDContentProvider.TABLE_NAME, values,selection, selectionArgs);
    }

    public static Uri getContentUri(Context context){
        return Uri.parse("content://"+context.getPackageName()+".BaiduGidContentProvider");
    }

    private static final String DATABASE_NAME = "BaiduGid.db";
    private static final int DATABASE_VERSION = 1;
    private static final String TABLE_NAME = "BaiduGid";
    private DatabaseHelper dbHelper;
    private SQLiteDatabase database;

    private static class DatabaseHelper extends SQLiteOpenHelper {
        DatabaseHelper(Context context) {
            super(context, DATABASE_NAME, null, DATABASE_VERSION);
        }

        public void onCreate(SQLiteDatabase db) {
            // The table has the auto-increment _id column from BaseColumns plus one text column
            // named by ProcessColumns.
            db.execSQL("Create table " + TABLE_NAME + "( _id INTEGER PRIMARY KEY AUTOINCREMENT,"
                     + " " + ProcessColumns.PROCESS_NAME_COLUMN + " TEXT);");
        }

        public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
            // Any version change drops the table and its rows before creating it again, so stored
            // process names are lost on upgrade.
            db.execSQL("DROP TABLE IF EXISTS " + TABLE_NAME);
            onCreate(db);
        }
    }


    public static final class ProcessColumns implements BaseColumns {
        public final static String PROCESS_NAME_COLUMN = "PROCESS_NAME";
    }
}
