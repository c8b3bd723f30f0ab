package com.albelia.utils.database;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

/**
 * The app's SQLite store: the app strings and the page content, each a name -> value table. One
 * instance per application; it is used from background threads.
 */
public class DatabaseHelper extends SQLiteOpenHelper {

    private static final String DATABASE_NAME = "mc_data.db";
    private static final int DATABASE_VERSION = 1;

    static final String TABLE_APP_STRINGS = "app_strings";
    static final String TABLE_PAGE_CONTENT = "page_content";
    static final String COLUMN_NAME = "name";
    static final String COLUMN_VALUE = "value";

    private static DatabaseHelper sInstance;

    private final Context mContext;
    private final AppStringRepo mAppStringRepo;
    private final PageContentRepo mPageContentRepo;

    public static synchronized DatabaseHelper getInstance(Context context) {
        Context appContext = context.getApplicationContext();
        // A new application (as in a fresh test) gets its own helper.
        if (sInstance == null || sInstance.mContext != appContext) {
            sInstance = new DatabaseHelper(appContext);
        }
        return sInstance;
    }

    private DatabaseHelper(Context context) {
        super(context, DATABASE_NAME, null, DATABASE_VERSION);
        mContext = context;
        mAppStringRepo = new AppStringRepo(this);
        mPageContentRepo = new PageContentRepo(this);
    }

    public AppStringRepo getAppStringRepo() {
        return mAppStringRepo;
    }

    public PageContentRepo getPageContentRepo() {
        return mPageContentRepo;
    }

    @Override
    public void onCreate(SQLiteDatabase db) {
        createTable(db, TABLE_APP_STRINGS);
        createTable(db, TABLE_PAGE_CONTENT);
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        // Only version 1 exists.
    }

    private void createTable(SQLiteDatabase db, String table) {
        db.execSQL("CREATE TABLE " + table + " (" + COLUMN_NAME + " TEXT PRIMARY KEY, "
                + COLUMN_VALUE + " TEXT)");
    }
}
