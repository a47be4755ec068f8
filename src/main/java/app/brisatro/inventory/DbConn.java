/*
 * Wraps an Android SQLite database for the inventory app. open() must run before any other method,
 * because it creates the Db helper and the writable database that every query and write here uses;
 * close() releases the helper. Each of the five tables (Users_License, Physical_Counting,
 * Material_Items, Physical_Locations, Settings) gets a private ContentValues builder plus insert
 * and update methods, and a post method that checks for an existing row and picks update or
 * insert. Every builder and every delete sets the static Db.DataChanged flag. The cursor-returning
 * fetch methods hand back cursors already on their first row, which the caller must close.
 * checkLicense validates a registration code and fills static license fields on Db, and xmlTable
 * and csvTable export whole tables as text, sharing the public noData flag.
 */
package app.brisatro.inventory;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.text.TextUtils;
import android.util.Xml;

import java.io.IOException;
import java.io.StringWriter;

import org.xmlpull.v1.XmlSerializer;

public class DbConn
{
    /**
     * Column aliases that findId and findValue read by name, so any SQL passed to them must alias
     * its selected column as theId or theValue, as postCounting, postItems and postLocations do;
     * otherwise getColumnIndexOrThrow throws IllegalArgumentException.
     */
    private static String theId = "theId";
    private static String theValue = "theValue";
    
    private Context context; // when the object is instantiated, we have a context
    /**
     * Stays null until open() runs, so calling any query or write method before open() fails with
     * a NullPointerException.
     */
    private SQLiteDatabase database;
    private Db dbHelper;

    // keeps the context for opening the database later
    public DbConn(Context context)
    {
        this.context = context;
    }

    // initializes the db helper and the db property using it
    public DbConn open() { dbHelper = new Db(context); database = dbHelper.getWritableDatabase(); return this; }

    // closes our database helper
    public void close() { dbHelper.close(); }

    // generic ExecSQL method
    //
    public void execSQL(String sql) { database.execSQL(sql); }

    // generic RawQuery method
    //
    public Cursor rawQuery(String sql, String[] selArgs) { return returnFirst(database.rawQuery(sql, selArgs)); }

    // used for making sure we're at the first row of the cursor result
    // 
    private Cursor returnFirst(Cursor cursor)
    {
        // An empty cursor is returned unmoved, still before its first row, so callers must check
        // getCount() before reading columns.
        if (cursor != null && cursor.getCount() > 0) cursor.moveToFirst();
        return cursor;
    }

    // run a query specifically to get an id of some sort
    // 
    public long findId(String sql, String[] selArgs)
    {
        // -1 is the "not found" result, returned when the query yields no rows; postCounting
        // relies on it never matching a real row id.
        long id = -1;
        Cursor cursor = database.rawQuery(sql, selArgs);
        if (cursor != null)
        {
            if (cursor.getCount() > 0)
            {
                cursor.moveToFirst();
                // Only the first row is read; further rows are ignored, and the cursor is closed
                // here, so nothing leaks to the caller.
                id = cursor.getLong(cursor.getColumnIndexOrThrow(theId));
            }
            cursor.close();
        }
        return id;
    }

    // run a query specifically to get a string of some sort
    // 
    public String findValue(String sql, String[] selArgs)
    {
        // The empty string is the "not found" result, returned when the query yields no rows, and
        // never null, so callers can call equals on it directly.
        String value = "";
        Cursor cursor = database.rawQuery(sql, selArgs);
        if (cursor != null)
        {
            if (cursor.getCount() > 0)
            {
                cursor.moveToFirst();
                // getString returns null if the selected column holds SQL NULL, so the result can
                // be null even though the default is empty.
                value = cursor.getString(cursor.getColumnIndexOrThrow(theValue));
            }
            cursor.close();
        }
        return value;
    }

    // CRUD for Users_License
    // 
    private ContentValues createLicenseValues(String authorizationVal, String registerVal, String effectiveVal) {
        ContentValues values = new ContentValues();
        values.put("Authorization", authorizationVal);
        values.put("Register", registerVal);
        values.put("Effective", effectiveVal);
        // The change flag is raised when the values are built, before the insert or update is
        // attempted, so it is set even if the write then affects no row.
        Db.DataChanged = true;
        return values;
    }

    // insert row into Users_License
    // 
    public long insertLicense(String authorizationVal, String registerVal, String effectiveVal) {
        ContentValues values = createLicenseValues(authorizationVal, registerVal, effectiveVal);
        // SQLiteDatabase.insert returns the new row id, or -1 on error.
        return database.insert("Users_License", null, values);
    }

    // update row in Users_License
    //
    public int updateLicense(String authorizationVal, String registerVal, String effectiveVal) {
        ContentValues values = createLicenseValues(authorizationVal, registerVal, effectiveVal);
        // The update has no where clause, so every row of Users_License receives these values;
        // postLicense reaches it only once at least one row exists. Returns the number of rows
        // changed.
        return database.update("Users_License", values, null, null);
    }

    // smart post of the license if it exists we do an update, otherwise an insert
    //
    public boolean postLicense(String authorizationVal, String registerVal, String effectiveVal) {
        boolean res = false;
        // The cursor is used only to count existing rows, then closed; a null cursor leaves the
        // result false without writing anything.
        Cursor cursor = fetchLicense();
        if (cursor != null) {
            // Example: with one license row present, an update changing one row returns 1 and the
            // method returns true; with an empty table, insert returns the new row id, and -1 on
            // failure gives false.
            if (cursor.getCount() > 0)
                res = updateLicense(authorizationVal, registerVal, effectiveVal) > 0;
            else
                res = insertLicense(authorizationVal, registerVal, effectiveVal) > 0;
            cursor.close();
        }
        return res;
    }

    // fetch current license data
    // 
    public Cursor fetchLicense() {
        String[] columns = new String[] {
            "Authorization", "Register", "Effective" };
        return returnFirst(database.query("Users_License", columns, null, null, null, null, null));
    }

    // validates a registration code: the decoded serial must carry the expected marker and a
    // sequence between 1 and 999, followed by its check digit; on success the license globals are set
    //
    public boolean checkLicense(String registration) {
        boolean res = false;
        if (!TextUtils.isEmpty(registration)) {
            // The registration string is converted with Utils.baseToDecimal using the alphabet
            // literal and then passed through Utils.padLeft with width 13 and "0"; the result is
            // the authorization kept on success.
            String authorization = Utils.padLeft(Utils.baseToDecimal(registration, "UC2N4HBX6YAMVD9E3RGZP8J7KQTWF"), 13, "0");
            String serialNumber = Utils.getLeft(authorization, 12);
            String UCP = Utils.getMid(serialNumber, 6, 4);
            // The sequence is the three characters taken from the serial at offset 10;
            // stringToInteger's result is then range-checked below, so values outside 1 to 999
            // fail.
            int sequence = Utils.stringToInteger(Utils.getMid(serialNumber, 10, 3));
            // Both conditions must hold before the check digit is tested: the authorization must
            // equal the serial followed by the value of Utils.calcDAC11 for that serial, otherwise
            // res stays false.
            if (UCP.equals("0258") && sequence >= 1 && sequence <= 999)
                res = TextUtils.equals(authorization, serialNumber + Utils.calcDAC11(serialNumber));
            // The static Db license fields change only on success; a failed or empty registration
            // leaves whatever values they held before.
            if (res) {
                Db.SERIAL_NUMBER = Utils.maskFormat(serialNumber, "#####-####-###");
                Db.AUTHORIZATION = authorization;
                Db.REGISTRATION = registration;
                Db.LICENSE = Integer.toString(sequence);
            }
        }
        return res;
    }

    // CRUD for Physical_Counting
    // 
    private ContentValues createCountingValues(String locationVal, String codeVal, long quantityVal,
            String serialVal, String batchVal, String validateVal, String geolocationVal,
            String photoVal, String utcVal) {
        ContentValues values = new ContentValues();
        values.put("Location", locationVal);
        values.put("Code", codeVal);
        values.put("Quantity", quantityVal);
        values.put("Serial", serialVal);
        values.put("Batch", batchVal);
        values.put("Validate", validateVal);
        values.put("Geolocation", geolocationVal);
        values.put("Photo", photoVal);
        values.put("UTC", utcVal);
        Db.DataChanged = true;
        return values;
    }

    // insert row into Physical_Counting
    // 
    public long insertCounting(String locationVal, String codeVal, long quantityVal,
        String serialVal, String batchVal, String validateVal, String geolocationVal,
        String photoVal, String utcVal)
    {
        ContentValues values = createCountingValues(locationVal, codeVal, quantityVal, serialVal,
            batchVal, validateVal, geolocationVal, photoVal, utcVal);
        // No _id is put in the values, so the database assigns a new row id rather than using any
        // id the caller had.
        return database.insert("Physical_Counting", null, values);
    }

    // update row in Physical_Counting
    // 
    public int updateCounting(long idRow, String locationVal, String codeVal, long quantityVal,
            String serialVal, String batchVal, String validateVal, String geolocationVal,
            String photoVal, String utcVal) {
        ContentValues values = createCountingValues(locationVal, codeVal, quantityVal, serialVal,
            batchVal, validateVal, geolocationVal, photoVal, utcVal);
        String whereClause = "_id = ?";
        // The row id is bound as text through the placeholder, and update returns the number of
        // rows changed, 0 when no row has that id.
        String[] whereArgs = new String[] { Long.toString(idRow) };
        return database.update("Physical_Counting", values, whereClause, whereArgs);
    }

    // smart post of the counting record, if id exists we do an update, otherwise an insert
    //
    public boolean postCounting(long idRow, String locationVal, String codeVal, long quantityVal,
            String serialVal, String batchVal, String validateVal, String geolocationVal,
            String photoVal, String utcVal) {
        boolean res = true;
        // The selected _id is aliased as theId so findId can read it by name.
        String sql = "SELECT _id AS " + theId + " FROM Physical_Counting WHERE _id = ?";
        String[] args = new String[] { Long.toString(idRow) };
        long id = findId(sql, args);
        // Example: idRow 12 with a row 12 present makes findId return 12 and takes the update
        // path; idRow 0 or any missing id makes findId return -1, so a new row is inserted under a
        // database-assigned id, not under idRow.
        if (id == idRow)
            res = updateCounting(idRow, locationVal, codeVal, quantityVal, serialVal,
                batchVal, validateVal, geolocationVal, photoVal, utcVal) > 0;
        else
            res = insertCounting(locationVal, codeVal, quantityVal, serialVal,
                batchVal, validateVal, geolocationVal, photoVal, utcVal) > 0;
        return res;
    }

    // deletes a single physical counting
    //
    public int deleteCounting(long idRow) {
        String whereClause = "_id = ?";
        String[] whereArgs = new String[] { Long.toString(idRow) };
        Db.DataChanged = true;
        // Returns the number of rows deleted, 0 when no row has that id.
        return database.delete("Physical_Counting", whereClause, whereArgs);
    }

    // deletes all physical counting records and resets the index
    // 
    public void deleteAllCounting() {
        database.execSQL("DELETE FROM Physical_Counting");
        Db.DataChanged = true;
        // Removing the table's SQLITE_SEQUENCE entry restarts the AUTOINCREMENT counter, so after
        // clearing the table the next inserted row gets id 1 again. The table must be emptied
        // first, or new ids could collide with rows still present.
        database.execSQL("DELETE FROM SQLITE_SEQUENCE WHERE NAME = 'Physical_Counting'");
    }

    // fetch the physical counting records matching the id, or matching both location and code
    //
    public Cursor fetchCounting(long idRow, String locationVal, String codeVal) {
        Cursor cursor = null;
        String[] columns = new String[] {
            "_id", "Location", "Code", "Quantity",
            "Serial", "Batch", "Validate", "Geolocation",
            "Photo", "UTC" };
        // The OR matches either the row id or the Location and Code pair, so the cursor can hold
        // several rows; passing an id that no row has, such as -1, turns this into a lookup by
        // location and code alone.
        String whereClause = "_id = ? OR ( Location = ? AND Code = ? )";
        String[] whereArgs = new String[] { Long.toString(idRow), locationVal, codeVal };
        // The leading true makes the query DISTINCT.
        cursor = database.query(true, "Physical_Counting", columns, whereClause,
            whereArgs, null, null, null, null);
        return returnFirst(cursor);
    }

    // fetches all physical counting records
    //
    public Cursor fetchAllCounting() {
        Cursor cursor = null;
        String[] columns = new String[] {
            "_id", "Location", "Code", "Quantity",
            "Serial", "Batch", "Validate", "Geolocation",
            "Photo", "UTC" };
        String whereClause = null;
        String[] whereArgs = null;
        cursor = database.query("Physical_Counting", columns, whereClause,
            whereArgs, null, null, null);
        return returnFirst(cursor);
    }

    // fetches all records with photos
    //
    public Cursor fetchAllPhotos() {
        Cursor cursor = null;
        String[] columns = new String[] {
            "_id", "Location", "Code", "Quantity",
            "Serial", "Batch", "Validate", "Geolocation",
            "Photo", "UTC" };
        // Rows whose Photo is NULL or an empty string are both excluded.
        String whereClause = "Photo IS NOT NULL AND LENGTH(Photo) > 0";
        String[] whereArgs = null;
        cursor = database.query("Physical_Counting", columns, whereClause,
            whereArgs, null, null, null);
        return returnFirst(cursor);
    }

    // CRUD for Material_Items
    // 
    private ContentValues createItemsValues(String partNumberVal, String descriptionVal,
            double priceVal, long stockVal) {
        ContentValues values = new ContentValues();
        values.put("Part_Number", partNumberVal);
        values.put("Description", descriptionVal);
        values.put("Price", priceVal);
        values.put("Stock", stockVal);
        Db.DataChanged = true;
        return values;
    }

    // insert row into Material_Items
    // 
    public long insertItems(String partNumberVal, String descriptionVal, double priceVal, long stockVal) {
        ContentValues values = createItemsValues(partNumberVal, descriptionVal, priceVal, stockVal);
        return database.insert("Material_Items", null, values);
    }

    // update row in Material_Items
    // 
    public long updateItems(String partNumberVal, String descriptionVal, double priceVal, long stockVal) {
        ContentValues values = createItemsValues(partNumberVal, descriptionVal, priceVal, stockVal);
        String whereClause = "Part_Number = ?";
        String[] whereArgs = new String[] { partNumberVal };
        // Rows are matched on Part_Number, not on _id, so every row sharing the part number gets
        // the new values; returns the number of rows changed.
        return database.update("Material_Items", values, whereClause, whereArgs);
    }

    // smart post of material item, if partNumber exists, an update is done; otherwise an insert
    //
    public boolean postItems(String partNumberVal, String descriptionVal, double priceVal, long stockVal) {
        boolean res = true;
        String sql = "SELECT Part_Number AS " + theValue + " FROM Material_Items WHERE Part_Number = ?";
        String[] args = new String[] { partNumberVal };
        // The selected Part_Number is aliased as theValue so findValue can read it; when no row
        // matches, the result is an empty string.
        String pnumber = findValue(sql, args);
        // Example: posting "A-100" when that part exists takes the update path; when it does not,
        // findValue returns an empty string, the comparison fails and a new row is inserted.
        if (pnumber.equals(partNumberVal))
            res = updateItems(partNumberVal, descriptionVal, priceVal, stockVal) > 0;
        else
            res = insertItems(partNumberVal, descriptionVal, priceVal, stockVal) > 0;
        return res;
    }

    // deletes a single item
    // 
    public int deleteItems(long idRow) {
        String whereClause = "_id = ?";
        String[] whereArgs = new String[] { Long.toString(idRow) };
        Db.DataChanged = true;
        // Items are deleted by row id, while updates and lookups match on Part_Number.
        return database.delete("Material_Items", whereClause, whereArgs);
    }

    // removes all items and resets the index
    public void deleteAllItems() {
        database.execSQL("DELETE FROM Material_Items");
        Db.DataChanged = true;
        database.execSQL("DELETE FROM SQLITE_SEQUENCE WHERE NAME = 'Material_Items'");
    }

    // fetch the first occurence for the Part_Number field
    //
    public Cursor fetchItems(String partNumberVal) {
        Cursor cursor = null;
        String[] columns = new String[] {
            "_id", "Part_Number", "Description", "Price",
            "Stock" };
        String whereClause = "Part_Number = ?";
        String[] whereArgs = new String[] { partNumberVal };
        cursor = database.query(true, "Material_Items", columns, whereClause,
            whereArgs, null, null, null, null);
        return returnFirst(cursor);
    }

    // fetch all records of the Material Items table, currently sorted on Part_Number
    //
    public Cursor fetchAllItems() {
        Cursor cursor = null;
        String[] columns = new String[] {
            "_id", "Part_Number", "Description", "Price",
            "Stock" };
        String whereClause = null;
        String[] whereArgs = null;
        // COLLATE NOCASE sorts without regard to letter case, so "abc" and "ABC" sort together.
        String orderBy = "Part_Number COLLATE NOCASE ASC";
        cursor = database.query("Material_Items", columns, whereClause, whereArgs,
            null, null, orderBy);
        return returnFirst(cursor);
    }

    // CRUD for Physical_Locations
    // 
    private ContentValues createLocationsValues(String nameVal) {
        ContentValues values = new ContentValues();
        values.put("Name", nameVal);
        Db.DataChanged = true;
        return values;
    }

    // inserts a single record into Physical_Locations table
    // 
    public long insertLocations(String nameVal) {
        ContentValues values = createLocationsValues(nameVal);
        return database.insert("Physical_Locations", null, values);
    }

    // updates a single record into Physical_Locations table
    // 
    public int updateLocations(String nameVal) {
        ContentValues values = createLocationsValues(nameVal);
        String whereClause = "Name = ?";
        String[] whereArgs = new String[] { nameVal };
        // Matches on the name being written, so the update rewrites the name with its own value;
        // postLocations uses it only when a row with that name already exists, giving a positive
        // count for an existing name.
        return database.update("Physical_Locations", values, whereClause, whereArgs);
    }

    // Updates a single location or inserts one if no record exists
    //
    public boolean postLocations(String nameVal) {
        String sql = "SELECT Name AS " + theValue + " FROM Physical_Locations WHERE Name = ?";
        String[] args = new String[] { nameVal };
        // The selected Name is aliased as theValue for findValue; an empty string comes back when
        // no location has this name.
        String name = findValue(sql, args);
        boolean res = true;
        // Example: posting "Shelf 3" when it exists updates it and returns true; posting a new
        // name inserts it, so each name is stored once through this path.
        if (name.equals(nameVal))
            res = (updateLocations(nameVal) > 0);
        else
            res = (insertLocations(nameVal) > 0);
        return res;
    }

    // deletes a single record
    // 
    public int deleteLocations(long idRow) {
        String whereClause = "_id = ?";
        String[] whereArgs = new String[] { Long.toString(idRow) };
        Db.DataChanged = true;
        return database.delete("Physical_Locations", whereClause, whereArgs);
    }

    // removes all locations and resets the index
    public void deleteAllLocations() {
        database.execSQL("DELETE FROM Physical_Locations");
        Db.DataChanged = true;
        database.execSQL("DELETE FROM SQLITE_SEQUENCE WHERE NAME = 'Physical_Locations'");
    }

    // fetch a record from Physical_Locations by name
    //  
    public Cursor fetchLocations(String nameVal) {
        Cursor cursor = null;
        String[] columns = new String[] {
            "_id", "Name" };
        String whereClause = "Name = ?";
        String[] whereArgs = new String[] { nameVal };
        cursor = database.query(true, "Physical_Locations", columns, whereClause,
            whereArgs, null, null, null, null);
        return returnFirst(cursor);
    }

    // populate an ordered-by-name cursor with locations data
    // 
    public Cursor fetchAllLocations() {
        Cursor cursor = null;
        String[] columns = new String[] {
            "_id", "Name" };
        String whereClause = null;
        String[] whereArgs = null;
        String orderBy = "Name COLLATE NOCASE ASC";
        cursor = database.query("Physical_Locations", columns, whereClause, whereArgs,
            null, null, orderBy);
        return returnFirst(cursor);
    }

    // populate array with a list of locations names
    // 
    public String[] fetchArrayLocations() {
        // Stays null, not an empty array, when the cursor is null or the table has no rows, so
        // callers must check for null.
        String[] locations = null;
        Cursor cursor = fetchAllLocations();
        if (cursor != null) {
            if (cursor.getCount() > 0) {
                // The array is sized from the row count, and the loop below fills one entry per
                // row in the name order from fetchAllLocations.
                locations = new String[cursor.getCount()];
                cursor.moveToFirst();
                int pos = 0;
                do {
                    // getColumnIndex returns -1 if the column is absent, unlike the
                    // getColumnIndexOrThrow calls used elsewhere.
                    locations[pos] = cursor.getString(cursor.getColumnIndex("Name"));
                    pos++;
                } while (cursor.moveToNext());
            }
            cursor.close();
        }
        return locations;
    }

    // CRUD for Settings
    // 
    private ContentValues createSettingsValues(String locationVal, byte quantityVal,
                byte serialVal, byte batchVal, byte validateVal, byte geolocationVal,
                byte photoVal, byte materialVal, byte descriptionVal, byte automaticVal,
                byte individualVal) {
        ContentValues values = new ContentValues();
        values.put("Location", locationVal);
        values.put("Quantity", quantityVal);
        values.put("Serial", serialVal);
        values.put("Batch", batchVal);
        values.put("Validate", validateVal);
        values.put("Geolocation", geolocationVal);
        values.put("Photo", photoVal);
        values.put("Material", materialVal);
        values.put("Description", descriptionVal);
        values.put("Automatic", automaticVal);
        values.put("Individual", individualVal);
        Db.DataChanged = true;
        return values;
    }

    // insert row into Settings
    // 
    public long insertSettings(String locationVal, byte quantityVal, byte serialVal, 
            byte batchVal, byte validateVal, byte geolocationVal, byte photoVal,
            byte materialVal, byte descriptionVal, byte automaticVal, byte individualVal) {
        ContentValues values = createSettingsValues(locationVal, quantityVal, serialVal,
            batchVal, validateVal, geolocationVal, photoVal,  materialVal, descriptionVal,
            automaticVal, individualVal);
        return database.insert("Settings", null, values);
    }

    // update row in Settings
    //
    public int updateSettings(String locationVal, byte quantityVal, byte serialVal,
            byte batchVal, byte validateVal, byte geolocationVal, byte photoVal,
            byte materialVal, byte descriptionVal, byte automaticVal, byte individualVal) {
        ContentValues values = createSettingsValues(locationVal, quantityVal, serialVal,
            batchVal, validateVal, geolocationVal, photoVal, materialVal, descriptionVal,
            automaticVal, individualVal);
        // The update has no where clause, so every row of Settings receives these values;
        // postSettings reaches it only once a row exists.
        return database.update("Settings", values, null, null);
    }

    // smart post of the settings (if exists update, else insert)
    //
    public boolean postSettings(String locationVal, byte quantityVal, byte serialVal,
            byte batchVal, byte validateVal, byte geolocationVal, byte photoVal,
            byte materialVal, byte descriptionVal, byte automaticVal, byte individualVal) {
        boolean res = false;
        // The cursor is used only to count existing rows and is closed afterwards; a null cursor
        // leaves the result false with no write.
        Cursor cursor = fetchSettings();
        if (cursor != null) {
            if (cursor.getCount() > 0)
                res = updateSettings(locationVal, quantityVal, serialVal, batchVal, validateVal,
                    geolocationVal, photoVal, materialVal, descriptionVal, automaticVal,
                    individualVal) > 0;
            else
                res = insertSettings(locationVal, quantityVal, serialVal, batchVal, validateVal,
                    geolocationVal, photoVal, materialVal, descriptionVal, automaticVal,
                    individualVal) > 0;
            cursor.close();
        }
        return res;
    }

    // fetch current settings
    // 
    public Cursor fetchSettings() {
        String[] columns = new String[] {
            "Location", "Quantity", "Serial", "Batch",
            "Validate", "Geolocation", "Photo", "Material",
            "Description", "Automatic", "Individual" };
        return returnFirst(database.query("Settings", columns, null, null, null, null, null));
    }

    // returns the whole content of one of the preset tables as xml, one element per record
    // with a child tag per field
    // 
    public boolean noData = false;
    /**
     * Serializes the whole table into an Inventory root element whose attributes come from static
     * device and license fields on Db, then one element per row named after the table, with one
     * child per column named after the column. noData is set true at the start and cleared only
     * when rows are written, so after the call it tells whether anything was exported; csvTable
     * shares the same flag. An unknown table name leaves the cursor null, so only the root element
     * is written. An IOException is passed to Db.appendError and the text written up to that point
     * is still returned.
     */
    public String xmlTable(String theTable) {
        noData = true;
        XmlSerializer serializer = Xml.newSerializer();
        StringWriter writer = new StringWriter();
        try {
            serializer.setOutput(writer);
            serializer.startDocument(null, true);
            serializer.startTag("", "Inventory");
            serializer.attribute("", "SerialNumber", Db.SERIAL_NUMBER);
            serializer.attribute("", "Manufacturer", Db.MANUFACTURER);
            serializer.attribute("", "Device_Model", Db.DEVICE_MODEL);
            serializer.attribute("", "Android_Version", Db.ANDROID_VERSION);
            serializer.attribute("", "Android_Id", Db.ANDROID_ID);
            Cursor cursor = null;
            // Only these three table names are exported; any other string, including Settings or
            // Users_License, matches no case and yields no rows.
            switch (theTable) {
                case "Physical_Counting": cursor = fetchAllCounting(); break;
                case "Material_Items": cursor = fetchAllItems(); break;
                case "Physical_Locations": cursor = fetchAllLocations(); break;
            }
            if (cursor != null) {
                if (cursor.getCount() > 0) {
                    noData = false;
                    cursor.moveToFirst();
                    do {
                        serializer.startTag("", theTable);
                        for (int i = 0; i < cursor.getColumnCount(); i++) {
                            String fieldName = cursor.getColumnName(i);
                            // The _id column is written as RecId; csvTable names the same column
                            // Id instead.
                            if (TextUtils.equals(fieldName, "_id"))
                                fieldName = "RecId";
                            String fieldValue = cursor.getString(i);
                            // Only the part after the last '/' is kept, so
                            // "/storage/photos/img7.jpg" becomes "img7.jpg"; a value with no '/'
                            // gives lastIndexOf -1, so substring(0) keeps it whole.
                            if (fieldName.equals("Photo") && !TextUtils.isEmpty(fieldValue))
                                fieldValue = fieldValue.substring(fieldValue.lastIndexOf('/') + 1);
                            serializer.startTag("", fieldName);
                            // Null or empty values still get their child element, only with no
                            // text, so every row has one child per column.
                            if (!TextUtils.isEmpty(fieldValue))
                                serializer.text(fieldValue);
                            serializer.endTag("", fieldName);
                        }
                        serializer.endTag("", theTable);
                    } while (cursor.moveToNext());
                } else {
                    // An empty table writes one empty element named after the table, so the output
                    // still shows which table was exported.
                    serializer.startTag("", theTable);
                    serializer.endTag("", theTable);
                }
                cursor.close();
            }
            serializer.endTag("", "Inventory");
            serializer.endDocument();
        } catch (IOException e) {
            // Nothing is rethrown, so the caller receives whatever was written before the failure.
            Db.appendError(e.getMessage());
        }
        return writer.toString();
    }

    // csvTable does the same as xmlTable, but returns a string containing a csv file
    //
    public String csvTable(String sql) {
        // Builds semicolon-separated text with a header line of column names and one line per row,
        // each ending in "\n". Besides the three table names, any string beginning with SELECT
        // (upper case, as startsWith is case-sensitive) runs as a raw query; any other string
        // leaves the cursor null and returns an empty string with noData still true.
        noData = true;
        StringBuilder builder = new StringBuilder();
        Cursor cursor = null;
        switch (sql) {
            case "Physical_Counting": cursor = fetchAllCounting(); break;
            case "Material_Items": cursor = fetchAllItems(); break;
            case "Physical_Locations": cursor = fetchAllLocations(); break;
            default: if (sql.startsWith("SELECT")) cursor = rawQuery(sql, null); break;
        }
        if (cursor != null) {
            if (cursor.getCount() > 0) {
                // The header is written only when there are rows, so an empty result returns an
                // empty string with no header.
                noData = false;
                /* first row, field names */ {
                    // Column names come from the cursor, so for a raw SELECT the header follows
                    // the query's own column names or aliases.
                    String[] columns = cursor.getColumnNames();
                    String fieldList = "";
                    for (String fieldName : columns) {
                        // The _id column is renamed Id in the header; every name then goes through
                        // Utils.quotedString and is joined with ";".
                        if (TextUtils.equals(fieldName, "_id"))
                            fieldName = "Id";
                        if (!TextUtils.isEmpty(fieldList))
                            fieldList += ";";
                        fieldList += Utils.quotedString(fieldName);
                    }
                    builder.append(fieldList + "\n");
                }
                cursor.moveToFirst();
                do {
                    StringBuilder row = new StringBuilder();
                    for (int i = 0; i < cursor.getColumnCount(); i++) {
                        String val = cursor.getString(i);
                        // Only text columns are quoted and have Photo paths trimmed to the part
                        // after the last '/'; numbers are written as getString gives them,
                        // unquoted, and a NULL column has type FIELD_TYPE_NULL, so it falls to the
                        // branch that writes an empty field.
                        if (cursor.getType(i) == Cursor.FIELD_TYPE_STRING) {
                            if (cursor.getColumnName(i).equals("Photo") && !TextUtils.isEmpty(val))
                                val = val.substring(val.lastIndexOf('/') + 1);
                            val = Utils.quotedString(val);
                        } else if (val == null)
                            val = "";
                        // Example: a row with _id 3, Location "A" and Quantity 5 becomes 3, then
                        // the quoted form of A, then 5, joined as 3;…;5 in column order.
                        if (i > 0) row.append(";");
                        row.append(val);
                    }
                    builder.append(row.toString() + "\n");
                } while (cursor.moveToNext());
            }
            // The cursor is closed here whichever source produced it, including the one returned
            // by rawQuery.
            cursor.close();
        }
        return builder.toString();
    }
}
