package com.calsalin.stufflocator.database;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

/**
 * Helper class of database
 */
public class DataStoreHelper extends SQLiteOpenHelper {
    /**
     * Raising this version calls onUpgrade, which changes nothing, so existing tables keep their
     * old layout.
     */
    private static final int SCHEMA_VERSION = 1;
    public static final String DATABASE_NAME = "stuffLocator.db";
    
    /**
     * The column names are also written literally in the CREATE TABLE statements in onCreate. Both
     * places must change together.
     */
    public static final String TABLE_LOCATOR = "locator";
    /**
     * The primary keys are named _id, which Android cursor adapters expect.
     */
    public static final String LOCATOR_ID = "_id";
    public static final String LOCATOR_NAME = "name";
    public static final String LOCATOR_DESCRIPTION = "description";
    public static final String LOCATOR_IDCATEGORY = "idcategory";
    public static final String LOCATOR_URI = "uri";
    public static final String LOCATOR_TIME = "update_time";
    
    public static final String TABLE_PINS = "pins";
    public static final String PINS_ID = "_id";
    public static final String PINS_TYPE = "type";
    public static final String PINS_COLOR = "color";
    public static final String PINS_X = "coord_x";
    public static final String PINS_Y = "coord_y";
    public static final String PINS_SCALE = "scale";
    /**
     * Holds the owning locator's _id. There is no foreign key, so pins must be deleted explicitly
     * along with their locator.
     */
    public static final String PINS_LOCATOR = "idlocator";
    
    public static final String TABLE_CATEGORY = "category";
    public static final String CATEGORY_ID = "_id";
    public static final String CATEGORY_NAME = "name";
    
    private Context iContext;
    
	/**
	 * Constructor
	 * @param context context
	 */
	public DataStoreHelper(Context context) {
		super(context, DATABASE_NAME, null, SCHEMA_VERSION);
		iContext = context;
	}

	/**
	 * Runs only when the database file does not exist yet.
	 */
	@Override
	public void onCreate(SQLiteDatabase db) {
		// Create table for locator data
		db.execSQL("CREATE TABLE " + TABLE_LOCATOR + " (_id INTEGER PRIMARY KEY AUTOINCREMENT, idcategory INTEGER, name TEXT, uri TEXT, description TEXT, update_time INTEGER);");
		// Create table for pins data for locator
		db.execSQL("CREATE TABLE " + TABLE_PINS + " (_id INTEGER PRIMARY KEY AUTOINCREMENT, idlocator INTEGER, type INTEGER, color INTEGER, coord_x REAL, coord_y REAL, scale REAL);");
		// Create table for category data for locator
		db.execSQL("CREATE TABLE " + TABLE_CATEGORY + " (_id INTEGER PRIMARY KEY AUTOINCREMENT, name TEXT);");
	}

	@Override
	public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
	}

	/**
	 * Each provider holds its own helper on the same file, and loaders open it from several
	 * threads: one lock for all keeps two first opens from both creating the tables.
	 */
	@Override
	public SQLiteDatabase getWritableDatabase() {
		synchronized (DataStoreHelper.class) {
			return super.getWritableDatabase();
		}
	}

	@Override
	public SQLiteDatabase getReadableDatabase() {
		synchronized (DataStoreHelper.class) {
			return super.getReadableDatabase();
		}
	}
}
