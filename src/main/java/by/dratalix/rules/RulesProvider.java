package by.dratalix.rules;

import android.content.ContentProvider;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.content.UriMatcher;
import android.database.Cursor;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.database.sqlite.SQLiteQueryBuilder;
import android.net.Uri;
import android.provider.BaseColumns;
import android.text.TextUtils;
import android.util.Log;

import R.ContextHelper;

import java.util.HashMap;

/**
 * Serves the bookmarks table from rules.db and, for queries only, the items tables from items.db.
 * Delete, insert and update accept bookmark URIs only.
 */
public class RulesProvider extends ContentProvider {

	// an instance of SQLite helper class to access the underlying SQLite storage
	private RulesDbHelper			bookmarksHelper;
	/**
	 * Items live in their own database file with their own version, independent of
	 * bookmarksHelper.
	 */
	private ItemsDbHelper			itemsHelper;
	
    // URI identifiers
	private static final int      BOOKMARKS = 0;
	private static final int      BOOKMARK_ID = 1;
	private static final int      ITEMS = 2;
	private static final int      ITEM_ID = 3;
    
    // authority URI
    private static final String   authority = "by.dratalix.rules.RulesProvider";
    
    // content URIs
    private static final String   contentPrefix = "content://"+authority+"/";
    /**
     * Root URI of this provider; the per-table URIs append "bookmarks" or "items" to the same
     * prefix.
     */
    public static final Uri       contentUri = Uri.parse(contentPrefix);

    // an instance of object performing the URI match logic 
    private static final UriMatcher   uriMatcher = new UriMatcher(UriMatcher.NO_MATCH);
	
    // static initialization 
	static {

		uriMatcher.addURI(authority, "bookmarks", BOOKMARKS);
		// "#" matches digits only, so path segment 1 of a URI matched as an ID is always a number.
		uriMatcher.addURI(authority, "bookmarks/#", BOOKMARK_ID);
		uriMatcher.addURI(authority, "items", ITEMS);
		uriMatcher.addURI(authority, "items/#", ITEM_ID);		
    	
	}

	// Columns
	public static abstract class BookmarksColumns implements BaseColumns {

		/**
		 * insert returns this URI with the new row id appended, e.g. .../bookmarks/12.
		 */
		public static final Uri contentUri = Uri.parse(RulesProvider.contentPrefix+"bookmarks");

	    /**
	     * Names must stay in step with bookmarksProjectionMap and the bookmarks table; a new
	     * column needs all three.
	     */
	    public static final String[] projection = new String[] {
	        _ID,
	        "ndate",
	        "url",
	        "title",
	        "item",
	        "comment",
	        "sort"
	    };
	}
	
	/**
	 * Columns served by query for the items tables; no write method handles items URIs.
	 */
	public static abstract class ItemsColumns implements BaseColumns {

		public static final Uri contentUri = Uri.parse(RulesProvider.contentPrefix+"items");

	    public static final String[] projection = new String[] {
	        _ID,
	        "parent",
	        "sort",
	        "name",
	        "tabs",
	        "title",
	        "images",
	        "text"
	    };
	}
    
    // define a projection map for the bookmarks table
    private static final HashMap<String, String>  bookmarksProjectionMap;
    static {
    	
        // Identity map: query rejects any requested column not listed here, and a null projection
        // selects every listed column.
        bookmarksProjectionMap = new HashMap<String, String>();
        bookmarksProjectionMap.put(BookmarksColumns._ID, BookmarksColumns._ID);
        bookmarksProjectionMap.put("ndate", "ndate");
        bookmarksProjectionMap.put("url", "url");
        bookmarksProjectionMap.put("title", "title");
        bookmarksProjectionMap.put("item", "item");
        bookmarksProjectionMap.put("comment", "comment");
        bookmarksProjectionMap.put("sort", "sort");

    }

    // define a projection map for the items table
    private static final HashMap<String, String>  itemsProjectionMap;
    static {
    	
        // Same rule as the bookmarks map, applied to whichever items table a query reads.
        itemsProjectionMap = new HashMap<String, String>();
        itemsProjectionMap.put(ItemsColumns._ID, ItemsColumns._ID);
        itemsProjectionMap.put("parent", "parent");
        itemsProjectionMap.put("sort", "sort");
        itemsProjectionMap.put("name", "name");
        itemsProjectionMap.put("tabs", "tabs");
        itemsProjectionMap.put("title", "title");
        itemsProjectionMap.put("images", "images");
        itemsProjectionMap.put("text", "text");

    }

	/*
     * (non-Javadoc)
     * @see android.content.ContentProvider#delete(android.net.Uri, java.lang.String, java.lang.String[])
     * 
     * Deletes given URI accepting given criteria 
     * 
     * URI identifies
     *  
     * <authority>/<type_of_data_set>[/<data_set_id>]
     * 
     * where order of parts (including optional ones)
     * forms a path in search of the data to be deleted
     * 
     * Database URI 
     * 
     * <scheme>://<authority>[/<type_of_data>]
     * 
     * URI referencing data set
     * 
     * <scheme>://<authority>/<type_of_data>/<data_set_id>
     * 
     */
	public int delete(Uri uri, String where, String[] whereArgs) {
		// Only bookmarks rows are removed; items URIs fall to the default branch and throw. A null
		// or empty where deletes every row in the collection case. Observers are notified even
		// when nothing was deleted.
		SQLiteDatabase db;
		String whereClause;
		int	deleteCount;
		
		// get database instance
		db = bookmarksHelper.getWritableDatabase();

		// match given URI
		switch (uriMatcher.match(uri)) {
		
		// consume data set information
		case BOOKMARKS:
			
			// apply given selection arguments and return
			deleteCount = db.delete("bookmarks", where, whereArgs);
			break;
			
		// For "bookmarks/5" with where "a=1 OR b=2" the clause becomes "_id=5 AND (a=1 OR b=2)".
		// The parentheses keep the caller's OR from reaching rows other than 5.
		case BOOKMARK_ID:
			
			//
			// There are two delete policies
			// * specific data set identifier delete only 
			// 		particular data set it given by its identifier
			// * specific data set identifier and selection delete only 
			// 		those particular data sets it given by its 
			//		identifier *and* which meet the selection criteria
			// 
						
			// data set identified specified for deleting
			// get it id part of the uri path
			
			// prepare delete where clause using given
			// data set identifier
			whereClause = "_id=" + uri.getPathSegments().get(1);
			
			// in case there's any selection incorporate it
			// into delete where clause
			if (!TextUtils.isEmpty(where)) 
				whereClause += " AND (" + where + ")";
			
			// apply given selection and context suppliment
			// arguments and return
			deleteCount = db.delete("bookmarks", whereClause, whereArgs);
			break;

		default:
			
			// data set identifier not specified at this point
			throw new IllegalArgumentException("Unknown URI " + uri);

		}

		// deleted records count returned

		// have context
		if (getContext() != null) {
			// support data changed actions; 
			// content resolver is the broker between this content provider 
			// and the content consumer
	        getContext().getContentResolver().notifyChange(uri, null);
		}

        // return delete count
		return deleteCount;
	}

    /*
     * (non-Javadoc)
     * @see android.content.ContentProvider#getType(android.net.Uri)
     */
	public String getType(Uri uri) {
		
		// Collection and single-row URIs share one type string per table.
		String result;
		// match URI
		switch (uriMatcher.match(uri)) {
		
		// consume data set information
		case BOOKMARKS:
		case BOOKMARK_ID:
			
			result = "by.dratalix.rules/bookmark";
			break;
			
		case ITEMS:
		case ITEM_ID:
			
			result = "by.dratalix.rules/item";
			break;
			
		default:
			
			// data set identifier not specified at this point
			throw new IllegalArgumentException("Unknown URI " + uri);

		}

		return result;
	}

	/*
     * (non-Javadoc)
     * @see android.content.ContentProvider#insert(android.net.Uri, android.content.ContentValues)
     */
	public Uri insert(Uri uri, ContentValues initialValues) {
		// Only the bookmarks collection URI accepts inserts; an ID URI or an items URI throws.
		// Values are copied first, so the defaults added below never alter the caller's object. A
		// row id not above 0 from db.insert ends in SQLException.
		SQLiteDatabase db;
        ContentValues m_values;
	    long rowId;

		// match given URI
		switch (uriMatcher.match(uri)) {
		
		// consume data set information
		case BOOKMARKS:

			// have initial values?
			if (initialValues != null)	
				// populate values with the content of the initial values
				m_values = new ContentValues(initialValues);
	        else 
	        	// no initial values given
	        	// just create empty values
	        	m_values = new ContentValues();
	        
            // Seconds, not milliseconds: 1700000000123 ms becomes 1700000000. It is used only when
            // the caller gives no ndate.
            Long now = Long.valueOf(System.currentTimeMillis()/1000);

	        // make sure values with system-owned data
	        // are present

	        // have no ndate column value
	        if (m_values.containsKey("ndate") == false) {
	        	
	        	// supply col value containing the current time
	            m_values.put("ndate", now);
	        }

	        // have no url column value
	        if (m_values.containsKey("url") == false) {
	        	
	            // url, title, item and sort are required; a missing key throws before the database
	            // is opened. The check is on key presence, so a key mapped to null passes.
	            throw new SQLException("Failed to insert row into " + uri);
	        }

	        // have no title column value
	        if (m_values.containsKey("title") == false) {
	        	
	            throw new SQLException("Failed to insert row into " + uri);
	        }

	        // have no item index column value
	        if (m_values.containsKey("item") == false) {
	        	
	            throw new SQLException("Failed to insert row into " + uri);

	        }

	        // have no sort column value
	        if (m_values.containsKey("sort") == false) {
	        	
	            throw new SQLException("Failed to insert row into " + uri);

	        }

	        // have no comment column value
	        if (m_values.containsKey("comment") == false) {
	        	
	        	// place empty string there
	            m_values.put("comment", "");
	        }

	        // get writeable database map
			db = bookmarksHelper.getWritableDatabase();

			// insert row into bookmarks table
	        rowId = db.insert("bookmarks", null, m_values);
	        
	        // in case succeeded, we'll have row id returned
	        if (rowId > 0) {
	        
	        	// make new data set URI of the format
	        	// <scheme>://<authority>/<type_of_data>/<data_set_id>
	            Uri dataUri = ContentUris.withAppendedId(BookmarksColumns.contentUri, rowId);

	    		// have context
	    		if (getContext() != null) {
	    			// support data changed actions; 
	    			// content resolver is the broker between this content provider 
	    			// and the content consumer
	    	        getContext().getContentResolver().notifyChange(dataUri, null);
	    		}
	    		
	    		// data set uri returned
				return dataUri;
	        }
        
	        // failed to insert row into bookmarks at this point
	        throw new SQLException("Failed to insert row into " + uri);

		default:
	            throw new IllegalArgumentException("Unknown URI " + uri);
		}

	}

    /*
     * (non-Javadoc)
     * @see android.content.ContentProvider#onCreate()
     * 
     * initialize DB-related stuff
     */ 
	public boolean onCreate() {
		
		// initialize SQLite helpers
		bookmarksHelper = new RulesDbHelper(getContext());
		// Helpers open their files only when a database is first requested.
		itemsHelper = new ItemsDbHelper(getContext());
        return true;
	}

    /*
     * (non-Javadoc)
     * @see android.content.ContentProvider#query(android.net.Uri, java.lang.String[], java.lang.String, java.lang.String[], java.lang.String)
     */
	public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
		// The first switch picks the table, projection map and id filter. The second picks the
		// database and default order for the same match.
		Cursor resultCursor;
		SQLiteQueryBuilder builder;
		SQLiteDatabase db;

		builder = new SQLiteQueryBuilder();

		// match given URI
		switch (uriMatcher.match(uri)) {
		
		// consume data set information
		case BOOKMARKS:
			
			// build query for the bookmarks table
			// without additional condition set
			// on what data sets to return
			
			// set bookmarks table as object to run query for
			builder.setTables("bookmarks");
			// apply projection map for bookmarks table
			builder.setProjectionMap(bookmarksProjectionMap);

			break;
			
		// For "bookmarks/5" the builder adds "_id=5" to the WHERE, ANDed with any caller
		// selection.
		case BOOKMARK_ID:

			// build query for the bookmarks table
			// with additional condition set
			// on what data sets to return

			// data set identified specified
			// get it id part of the uri path
			
			// set query object table
			builder.setTables("bookmarks");
			// apply projection map for bookmarks table
			builder.setProjectionMap(bookmarksProjectionMap);
			// narrow where clause to match particular data set matching the given
			// identifier 
			builder.appendWhere("_id=" + uri.getPathSegments().get(1));
			break;
			
		case ITEMS:

			// build query for the items table
			// without additional condition set
			// on what data sets to return
			
			// set items table as object to run query for
			String itemsName = "items_" + ContextHelper.getTableSuffix(RulesApplication.getInstance());
			// The table name is resolved on every query, so successive queries can read different
			// items_ tables from items.db.
			builder.setTables(itemsName);
			// apply projection map for items table
			builder.setProjectionMap(itemsProjectionMap);

			break;
			
		case ITEM_ID:

			// build query for the items table
			// with additional condition set
			// on what data sets to return

			// data set identified specified
			// get it id part of the uri path
			
			// set query object table
			String itemName = "items_" + ContextHelper.getTableSuffix(RulesApplication.getInstance());
			builder.setTables(itemName);
			// apply projection map for items table
			builder.setProjectionMap(itemsProjectionMap);
			// narrow where clause to match particular data set matching the given
			// identifier 
			builder.appendWhere("_id=" + uri.getPathSegments().get(1));
			break;
			
		default:

			// data set identifier not specified at this point
			throw new IllegalArgumentException("Unknown URI " + uri);

		}

		// what records set are we trying to query
		String defaultSortOrder = "";
		// Unknown URIs already threw in the first switch, so the default branch here is not
		// reached.
		switch (uriMatcher.match(uri)) {
		case BOOKMARKS:
		case BOOKMARK_ID:
			
			// This is a default only. A non-empty sortOrder from the caller replaces it whole
			// instead of being appended.
			defaultSortOrder = "sort,url";
			// get writable database map
			db = bookmarksHelper.getWritableDatabase();
			break;
						
		case ITEMS:
		case ITEM_ID:
			// Items are read through itemsHelper, whose open may request the database twice after
			// a create or upgrade.
			defaultSortOrder = "sort";
			
			// get writable database map
			db = itemsHelper.getWritableDatabase();
			break;
			
		default:
			db = null;
			break;
		
		};

		// prepare query sort order
		String orderBy;
	    if (TextUtils.isEmpty(sortOrder)) {
	        orderBy = defaultSortOrder;
	    } else {
	        orderBy = sortOrder;
	    }

	    // run query
        resultCursor = builder.query(
        		db, 
        		projection, 
        		selection, 
        		selectionArgs, 
        		null, 					// no GROUP BY clause used
        		null, 					// no HAVING clause used
        		orderBy);

        // make sure cursor created is aware of the underlying data 
        // changes
        if (getContext() != null) {
        	
        	// signify content observers to support 
        	// data change policy 
        	resultCursor.setNotificationUri(getContext().getContentResolver(), uri);
        }
		
		// The cursor watches the request URI, so its observers learn of notifyChange calls made on
		// it by delete, insert or update.
		return resultCursor;
	}

    /*
     * (non-Javadoc)
     * @see android.content.ContentProvider#update(android.net.Uri, android.content.ContentValues, java.lang.String, java.lang.String[])
     */
	public int update(Uri uri, ContentValues values, String where, String[] whereArgs) {
		// Same URI rules and id clause as delete: bookmarks only, e.g. "bookmarks/5" gives "_id=5
		// AND (where)". A null or empty where leaves just the id.
		SQLiteDatabase db;
		String whereClause;
		int	updateCount;
		
		// get database instance
		db = bookmarksHelper.getWritableDatabase();

		// match given URI
		switch (uriMatcher.match(uri)) {
		
		// consume data set information
		case BOOKMARKS:
			
			// apply given selection arguments and return
			updateCount = db.update("bookmarks", values, where, whereArgs);
			break;
			
		case BOOKMARK_ID:

			// data set identified specified
			// get it id part of the uri path
			String bookmarkId = uri.getPathSegments().get(1);
			
			// prepare update where clause using given
			// data set identifier
			whereClause = "_id=" + bookmarkId; 
			
			// in case there's any selection incorporate it
			// into update where clause
			if (!TextUtils.isEmpty(where)) {
				
				whereClause += " AND (" + where + ')';
			}	
			
			// apply given selection and context suppliment
			// arguments and return
			updateCount = db.update("bookmarks", values, whereClause, whereArgs);
			break;

		default:
			// data set identifier not specified at this point
			throw new IllegalArgumentException("Unknown URI " + uri);

		}

		// updated records count returned

		// have context
		if (getContext() != null) {
			// support data changed actions; 
			// content resolver is the broker between this content provider 
			// and the content consumer
	        getContext().getContentResolver().notifyChange(uri, null);
		}

        // return update count
		return updateCount;
	}

	
    /**
     * This helper class manages SQL database creation
     * upon the first open and database
     * integrity upgrades upon database version
     * policy changes
     * 
     *
     */
    private static class RulesDbHelper extends SQLiteOpenHelper {

    	/**
    	 * rules.db holds only the bookmarks table.
    	 */
    	private static final String databaseName = "rules.db";
    	private static final int databaseVersion = 1;
		
        public RulesDbHelper(Context context) {
			super(context, databaseName, null, databaseVersion);
		}

		@Override
		public void onCreate(final SQLiteDatabase db) {

			// _id INTEGER PRIMARY KEY aliases SQLite's rowid, so the id returned by insert is the
			// row's _id and builds the returned URI.
			db.execSQL("CREATE TABLE bookmarks (_id INTEGER PRIMARY KEY,"
					+ "ndate INT,"
					+ "url VARCHAR(20),"
					+ "title VARCHAR(255),"
					+ "item VARCHAR(10),"
					+ "comment VARCHAR(255),"
					+ "sort INT(2)"
					+ ");");
		}

		@Override
		public void onUpgrade(final SQLiteDatabase db, 
				final int oldVersion, 
				final int newVersion) {
			
		}
		
    }

	/**
	 * Opens items.db. onCreate and onUpgrade run no SQL; they only raise upgradePending.
	 */
	static public class ItemsDbHelper extends SQLiteOpenHelper {
		
		/**
		 * Raised during create or upgrade and cleared by consumeUpgradePending, so the second open
		 * happens once per create or upgrade.
		 */
		private boolean upgradePending = false;

    	private static final String databaseName = "items.db";
    	/**
    	 * Raising this number makes the next open of an existing file call onUpgrade.
    	 */
    	private static final int databaseVersion = 59;		

		public ItemsDbHelper(Context context) {
			super(context, databaseName, null, databaseVersion);
			
			Log.v("ItemsHelper", "ItemsHelper()");
		}

		/**
		 * Verifies is upgrade pending flag is on
		 * 
		 * @return returns current value of the flag
		 * indicating is upgrade is still pending
		 */
		private boolean consumeUpgradePending() {
			
			// upgrade pending unset?
			if (!upgradePending)
				// nothing to consume here
				// return false (always)
				return false;
			
			// reset upgrade pending
			upgradePending = false;
			// inform upgrade pending consumed
			return true;

		}

		/**
		 * After a create or upgrade the database is requested a second time before being returned;
		 * later calls request it once.
		 */
		@Override
		public SQLiteDatabase getReadableDatabase() {
			
			// open readable database
			SQLiteDatabase	db = super.getReadableDatabase();
			
			// in case upgrade is pending
			if (consumeUpgradePending()) {
				
				// retrieve readable database again
				db = super.getReadableDatabase();
			}
			
			// db instance returned
			return db;
		}
		

		/**
		 * Same one-time second request as getReadableDatabase, for writable access.
		 */
		@Override
		public SQLiteDatabase getWritableDatabase() {
			
			// open writable database
			SQLiteDatabase	db = super.getWritableDatabase();
			
			// in case upgrade is pending
			if (consumeUpgradePending()) {
				
				// retrieve writable database again
				db = super.getWritableDatabase();
			}
			
			// db instance returned
			return db;
		}

		
		
		/**
		 * No tables are created here; only the flag is set.
		 */
		@Override
		public void onCreate(final SQLiteDatabase db) {

			// set created flag
			upgradePending = true;
			Log.v("ItemsHelper - onCreate", db.isOpen()?"OPEN":"CLOSED");
		}

		@Override
		public void onUpgrade(final SQLiteDatabase db, 
				final int oldVersion, 
				final int newVersion) {

			// set upgraded flag
			upgradePending = true;
		}

	}
	
}
