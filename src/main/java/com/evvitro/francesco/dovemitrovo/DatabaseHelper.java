/*
 * Stores saved places in one SQLite table and gives the UI the reads and writes it needs: insert,
 * list sorted by time or name, substring search, delete by id, rename by id and a check for an
 * existing name. The nested SQLiteOpenHelper creates the schema on first open, and its column
 * order is the one readers index into. Query methods return cursors already moved to the first
 * row, and the caller owns and must close them. Most writes report their outcome with a Toast on
 * the constructor's context, so they need a thread with a Looper, normally the main thread.
 */
package com.evvitro.francesco.dovemitrovo;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.util.Log;
import android.widget.Toast;

@SuppressWarnings({"WeakerAccess"})
public class DatabaseHelper {

    private static final String DATABASE_NAME = "locations.db";
    private static final int DATABASE_VERSION = 1;
    // The id column is named _id because CursorAdapter requires a column with that name.
    private static final String TABLE_NAME = "locations";

    // Table columns
    private static final String LOCATIONS_ID = "_id";
    private static final String LOCATIONS_NAME = "locations_name";
    private static final String LOCATIONS_IMAGE = "locations_image";
    private static final String LOCATIONS_LATITUDE = "locations_latitude";
    private static final String LOCATIONS_LONGITUDE = "locations_longitude";
    private static final String LOCATIONS_ADDRESS_FULL = "locations_address_full";
    private static final String LOCATIONS_TIME = "locations_time";
    private static final String LOCATIONS_SPARE = "locations_spare";
    private static final String LOCATIONS_SPARE1 = "locations_spare1";

    // Single handle that every method uses, opened in the constructor.
    private SQLiteDatabase db;
    public Context context;

    //Constructor
    DatabaseHelper(Context context) {
        // Open and close a helper once before opening the database for use
        try {
            DatabaseOpenHelper temp = new DatabaseOpenHelper(context);
            temp.close();
        } catch (Exception e) {
            e.printStackTrace();
        }

        // Both calls go through one helper, which returns its already-open database on the second
        // call, so db ends up as that handle; unlike the trial open above, failures here propagate
        // to the caller.
        DatabaseOpenHelper dbHelper = new DatabaseOpenHelper(context);
        //open or create a writable/readable database
        this.db = dbHelper.getWritableDatabase();
        this.db = dbHelper.getReadableDatabase();

        this.context = context;
    }

    //*........................................... Save a location into the database ..............................................*

    public void saveLocation(LocationData data) {

        //place data into the database by passing it an object ContentValues
        ContentValues values = new ContentValues();

        values.put(LOCATIONS_NAME, data.getName());
        values.put(LOCATIONS_IMAGE, data.getImageBytes());
        values.put(LOCATIONS_LATITUDE, data.getLatitude());
        values.put(LOCATIONS_LONGITUDE, data.getLongitude());
        values.put(LOCATIONS_ADDRESS_FULL, data.getAddress());
        values.put(LOCATIONS_TIME, data.getTime());

        // insert returns the new row id or -1 on error, and AUTOINCREMENT ids start at 1, so a
        // result of 1 or more means the row was written.
        long result = db.insert(TABLE_NAME, null, values);

        if ((result >= 1)) {
            Toast.makeText(context, context.getString(R.string.saved_successfully), Toast.LENGTH_LONG).show();
        } else {
            //in case of error return a short "Toast"
            Toast.makeText(context, "error", Toast.LENGTH_SHORT).show();
        }
        close();
    }

    //*........................................... Take data from all the database locations ..............................................*

    public Cursor getAllLocations() {
        try {
            // Orders by the time column ascending with no collation, unlike the overload below,
            // and returns null instead of throwing on SQLException.
            Cursor cursor = db.query(TABLE_NAME, null, null, null, null, null, LOCATIONS_TIME);
            if (cursor != null) {
                cursor.moveToFirst();
            }
            return cursor;

        } catch (SQLException e) {
            e.printStackTrace();
            return null;
        }
    }

    //*........................................... Take data from all the database locations ..............................................*

    public Cursor getAllLocations(String orderby, String sort) {

        String order = null;

        // Maps orderby onto a column and appends sort verbatim, so ("name", "DESC") gives
        // "locations_name COLLATE NOCASE DESC;". Any other orderby leaves order null, so the query
        // has no ORDER BY. sort must be ASC or DESC, which is what notifyDataChange passes.
        switch (orderby) {
            case "date":
                order = LOCATIONS_TIME + " COLLATE NOCASE " + sort + ";";
                break;
            case "name":
                order = LOCATIONS_NAME + " COLLATE NOCASE " + sort + ";";
                break;
        }

        try {
            Cursor cursor = db.query(TABLE_NAME, null, null, null, null, null, order);

            if (cursor != null) {
                cursor.moveToFirst();
            }
            return cursor;

        } catch (SQLException e) {
            e.printStackTrace();
            return null;
        }
    }

    //*........................................... Delete a location from database from its id ..............................................*

    public void deleteLocation(int id) {
        // The id is bound as a placeholder argument; an id with no row deletes 0 rows and shows
        // the error toast.
        int check = db.delete(TABLE_NAME, LOCATIONS_ID + " = ?", new String[]{String.valueOf(id)});
        if (check >= 1) {
            Toast.makeText(context, context.getString(R.string.deleted_successfully), Toast.LENGTH_LONG).show();
        } else {
            Toast.makeText(context, "error", Toast.LENGTH_SHORT).show();
        }
    }

    //*........................................... SQlite search query ..............................................*

    Cursor fetchLocationsByAddress(String inputText) throws SQLException {

        Cursor cursor;

        String selection = LOCATIONS_NAME + " like ?" + " OR " + LOCATIONS_ADDRESS_FULL + " like ?";

        // Null or empty text lists every row by time. Otherwise the query returns distinct rows
        // whose name or address contains the text anywhere, ordered by address. % or _ in the
        // input act as LIKE wildcards, and SQLite LIKE ignores case for ASCII letters.
        if (inputText == null || inputText.length() == 0) {
            String order = LOCATIONS_TIME + " COLLATE NOCASE ASC;";

            // Columns are listed in table order, so readers that index by position see the same
            // layout as a full-table query.
            String[] columns = new String[]{LOCATIONS_ID, LOCATIONS_NAME, LOCATIONS_IMAGE, LOCATIONS_LATITUDE,
                    LOCATIONS_LONGITUDE, LOCATIONS_ADDRESS_FULL, LOCATIONS_TIME, LOCATIONS_SPARE, LOCATIONS_SPARE1};

            cursor = db.query(TABLE_NAME, columns, null, null, null, null, order);
        } else {
            String order = LOCATIONS_ADDRESS_FULL + " COLLATE NOCASE ASC;";
            String[] columns = new String[]{LOCATIONS_ID, LOCATIONS_NAME, LOCATIONS_IMAGE, LOCATIONS_LATITUDE,
                    LOCATIONS_LONGITUDE, LOCATIONS_ADDRESS_FULL, LOCATIONS_TIME, LOCATIONS_SPARE, LOCATIONS_SPARE1};
            String[] selectionArgs = new String[]{"%" + inputText + "%", "%" + inputText + "%"};

            cursor = db.query(true, TABLE_NAME, columns, selection, selectionArgs, null, null, order, null);

        }
        if (cursor != null) {
            cursor.moveToFirst();
        }
        return cursor;
    }


    //*........................................... Close the database ..............................................*    
    public void close() {
        if (db != null) {
            db.close();
        }
    }

    //*........................................... Check exists item before query..............................................*

    boolean isExistsItem(String value) {
        String[] columns = new String[]{LOCATIONS_NAME};
        String[] selectionArgs = new String[]{value};
        // Exact match on the name with limit "1", so at most one row comes back; SQLite's default
        // = comparison is case-sensitive, so "Casa" and "casa" count as different names.
        Cursor cursor = db.query(TABLE_NAME, columns, LOCATIONS_NAME + " =?", selectionArgs, null, null, null, "1");
        boolean isExist = false;

        if (cursor.getCount() > 0) {
            isExist = true;
        }
        cursor.close();
        return isExist;
    }

    //*........................................... Edit name of the item..............................................*
    public boolean editItem(long id, String name) {
        ContentValues values = new ContentValues();
        values.put(LOCATIONS_NAME, name);

        // Rows are matched by id; the result is true when at least one row changed, which the
        // rename dialog uses to decide whether to reload the list.
        boolean check = db.update(TABLE_NAME, values, LOCATIONS_ID + "=" + id, null) >= 1;
        if (check) {
            Toast.makeText(context, context.getString(R.string.edited_successfully), Toast.LENGTH_LONG).show();
        } else {
            Toast.makeText(context, "error", Toast.LENGTH_SHORT).show();
        }
        return check;
    }

    //*........................................... Update the item with the same name ..............................................*
    public void updateItem(LocationData data) {
        // Rows are matched by their current name, so every row sharing data's name has all its
        // stored fields overwritten with data's values.
        String[] whereArgs = new String[]{data.getName()};

        ContentValues values = new ContentValues();
        values.put(LOCATIONS_NAME, data.getName());
        values.put(LOCATIONS_IMAGE, data.getImageBytes());
        values.put(LOCATIONS_LATITUDE, data.getLatitude());
        values.put(LOCATIONS_LONGITUDE, data.getLongitude());
        values.put(LOCATIONS_ADDRESS_FULL, data.getAddress());
        values.put(LOCATIONS_TIME, data.getTime());

        if ((db.update(TABLE_NAME, values, LOCATIONS_NAME + " =?", whereArgs)) >= 1) {
            Toast.makeText(context, context.getString(R.string.change_successfully), Toast.LENGTH_LONG).show();
        } else {
            Toast.makeText(context, "error", Toast.LENGTH_SHORT).show();
        }
    }

    // Sets the name column to the same value it matched on, so stored data stays as it was; the
    // result and the toast only show whether any row has that name.
    public boolean updateItem(String name) {
        String[] whereArgs = new String[]{name};

        ContentValues value = new ContentValues();
        value.put(LOCATIONS_NAME, name);
        boolean check;

        if ((db.update(TABLE_NAME, value, LOCATIONS_NAME + " =?", whereArgs)) >= 1) {
            check = true;
            Toast.makeText(context, context.getString(R.string.edited_successfully), Toast.LENGTH_LONG).show();
        } else {
            Toast.makeText(context, "error", Toast.LENGTH_SHORT).show();
            check = false;
        }
        return check;
    }

    // onCreate runs only when the database file does not exist yet and fixes the column order that
    // readers rely on; onUpgrade has no steps and would only run if DATABASE_VERSION were raised.
    private static class DatabaseOpenHelper extends SQLiteOpenHelper {

        public DatabaseOpenHelper(Context context) {
            // calls the super constructor, requesting the default cursor factory.
            super(context, DATABASE_NAME, null, DATABASE_VERSION);
        }

        @Override
        public void onCreate(SQLiteDatabase db) {
            Log.e("DatabaseHelper", "db create");
            db.execSQL("CREATE TABLE " + TABLE_NAME + "(" +
                    LOCATIONS_ID + " INTEGER PRIMARY KEY AUTOINCREMENT," +
                    LOCATIONS_NAME + " TEXT," +
                    LOCATIONS_IMAGE + " BLOB," +
                    LOCATIONS_LATITUDE + " REAL," +
                    LOCATIONS_LONGITUDE + " REAL," +
                    LOCATIONS_ADDRESS_FULL + " TEXT," +
                    LOCATIONS_TIME + " INTEGER," +
                    LOCATIONS_SPARE + " REAL," +
                    LOCATIONS_SPARE1 + " TEXT)");
        }

        @Override
        public void onUpgrade(SQLiteDatabase db, int i, int i2) {

        }
    }
}
