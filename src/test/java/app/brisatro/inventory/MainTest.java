/*
 * Checks Main and the screens it opens: the database with its five tables on first start, the
 * unregistered label and menu, navigation to each screen without a recorded error, the logo's
 * browser intent, About's fields, the permission request and the backup signal on destroy. Db's
 * static ERR, DataChanged and REGISTERED_OK are reset by AppTestCase before each test, so a value
 * set in one test does not carry into the next.
 */
package app.brisatro.inventory;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.backup.BackupManager;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.provider.Settings;
import android.view.View;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;

public class MainTest extends AppTestCase {

  /**
   * The exact permissions, in this order, that the permissions menu item is expected to request
   * with request code 90.
   */
  private static final String[] PERMISSIONS = {
      Manifest.permission.ACCESS_COARSE_LOCATION, Manifest.permission.ACCESS_FINE_LOCATION,
      Manifest.permission.ACCESS_NETWORK_STATE, Manifest.permission.CAMERA,
      Manifest.permission.GET_ACCOUNTS, Manifest.permission.INTERNET,
      Manifest.permission.READ_EXTERNAL_STORAGE};

  /**
   * Opens the app's database file directly, read-only, and counts how many of the five expected
   * table names exist, without going through the app's own helper.
   */
  @Test
  public void startCreatesTheDatabaseAndShowsTheUnregisteredLabel() {
    startMain();
    SQLiteDatabase db = SQLiteDatabase.openDatabase(
        main.getDatabasePath(Db.DATABASE_NAME).getPath(), null, SQLiteDatabase.OPEN_READONLY);
    Cursor tables = db.rawQuery("SELECT name FROM sqlite_master WHERE type = 'table' AND name IN (?, ?, ?, ?, ?)",
        new String[] {"Users_License", "Physical_Counting", "Material_Items", "Physical_Locations", "Settings"});
    assertEquals(5, tables.getCount());
    tables.close();
    db.close();
    assertEquals(View.VISIBLE, main.findViewById(R.id.Main_Unregistered).getVisibility());
    assertFalse(Db.REGISTERED_OK);
    assertTrue(main.getSupportActionBar().isShowing());
    // A fresh MenuBuilder passed to onCreateOptionsMenu lets the test check which items are
    // visible without an action bar menu being shown.
    android.support.v7.view.menu.MenuBuilder menu = new android.support.v7.view.menu.MenuBuilder(main);
    main.onCreateOptionsMenu(menu);
    for (int item : new int[] {R.id.action_about, R.id.action_collected_data, R.id.action_communications,
        R.id.action_permissions, R.id.action_registration})
      assertTrue(menu.findItem(item).isVisible());
  }

  /**
   * Each opened call takes its start off both of the opener's lists, so every following click is
   * checked against its own start only. ERR still empty at the end means no screen recorded a
   * database error while opening.
   */
  @Test
  public void everyScreenOpensFromWhereTheAppOpensIt() {
    startMain();
    shadowOf(main).clickMenuItem(R.id.action_about);
    opened(main, About.class);
    shadowOf(main).clickMenuItem(R.id.action_collected_data);
    opened(main, Collected_Data.class);
    shadowOf(main).clickMenuItem(R.id.action_communications);
    opened(main, Communications.class);
    shadowOf(main).clickMenuItem(R.id.action_registration);
    opened(main, Registration.class);
    Assign_Local assign = openAssign();
    shadowOf(assign).clickMenuItem(R.id.action_locations);
    opened(assign, Locations.class);
    ((android.widget.EditText) assign.findViewById(R.id.Assign_Location)).setText("Aisle 1");
    assign.findViewById(R.id.fab).performClick();
    Collect_Inventory collect = opened(assign, Collect_Inventory.class);
    shadowOf(collect).clickMenuItem(R.id.action_items);
    opened(collect, Material_Items.class);
    assertEquals("", Db.ERR.toString());
  }

  @Test
  public void logoOpensTheMakersSite() {
    startMain();
    main.findViewById(R.id.Main_Logo).performClick();
    Intent browser = shadowOf(main).getNextStartedActivity();
    assertEquals(Intent.ACTION_VIEW, browser.getAction());
    assertEquals("http://" + main.getString(R.string.app_site), browser.getDataString());
  }

  @Test
  public void aboutShowsVersionDeviceAndUnregisteredNotice() {
    // The first About is opened before any Android id is set, so its UID line is empty. After
    // putString sets one, Main is started again and a new About shows it, together with the device
    // and OS lines built from Build fields.
    startMain(); // on a device that gives no Android id the line stays empty
    shadowOf(main).clickMenuItem(R.id.action_about);
    assertEquals("", text(opened(main, About.class), R.id.About_UID));
    Settings.Secure.putString(RuntimeEnvironment.getApplication().getContentResolver(),
        Settings.Secure.ANDROID_ID, "9774d56d682e549c");
    startMain();
    shadowOf(main).clickMenuItem(R.id.action_about);
    About about = opened(main, About.class);
    assertEquals("Version 1.0.0.16 (17)", text(about, R.id.About_Version));
    assertEquals(android.os.Build.MANUFACTURER + " " + android.os.Build.MODEL, text(about, R.id.About_Device));
    assertEquals("Android " + android.os.Build.VERSION.RELEASE, text(about, R.id.About_OS));
    assertEquals("9774d56d682e549c", text(about, R.id.About_UID));
    assertEquals(View.VISIBLE, about.findViewById(R.id.About_Unregistered).getVisibility());
    // The fab only finishes About; nothing is started.
    about.findViewById(R.id.fab).performClick();
    assertTrue(about.isFinishing());
  }

  /**
   * Refusing all seven permissions in the result callback shows permission_denied. After they are
   * granted in the environment, the same menu item answers with permission_granted.
   */
  @Test
  public void permissionsAreRequestedUntilAllAreGranted() {
    startMain();
    shadowOf(main).clickMenuItem(R.id.action_permissions);
    ShadowActivity.PermissionsRequest request = shadowOf(main).getLastRequestedPermission();
    assertEquals(90, request.requestCode);
    assertArrayEquals(PERMISSIONS, request.requestedPermissions);
    int[] refused = new int[PERMISSIONS.length];
    java.util.Arrays.fill(refused, PackageManager.PERMISSION_DENIED);
    main.onRequestPermissionsResult(90, PERMISSIONS, refused);
    assertEquals(main.getString(R.string.permission_denied), toast());

    shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(PERMISSIONS);
    shadowOf(main).clickMenuItem(R.id.action_permissions);
    assertEquals(main.getString(R.string.permission_granted), toast());
  }

  /**
   * Setting up Main for the first time writes the licence row and raises Db.DataChanged.
   * Destroying it then marks backup data as changed and clears the flag.
   */
  @Test
  public void destroyingMainSignalsBackupAfterAWrite() {
    ActivityController<Main> controller = Robolectric.buildActivity(Main.class).setup();
    assertTrue(Db.DataChanged); // the first start writes the licence row
    controller.destroy();
    BackupManager backup = new BackupManager(RuntimeEnvironment.getApplication());
    assertTrue(shadowOf(backup).isDataChanged());
    assertFalse(Db.DataChanged);
  }
}
