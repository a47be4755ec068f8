/*
 * Defines the INVENTORY SQLite schema (five tables) and the constants naming each table and
 * column. It also holds process-wide static state: activity codes, device and licence strings,
 * permission flags and an error buffer. appendError and toastError make ERR a message queue: code
 * anywhere appends, and an activity later shows every message in one toast and empties the buffer.
 * onCreate records schema failures in ERR instead of throwing, and Collected_Data checks ERR after
 * opening its connection.
 */
package app.brisatro.inventory;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.text.TextUtils;
import android.widget.Toast;

public class Db extends SQLiteOpenHelper {

    /**
     * Codes identifying activities. Communications and Collected_Data pass ACTIVITY_DOWNLOAD (81)
     * and ACTIVITY_UPLOAD (82) to setResult.
     */
    public static final int ACTIVITY_ASSIGN_LOCAL = 10;
    public static final int ACTIVITY_LOCATIONS = 15;
    public static final int ACTIVITY_IMAGE_CAPTURE = 21;
    public static final int ACTIVITY_COLLECT_INVENTORY = 20;
    public static final int ACTIVITY_COLLECTED_DATA = 70;
    public static final int ACTIVITY_COMMUNICATIONS = 80;
    public static final int ACTIVITY_DOWNLOAD = 81;
    public static final int ACTIVITY_UPLOAD = 82;
    public static final int ACTIVITY_MATERIAL_ITEMS = 25;
    public static final int ACTIVITY_SETTINGS = 90;
    public static final int ACTIVITY_ABOUT = 99;
    public static final int ACTIVITY_REGISTRATION = 95;


    /**
     * Static fields that start empty or false and are shared by every screen in the process.
     * Communications reads REGISTERED_OK.
     */
    public static String ANDROID_ID = "";
    public static String ANDROID_VERSION = "";
    public static String APP_VERSION_NAME = "";
    public static String APP_VERSION_CODE = "";
    public static String APP_VERSION_FULL = "";
    public static String DEVICE = "";
    public static String DEVICE_MODEL = "";
    public static String MANUFACTURER = "";
    public static String AUTHORIZATION = "";
    public static String LANG = "";
    public static String LICENSE = "";
    public static String OS = "";
    public static String REGISTRATION = "";
    public static String SERIAL_NUMBER = "";
    public static boolean REGISTERED_OK = false;
    public static String EFFECTIVE_ON = "";

    public static boolean PERMISSION_INTERNET;
    public static boolean PERMISSION_ACCESS_NETWORK;
    public static boolean PERMISSION_READ_STORAGE;
    public static boolean PERMISSION_ACCESS_LOCATION;
    public static boolean PERMISSION_CAMERA;
    /**
     * Newline-separated messages collect here through appendError until toastError shows and
     * clears them. Callers treat a non-empty buffer as a pending error.
     */
    public static StringBuilder ERR = new StringBuilder();

    public static boolean DataChanged = false;

    public static final String SEED = "UC2N4HBX6YAMVD9E3RGZP8J7KQTWF";
    public static final String XML_ROOT = "Inventory";
    public static final String SWID = "0258";
    public static final String DATABASE_NAME = "INVENTORY";
    public static final int DATABASE_VERSION = 1;
    /**
     * Meant to be appended after a column name in an ORDER BY clause, for a case-insensitive
     * ascending sort.
     */
    public static final String IgnoreCase = " COLLATE NOCASE ASC";

    public static final String TABLE_USERS_LICENSE = "Users_License";
    public static final String UL_Authorization = "Authorization";
    public static final String UL_Register = "Register";
    public static final String UL_Effective = "Effective";

    public static final String TABLE_PHYSICAL_COUNTING = "Physical_Counting";
    /**
     * The column is named _id because Android cursor adapters, such as the one in Collected_Data,
     * require that name.
     */
    public static final String PC_Id = "_id";
    public static final String PC_Location = "Location";
    /**
     * Collected_Data's query joins this column to Material_Items.Part_Number (MI_Code).
     */
    public static final String PC_Code = "Code";
    public static final String PC_Quantity = "Quantity";
    public static final String PC_Serial = "Serial";
    public static final String PC_Batch = "Batch";
    public static final String PC_Validate = "Validate";
    public static final String PC_Geolocation = "Geolocation";
    public static final String PC_Photo = "Photo";
    public static final String PC_UTC = "UTC";

    public static final String TABLE_MATERIAL_ITEMS = "Material_Items";
    public static final String MI_Id = "_id";
    public static final String MI_Code = "Part_Number";
    public static final String MI_Description = "Description";
    public static final String MI_Price = "Price";
    public static final String MI_Stock = "Stock";

    public static final String TABLE_PHYSICAL_LOCATIONS = "Physical_Locations";
    public static final String PL_Id = "_id";
    public static final String PL_Name = "Name";

    /**
     * Each column holds an integer flag. Quantity defaults to 1 and the other integer columns
     * default to 0.
     */
    public static final String TABLE_SETTINGS = "Settings";
    public static final String SET_Location = "Location";
    public static final String SET_Quantity = "Quantity";
    public static final String SET_Serial = "Serial";
    public static final String SET_Batch = "Batch";
    public static final String SET_Validate = "Validate";
    public static final String SET_Geolocation = "Geolocation";
    public static final String SET_Photo = "Photo";
    public static final String SET_Material = "Material";
    public static final String SET_Description = "Description";
    public static final String SET_Automatic = "Automatic";
    public static final String SET_Individual = "Individual";

    private static final String CREATE_TABLE_USERS_LICENSE = "CREATE TABLE " + TABLE_USERS_LICENSE + " ("
            + UL_Authorization + " TEXT, "
            + UL_Register + " TEXT, "
            + UL_Effective + " TEXT"
            + ")";
    /**
     * Code is the only required column, and Quantity defaults to 0 when it is omitted.
     */
    private static final String CREATE_TABLE_PHYSICAL_COUNTING = "CREATE TABLE " + TABLE_PHYSICAL_COUNTING + " ("
            + PC_Id + " INTEGER PRIMARY KEY AUTOINCREMENT, "
            + PC_Location + " TEXT, "
            + PC_Code + " TEXT NOT NULL, "
            + PC_Quantity + " INTEGER DEFAULT 0, "
            + PC_Serial + " TEXT, "
            + PC_Batch + " TEXT, "
            + PC_Validate + " TEXT, "
            + PC_Geolocation + " TEXT, "
            + PC_Photo + " TEXT, "
            + PC_UTC + " TEXT"
            + ")";
    private static final String CREATE_TABLE_MATERIAL_ITEMS = "CREATE TABLE " + TABLE_MATERIAL_ITEMS + " ("
            + MI_Id + " INTEGER PRIMARY KEY AUTOINCREMENT, "
            + MI_Code + " TEXT NOT NULL, "
            + MI_Description + " TEXT, "
            + MI_Price + " REAL DEFAULT 0, "
            + MI_Stock + " INTEGER DEFAULT 0"
            + ")";
    private static final String CREATE_TABLE_PHYSICAL_LOCATIONS = "CREATE TABLE " + TABLE_PHYSICAL_LOCATIONS + " ("
            + PL_Id + " INTEGER PRIMARY KEY AUTOINCREMENT, "
            + PL_Name + " TEXT NOT NULL"
            + ")";
    private static final String CREATE_TABLE_SETTINGS = "CREATE TABLE " + TABLE_SETTINGS + " ("
            + SET_Location + " TEXT, "
            + SET_Quantity + " INTEGER DEFAULT 1, "
            + SET_Serial + " INTEGER DEFAULT 0, "
            + SET_Batch + " INTEGER DEFAULT 0, "
            + SET_Validate + " INTEGER DEFAULT 0, "
            + SET_Geolocation + " INTEGER DEFAULT 0, "
            + SET_Photo + " INTEGER DEFAULT 0, "
            + SET_Material + " INTEGER DEFAULT 0, "
            + SET_Description + " INTEGER DEFAULT 0, "
            + SET_Automatic + " INTEGER DEFAULT 0, "
            + SET_Individual + " INTEGER DEFAULT 0"
            + ")";

    public Db(Context context) {
        // SQLiteOpenHelper calls onCreate for a new database file and onUpgrade when the stored
        // version is lower than DATABASE_VERSION.
        super(context, DATABASE_NAME, null, DATABASE_VERSION);
    }

    @Override
    public void onCreate(SQLiteDatabase db) {
        // A failing statement skips the ones after it. The message goes to ERR instead of
        // propagating.
        try {
            db.execSQL(CREATE_TABLE_USERS_LICENSE);
            db.execSQL(CREATE_TABLE_PHYSICAL_COUNTING);
            db.execSQL(CREATE_TABLE_MATERIAL_ITEMS);
            db.execSQL(CREATE_TABLE_PHYSICAL_LOCATIONS);
            db.execSQL(CREATE_TABLE_SETTINGS);
        } catch (Exception ex) {
            Db.appendError(ex.getMessage());
        }
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        if (newVersion > oldVersion) {
            db.beginTransaction();
            // The loop visits each version in turn: an upgrade from 1 to 3 runs with upgradeTo 2,
            // then 3. Its body is empty.
            for (int upgradeTo = oldVersion + 1; upgradeTo <= newVersion; upgradeTo++) {
                // no schema changes between versions yet
            }
            // Setting the version inside the transaction commits it together with any schema
            // steps.
            db.setVersion(newVersion);
            db.setTransactionSuccessful();
            db.endTransaction();
        } else {
            db.setVersion(newVersion);
            onCreate(db);
        }
    }

    public static void appendError(String text) {
        // Null or empty text is ignored, so ERR never holds blank entries.
        if (!TextUtils.isEmpty(text)) {
            // A newline goes only between entries: appending "a" and then "b" gives "a\nb".
            if (Db.ERR.length() > 0) {
                Db.ERR.append("\n");
            }
            Db.ERR.append(text);
        }
    }

    public static void toastError(Context context) {
        if (Db.ERR.length() > 0) {
            Toast.makeText(context, Db.ERR.toString(), Toast.LENGTH_LONG).show();
            // Clearing the buffer after showing it keeps the same messages from appearing twice
            // and makes ERR.length() report no error again.
            Db.ERR.setLength(0);
        }
    }
}
