/*
 * Drives the collection flow under Robolectric. Each test grants the runtime permissions it needs,
 * starts Main, opens a DbConn on Main's context and seeds item 1001. It then reaches Assign_Local
 * through Main's Collect button, or writes a settings row with postSettings and builds
 * Collect_Inventory directly. Assertions read widget state, toasts, snackbars and the
 * Physical_Counting table through that same DbConn, so the database checks see what the screens
 * wrote. Scanner, camera and media store answers come from registered resolve infos, an in-memory
 * content provider and activity results the test hands back itself.
 */
package app.brisatro.inventory;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.ResolveInfo;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.location.Location;
import android.location.LocationManager;
import android.net.Uri;
import android.provider.MediaStore;
import android.text.InputType;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.CheckBox;
import android.widget.EditText;

import java.io.File;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

/** Assign_Local, Collect_Inventory and the barcode scan, from Main's Collect button. */
public class CollectTest extends AppTestCase {

  /**
   * Opened on Main's context in start; tests use it both to seed rows before a screen opens and to
   * read back what the screen stored.
   */
  private DbConn db;

  /**
   * Permissions are granted before Main starts so the screens opened later already hold them; a
   * call with none leaves geolocation and photo locked, as the first test shows. The seeded row is
   * code 1001, "Hex bolt M8", price 0.35 and stock 1200, which is what later tests expect in the
   * filled form and in the Notes line.
   */
  private void start(String... permissions) {
    shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(permissions);
    startMain();
    db = new DbConn(main).open();
    db.insertItems("1001", "Hex bolt M8", 0.35, 1200);
  }

  /**
   * Casts the view to CheckBox, so an id naming any other view type throws ClassCastException here
   * rather than failing an assertion.
   */
  private static CheckBox box(Activity a, int id) {
    return (CheckBox) a.findViewById(id);
  }

  /**
   * Runs with no permissions, so the locked geolocation and photo boxes are checked alongside the
   * rules between the other options. Quantity starts checked by default, and checking batch on top
   * of it locks both serial and automatic.
   */
  @Test
  public void assignOptionRulesLockWhatTheyExclude() {
    start();
    Assign_Local assign = openAssign();
    box(assign, R.id.Assign_Batch).setChecked(true);
    // without their permissions geolocation and photo are off and locked, with the notice shown
    assertFalse(box(assign, R.id.Assign_Geolocation).isEnabled());
    assertFalse(box(assign, R.id.Assign_Photo).isEnabled());
    assertEquals(View.VISIBLE, assign.findViewById(R.id.Assign_Permission).getVisibility());
    // quantity clears and locks serial; batch turns automatic off and locks it
    assertFalse(box(assign, R.id.Assign_Serial).isChecked());
    assertFalse(box(assign, R.id.Assign_Serial).isEnabled());
    assertFalse(box(assign, R.id.Assign_Automatic).isEnabled());
    // Automatic only becomes enabled once both of its blockers are gone: quantity and batch must
    // both be unchecked first.
    box(assign, R.id.Assign_Quantity).setChecked(false);
    box(assign, R.id.Assign_Batch).setChecked(false);
    assertTrue(box(assign, R.id.Assign_Automatic).isEnabled());
    box(assign, R.id.Assign_Automatic).setChecked(true);
    // With automatic checked, individual is locked, which is the reverse of serial below: serial
    // forces individual on and clears automatic.
    assertFalse(box(assign, R.id.Assign_Individual).isEnabled());
    // serial forces individual on and locks it, and turns automatic off
    box(assign, R.id.Assign_Serial).setChecked(true);
    assertTrue(box(assign, R.id.Assign_Individual).isChecked());
    assertFalse(box(assign, R.id.Assign_Individual).isEnabled());
    assertFalse(box(assign, R.id.Assign_Automatic).isChecked());
  }

  /**
   * With camera, storage and both location permissions granted, photo can be checked, geolocation
   * is enabled and the permission notice is gone. Checking photo also checks individual and locks
   * it, the same way serial does.
   */
  @Test
  public void photoNeedsItsPermissionsAndForcesIndividual() {
    start(Manifest.permission.CAMERA, Manifest.permission.READ_EXTERNAL_STORAGE,
        Manifest.permission.ACCESS_COARSE_LOCATION, Manifest.permission.ACCESS_FINE_LOCATION);
    Assign_Local assign = openAssign();
    box(assign, R.id.Assign_Photo).setChecked(true);
    assertTrue(box(assign, R.id.Assign_Photo).isChecked());
    assertTrue(box(assign, R.id.Assign_Geolocation).isEnabled());
    assertEquals(View.GONE, assign.findViewById(R.id.Assign_Permission).getVisibility());
    assertTrue(box(assign, R.id.Assign_Individual).isChecked());
    assertFalse(box(assign, R.id.Assign_Individual).isEnabled());
  }

  /**
   * The first fab click happens with an empty location, so only the location_required snackbar
   * appears. The second click stores "Aisle 1" as the first location and opens Collect_Inventory.
   * Reopening Assign_Local from Main reads the saved settings back: quantity is still checked from
   * its default, batch and material come back checked, and description stays off.
   */
  @Test
  public void assignSavesLocationAndSettingsAndRestoresThem() {
    start();
    Assign_Local assign = openAssign();
    assign.findViewById(R.id.fab).performClick();
    assertEquals(assign.getString(R.string.location_required), snackbarText(assign));
    ((EditText) assign.findViewById(R.id.Assign_Location)).setText("Aisle 1");
    box(assign, R.id.Assign_Batch).setChecked(true);
    box(assign, R.id.Assign_Material).setChecked(true);
    assign.findViewById(R.id.fab).performClick();
    // Asserts only that the fab started Collect_Inventory and takes that start off assign's lists;
    // the built screen itself is not used.
    opened(assign, Collect_Inventory.class);
    assertEquals("Aisle 1", db.fetchArrayLocations()[0]);

    Assign_Local again = openAssign();
    assertEquals("Aisle 1", text(again, R.id.Assign_Location));
    assertTrue(box(again, R.id.Assign_Quantity).isChecked());
    assertTrue(box(again, R.id.Assign_Batch).isChecked());
    assertTrue(box(again, R.id.Assign_Material).isChecked());
    assertFalse(box(again, R.id.Assign_Description).isChecked());
  }

  /**
   * The list and the scanner both write into Assign_Location, and whichever answers later replaces
   * the earlier value.
   */
  @Test
  public void locationComesFromTheListOrTheScanner() {
    start();
    db.insertLocations("Dock 1");
    Assign_Local assign = openAssign();
    shadowOf(assign).clickMenuItem(R.id.action_locations);
    Locations locations = opened(assign, Locations.class);
    // Clicks position 0, the only row ("Dock 1"). returnResult then delivers the finished
    // Locations screen's result code and intent to assign, as the system would after the picker
    // closes.
    shadowOf((android.widget.ListView) locations.findViewById(R.id.Locations_View)).performItemClick(0);
    returnResult(assign, locations);
    assertEquals("Dock 1", text(assign, R.id.Assign_Location));

    // The scanned text replaces "Dock 1" in the location field as it is.
    scan(assign, "Dock 7");
    assertEquals("Dock 7", text(assign, R.id.Assign_Location));
  }

  /** The scanner app answers as ZXing's does: SCAN_RESULT for request code 49374. */
  private void scan(Activity activity, String contents) {
    // Registers an activity for the SCAN action with the default category, so the intent the menu
    // item builds resolves to something. The scanner never runs: the test takes the intent the app
    // started and answers it with RESULT_OK and the scanned contents.
    ResolveInfo scanner = new ResolveInfo();
    scanner.activityInfo = new ActivityInfo();
    scanner.activityInfo.packageName = "com.google.zxing.client.android";
    scanner.activityInfo.name = "CaptureActivity";
    shadowOf(activity.getPackageManager()).addResolveInfoForIntent(
        new Intent("com.google.zxing.client.android.SCAN").addCategory(Intent.CATEGORY_DEFAULT), scanner);
    shadowOf(activity).clickMenuItem(R.id.action_barcode);
    // If the menu item started nothing, getNextStartedActivityForResult returns null and reading
    // .intent throws, which fails the test before the action check.
    Intent started = shadowOf(activity).getNextStartedActivityForResult().intent;
    assertEquals("com.google.zxing.client.android.SCAN", started.getAction());
    shadowOf(activity).receiveResult(started, Activity.RESULT_OK,
        new Intent().putExtra("SCAN_RESULT", contents).putExtra("SCAN_RESULT_FORMAT", "EAN_13"));
  }

  /** Settings as Assign_Local saves them, then the counting screen as its fab opens it. */
  private Collect_Inventory collect(boolean quantity, boolean serial, boolean batch, boolean validate,
      boolean geolocation, boolean photo, boolean material, boolean description, boolean automatic,
      boolean individual) {
    // Stores every flag for location "Aisle 1" in postSettings' parameter order, then builds
    // Collect_Inventory with no intent, so the screen's options and location come only from this
    // settings row. Later rows show Location "Aisle 1" because of it.
    db.postSettings("Aisle 1", b(quantity), b(serial), b(batch), b(validate), b(geolocation), b(photo),
        b(material), b(description), b(automatic), b(individual));
    return Robolectric.buildActivity(Collect_Inventory.class).setup().get();
  }

  /**
   * Settings flags are stored as bytes, so each boolean goes through the app's own conversion.
   */
  private static byte b(boolean value) {
    return Utils.booleanToByte(value);
  }

  private static void type(Activity a, int id, String value) {
    ((EditText) a.findViewById(id)).setText(value);
  }

  /**
   * Sends the soft keyboard's Next action. The tests show the form acting on it: from Code it
   * looks the item up, and from Quantity it records the count.
   */
  private static void next(Activity a, int id) {
    ((EditText) a.findViewById(id)).onEditorAction(EditorInfo.IME_ACTION_NEXT);
  }

  /**
   * Rows come in insertion order by _id, so row 0 is the earliest count. The caller must close the
   * cursor.
   */
  private Cursor counts() {
    return db.rawQuery("SELECT * FROM Physical_Counting ORDER BY _id", null);
  }

  /**
   * Quantity and material are on. An empty code on fab gives an invalid_code toast plus a
   * validation_error snackbar, and the unknown code 9999 gives item_not_found. The seeded 1001
   * fills description, price (in Utils.formatCurrency's format) and stock, shows the material
   * table and moves focus on to Quantity.
   */
  @Test
  public void codeIsCheckedAndAKnownItemFillsTheForm() {
    start();
    Collect_Inventory collect = collect(true, false, false, false, false, false, true, false, false, false);
    collect.findViewById(R.id.fab).performClick();
    assertTrue(toast().startsWith(collect.getString(R.string.invalid_code)));
    assertEquals(collect.getString(R.string.validation_error), snackbarText(collect));
    type(collect, R.id.Collect_Code, "9999");
    next(collect, R.id.Collect_Code);
    assertEquals(collect.getString(R.string.item_not_found), toast());
    type(collect, R.id.Collect_Code, "1001");
    next(collect, R.id.Collect_Code);
    assertEquals("Hex bolt M8", text(collect, R.id.Collect_Description));
    assertEquals(Utils.formatCurrency(0.35), text(collect, R.id.Collect_Price));
    assertEquals("1200", text(collect, R.id.Collect_Stock));
    assertEquals(View.VISIBLE, collect.findViewById(R.id.Collect_Table_Material).getVisibility());
    assertTrue(collect.findViewById(R.id.Collect_Quantity).hasFocus());
    // the code field switches between digits and text
    collect.findViewById(R.id.Collect_Keyboard).performClick();
    assertEquals(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PASSWORD,
        ((EditText) collect.findViewById(R.id.Collect_Code)).getInputType());
    collect.findViewById(R.id.Collect_Dialpad).performClick();
    assertEquals(InputType.TYPE_CLASS_NUMBER, ((EditText) collect.findViewById(R.id.Collect_Code)).getInputType());
  }

  /**
   * With only automatic on, Next on the code records a count of 1 with no quantity field. Notes
   * then reads last_counting, the code in brackets, the description and (1), ending in
   * record_inserted, and Code is cleared for the next scan. Scanning 1001 again ends Notes in
   * record_updated instead of adding a row.
   */
  @Test
  public void automaticModeCountsOneMoreOnTheSameRow() {
    start();
    Collect_Inventory collect = collect(false, false, false, false, false, false, false, false, true, false);
    type(collect, R.id.Collect_Code, "1001");
    next(collect, R.id.Collect_Code);
    assertTrue(text(collect, R.id.Collect_Notes).startsWith(
        collect.getString(R.string.last_counting) + " [1001] Hex bolt M8 (1)"));
    assertTrue(text(collect, R.id.Collect_Notes).endsWith(collect.getString(R.string.record_inserted)));
    assertEquals("", text(collect, R.id.Collect_Code));
    type(collect, R.id.Collect_Code, "1001");
    next(collect, R.id.Collect_Code);
    assertTrue(text(collect, R.id.Collect_Notes).endsWith(collect.getString(R.string.record_updated)));
    // A single row with Quantity 2 shows that the repeat scan added one to the existing row.
    Cursor rows = counts();
    assertEquals(1, rows.getCount());
    assertEquals("Aisle 1", rows.getString(rows.getColumnIndex("Location")));
    assertEquals(2, rows.getLong(rows.getColumnIndex("Quantity")));
    rows.close();
  }

  /**
   * In quantity mode, counting 1001 as 5 and then as 8 leaves one row holding 8, not 13: the later
   * count replaces the earlier one. In individual mode, two fab clicks for the same code give two
   * separate rows.
   */
  @Test
  public void countedQuantityReplacesTheRowUnlessIndividual() {
    start();
    Collect_Inventory collect = collect(true, false, false, false, false, false, false, false, false, false);
    for (String quantity : new String[] {"5", "8"}) {
      type(collect, R.id.Collect_Code, "1001");
      next(collect, R.id.Collect_Code);
      type(collect, R.id.Collect_Quantity, quantity);
      next(collect, R.id.Collect_Quantity);
    }
    Cursor rows = counts();
    assertEquals(1, rows.getCount());
    assertEquals(8, rows.getLong(rows.getColumnIndex("Quantity")));
    rows.close();

    // Built on the same database after a new settings row, so the first part's 1001 row is still
    // in the table; the later query filters by code 2002.
    Collect_Inventory individual = collect(false, false, false, false, false, false, false, false, false, true);
    for (int i = 0; i < 2; i++) {
      type(individual, R.id.Collect_Code, "2002");
      individual.findViewById(R.id.fab).performClick();
    }
    // Code 2002 was never seeded, yet each count is stored; only Code was typed before the fab.
    rows = db.rawQuery("SELECT * FROM Physical_Counting WHERE Code = ?", new String[] {"2002"});
    assertEquals(2, rows.getCount());
    rows.close();
    // an unknown code is added to the items with an empty description
    assertEquals(1, db.fetchItems("2002").getCount());
  }

  /**
   * Every required option is on, and code 2002 is unknown, so description is empty as well. One
   * fab click shows a single toast holding all six messages, moves focus to Description, the first
   * invalid field, and writes nothing. Once all the fields are filled, one row is stored.
   */
  @Test
  public void requiredFieldsAreRefusedEachWithItsOwnMessage() {
    start();
    Collect_Inventory collect = collect(true, true, true, true, false, true, false, true, false, true);
    type(collect, R.id.Collect_Code, "2002");
    collect.findViewById(R.id.fab).performClick();
    String shown = toast();
    for (int message : new int[] {R.string.invalid_description, R.string.invalid_quantity,
        R.string.invalid_serial, R.string.invalid_batch, R.string.invalid_validate, R.string.invalid_photo})
      assertTrue(shown, shown.contains(collect.getString(message)));
    assertTrue(collect.findViewById(R.id.Collect_Description).hasFocus());
    assertEquals(0, counts().getCount());

    type(collect, R.id.Collect_Description, "Pallet");
    type(collect, R.id.Collect_Quantity, "3");
    type(collect, R.id.Collect_Serial, "SN-1");
    type(collect, R.id.Collect_Batch, "B-7");
    type(collect, R.id.Collect_Validate, "2027-06-30");
    ((android.widget.TextView) collect.findViewById(R.id.Collect_Photo)).setText("/sdcard/DCIM/IMG_2.jpg");
    collect.findViewById(R.id.fab).performClick();
    Cursor rows = counts();
    assertEquals(1, rows.getCount());
    assertEquals("SN-1", rows.getString(rows.getColumnIndex("Serial")));
    assertEquals("2027-06-30", rows.getString(rows.getColumnIndex("Validate")));
    rows.close();
    // Notes marks the extra fields with SN, BN and VD and shows the photo by file name only,
    // without its directory.
    assertTrue(text(collect, R.id.Collect_Notes).contains("\nSN SN-1\nBN B-7\nVD 2027-06-30\nIMG_2.jpg\n"));
  }

  /**
   * Only geolocation is on. GPS is enabled and its last known location is set before
   * Collect_Inventory is built. The stored value is latitude,longitude,altitude with eight
   * decimals for each coordinate and a whole-number altitude, so -3.5 becomes -3.50000000 and
   * 650.0 becomes 650.
   */
  @Test
  public void geolocationIsStoredFromTheFix() {
    start(Manifest.permission.ACCESS_COARSE_LOCATION, Manifest.permission.ACCESS_FINE_LOCATION);
    LocationManager manager = (LocationManager) main.getSystemService(Activity.LOCATION_SERVICE);
    shadowOf(manager).setProviderEnabled(LocationManager.GPS_PROVIDER, true);
    Location fix = new Location(LocationManager.GPS_PROVIDER);
    fix.setLatitude(40.12345678);
    fix.setLongitude(-3.5);
    fix.setAltitude(650);
    shadowOf(manager).setLastKnownLocation(LocationManager.GPS_PROVIDER, fix);
    Collect_Inventory collect = collect(false, false, false, false, true, false, false, false, false, false);
    type(collect, R.id.Collect_Code, "1001");
    collect.findViewById(R.id.fab).performClick();
    Cursor rows = counts();
    assertEquals("40.12345678,-3.50000000,650", rows.getString(rows.getColumnIndex("Geolocation")));
    rows.close();
    // No location update listener is left registered once the count has been stored.
    assertTrue(shadowOf(manager).getLocationUpdateListeners().isEmpty()); // the tracker is dismissed
  }

  /** The device's media store: the camera app adds a row for each photo it takes. */
  public static class MediaStoreProvider extends ContentProvider {
    /**
     * An in-memory table whose columns cover the path, date taken and other image fields; query
     * passes the selection and order straight to SQLite.
     */
    private SQLiteDatabase images;

    @Override public boolean onCreate() {
      // create(null) opens a database held only in memory, so every test that registers the
      // provider starts with an empty images table.
      images = SQLiteDatabase.create(null);
      images.execSQL("CREATE TABLE images (_id INTEGER PRIMARY KEY, _data TEXT, bucket_display_name TEXT, datetaken INTEGER, mime_type TEXT)");
      return true;
    }
    @Override public Cursor query(Uri uri, String[] projection, String selection, String[] args, String order) {
      return images.query("images", projection, selection, args, null, null, order);
    }
    @Override public Uri insert(Uri uri, ContentValues values) {
      // Returns the given uri with the new row id appended, as a content insert does; delete and
      // update change nothing.
      return Uri.withAppendedPath(uri, Long.toString(images.insert("images", null, values)));
    }
    @Override public String getType(Uri uri) { return null; }
    @Override public int delete(Uri uri, String s, String[] a) { return 0; }
    @Override public int update(Uri uri, ContentValues v, String s, String[] a) { return 0; }
  }

  /**
   * Three media rows are inserted out of date order (1000, 3000, 2000), and the test expects the
   * one taken at 3000. That row is also the only file that exists, a 4 by 2 JPEG written to the
   * app's files directory. The camera answers RESULT_OK with no data intent, so the path must come
   * from the media rows, and it is stored with the count.
   */
  @Test
  public void photoPathIsTheNewestMediaRow() throws Exception {
    start(Manifest.permission.CAMERA, Manifest.permission.READ_EXTERNAL_STORAGE);
    // Registering under MediaStore.AUTHORITY routes both this test's inserts and the app's media
    // queries to the in-memory provider.
    Robolectric.setupContentProvider(MediaStoreProvider.class, MediaStore.AUTHORITY);
    File newest = new File(main.getFilesDir(), "IMG_9.jpg");
    android.graphics.Bitmap.createBitmap(4, 2, android.graphics.Bitmap.Config.ARGB_8888)
        .compress(android.graphics.Bitmap.CompressFormat.JPEG, 90, new java.io.FileOutputStream(newest));
    for (Object[] row : new Object[][] {{"/sdcard/DCIM/IMG_1.jpg", 1000L}, {newest.getPath(), 3000L}, {"/sdcard/DCIM/IMG_2.jpg", 2000L}}) {
      ContentValues values = new ContentValues();
      values.put(MediaStore.Images.Media.DATA, (String) row[0]);
      values.put(MediaStore.Images.ImageColumns.DATE_TAKEN, (Long) row[1]);
      main.getContentResolver().insert(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, values);
    }
    ResolveInfo camera = new ResolveInfo();
    camera.activityInfo = new ActivityInfo();
    camera.activityInfo.packageName = "com.android.camera";
    camera.activityInfo.name = "Camera";
    shadowOf(main.getPackageManager()).addResolveInfoForIntent(new Intent(MediaStore.ACTION_IMAGE_CAPTURE), camera);

    Collect_Inventory collect = collect(false, false, false, false, false, true, false, false, false, true);
    shadowOf(collect).clickMenuItem(R.id.action_photo);
    Intent started = shadowOf(collect).getNextStartedActivityForResult().intent;
    assertEquals(MediaStore.ACTION_IMAGE_CAPTURE, started.getAction());
    shadowOf(collect).receiveResult(started, Activity.RESULT_OK, null);
    // Collect_Photo shows the full path of the newest row, not only the file name that Notes uses.
    assertEquals(newest.getPath(), text(collect, R.id.Collect_Photo));
    android.graphics.drawable.Drawable shown = ((android.widget.ImageView) collect.findViewById(R.id.Collect_Photo_View)).getDrawable();
    assertEquals(4, shown.getIntrinsicWidth()); // a photo with no EXIF rotation is shown as taken
    assertEquals(2, shown.getIntrinsicHeight());
    type(collect, R.id.Collect_Code, "1001");
    collect.findViewById(R.id.fab).performClick();
    Cursor rows = counts();
    assertEquals(newest.getPath(), rows.getString(rows.getColumnIndex("Photo")));
    rows.close();
  }

  /**
   * Recording an error before a screen opens puts it in the state a failed database open leaves.
   * Assign_Local shows the recorded text as a toast, its fab still answers with location_required,
   * and a scan result is handled without throwing.
   */
  @Test
  public void aDatabaseErrorLeavesTheFormUnboundAndItsButtonsAnswerSafely() {
    start();
    Db.appendError("disk I/O error"); // as opening the database records it
    Assign_Local assign = openAssign();
    assertEquals("disk I/O error", toast());
    assign.findViewById(R.id.fab).performClick();
    assertEquals(assign.getString(R.string.location_required), snackbarText(assign));
    scan(assign, "Dock 7");
    // Recorded again so that Collect_Inventory also opens in the error state. Its fab answers with
    // validation_error, and a scanned known code writes no row.
    Db.appendError("disk I/O error");
    Collect_Inventory collect = collect(true, false, false, false, false, false, false, false, false, false);
    collect.findViewById(R.id.fab).performClick();
    assertEquals(collect.getString(R.string.validation_error), snackbarText(collect));
    scan(collect, "1001");
    assertEquals(0, counts().getCount());
  }

  /**
   * Picking the first Material_Items row fills Code with 1001 and moves focus to Quantity. A
   * scanned 13-digit code then replaces it exactly.
   */
  @Test
  public void codeComesFromTheItemsListOrTheScanner() {
    start();
    Collect_Inventory collect = collect(true, false, false, false, false, false, false, false, false, false);
    shadowOf(collect).clickMenuItem(R.id.action_items);
    Material_Items items = opened(collect, Material_Items.class);
    shadowOf((android.widget.ListView) items.findViewById(R.id.Material_Items_View)).performItemClick(0);
    returnResult(collect, items);
    assertEquals("1001", text(collect, R.id.Collect_Code));
    assertTrue(collect.findViewById(R.id.Collect_Quantity).hasFocus());

    scan(collect, "7891234567895");
    assertEquals("7891234567895", text(collect, R.id.Collect_Code));
  }
}
