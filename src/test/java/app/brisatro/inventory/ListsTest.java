/*
 * Exercises the three list screens with rows seeded through DbConn, reaching each one the way the
 * app does: Locations from Assign_Local's menu, Material_Items from Collect_Inventory's menu, and
 * Collected_Data from Main's menu. Rows are read after the ListView's items are laid out, a long
 * press followed by confirming the dialog deletes one row, and sharing is awaited because the CSV
 * intent is started from another thread. Delete-all is expected to finish the screen and start it
 * again.
 */
package app.brisatro.inventory;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.widget.ImageView;
import android.widget.ListView;

import java.io.File;

import org.junit.Test;
import org.robolectric.shadows.ShadowToast;

/** Locations, Material_Items and Collected_Data, opened from where the app opens them. */
public class ListsTest extends AppTestCase {

  /**
   * Opened on Main's context in start; used to seed rows and to check deletions.
   */
  private DbConn db;

  private void start() {
    startMain();
    db = new DbConn(main).open();
  }

  /**
   * populateItems lays the adapter's rows out as children so getChildAt can reach them. It must be
   * called again after the data changes, as after the deletion.
   */
  private static ListView list(Activity a, int id) {
    ListView view = (ListView) a.findViewById(id);
    shadowOf(view).populateItems();
    return view;
  }

  /**
   * position is a child index, which matches the adapter position here because populateItems lays
   * out every row.
   */
  private static String row(ListView list, int position, int id) {
    return ((android.widget.TextView) list.getChildAt(position).findViewById(id)).getText().toString();
  }

  /** Long-presses a row and confirms the question that follows. */
  private static void longPressAndConfirm(ListView list, int position) {
    // Calls the listener directly with the adapter's item id, the same arguments a real long press
    // passes.
    list.getOnItemLongClickListener().onItemLongClick(list, list.getChildAt(position), position,
        list.getAdapter().getItemId(position));
    confirm();
  }

  /** The CSV the share started on its own thread, from the chooser or straight. */
  private String shared(Activity a, boolean chooser) throws Exception {
    // await idles the main looper and polls until some activity has been started. With chooser
    // set, the ACTION_SEND intent is taken out of the chooser's EXTRA_INTENT.
    Intent started = await(() -> shadowOf(a).getNextStartedActivity());
    if (chooser) {
      assertEquals(started.toString(), Intent.ACTION_CHOOSER, started.getAction());
      started = started.getParcelableExtra(Intent.EXTRA_INTENT);
    }
    assertEquals(Intent.ACTION_SEND, started.getAction());
    return started.getStringExtra(Intent.EXTRA_TEXT);
  }

  /**
   * Confirming delete-all must finish this screen and start a new one with the same component, so
   * the list reopens empty.
   */
  private void deleteAll(Activity a) {
    shadowOf(a).clickMenuItem(R.id.action_delete);
    confirm();
    assertTrue(a.isFinishing());
    assertEquals(a.getIntent().getComponent(), shadowOf(a).getNextStartedActivity().getComponent());
  }

  private Locations openLocations() {
    Assign_Local assign = openAssign();
    shadowOf(assign).clickMenuItem(R.id.action_locations);
    return opened(assign, Locations.class);
  }

  /**
   * The locations get ids 1 to 3 in insertion order, and the list shows them sorted by name.
   * Long-pressing position 1 deletes "Cold room", which leaves "dock 2" at position 1. The CSV
   * keeps the original ids (2, then 1) in list order. Picking a row returns RESULT_OK with its _id
   * and Name, and the fab returns Db.ACTIVITY_DOWNLOAD as the result code.
   */
  @Test
  public void locationsPickDeleteShareAndDownload() throws Exception {
    start();
    for (String name : new String[] {"dock 2", "Aisle 1", "Cold room"}) db.insertLocations(name);
    Locations locations = openLocations();
    ListView view = list(locations, R.id.Locations_View);
    assertEquals(3, view.getAdapter().getCount());
    assertEquals("Aisle 1", row(view, 0, R.id.Location_Name));
    longPressAndConfirm(view, 1);
    view = list(locations, R.id.Locations_View);
    assertEquals("dock 2", row(view, 1, R.id.Location_Name));

    shadowOf(locations).clickMenuItem(R.id.action_share);
    assertEquals("\"Id\";\"Name\"\n2;\"Aisle 1\"\n1;\"dock 2\"\n", shared(locations, true));

    shadowOf(view).performItemClick(1);
    Intent picked = shadowOf(locations).getResultIntent();
    assertEquals(Activity.RESULT_OK, shadowOf(locations).getResultCode());
    assertEquals(1, picked.getLongExtra("_id", 0));
    assertEquals("dock 2", picked.getStringExtra("Name"));

    Locations again = openLocations();
    again.findViewById(R.id.fab).performClick();
    assertEquals(Db.ACTIVITY_DOWNLOAD, shadowOf(again).getResultCode());
    deleteAll(openLocations());
    // After delete-all, fetchArrayLocations returns null rather than an empty array.
    assertEquals(null, db.fetchArrayLocations());
  }

  private Material_Items openItems() {
    // Saves settings with location "Aisle 1" and quantity on, so Assign_Local's fab passes
    // validation and opens Collect_Inventory.
    db.postSettings("Aisle 1", (byte) 1, (byte) 0, (byte) 0, (byte) 0, (byte) 0, (byte) 0, (byte) 0,
        (byte) 0, (byte) 0, (byte) 0);
    Assign_Local assign = openAssign();
    assign.findViewById(R.id.fab).performClick();
    Collect_Inventory collect = opened(assign, Collect_Inventory.class);
    shadowOf(collect).clickMenuItem(R.id.action_items);
    return opened(collect, Material_Items.class);
  }

  /**
   * The list puts "a-1" before "B-2" even though 'B' sorts before 'a' in ASCII, so codes are
   * ordered without regard to case. A price or stock of 0 is shown as an empty cell, while -3 is
   * shown. The CSV still writes 12.5, 0 and -3 as plain unquoted numbers, and this share starts
   * without a chooser.
   */
  @Test
  public void materialItemsFormatPickDeleteShareAndDownload() throws Exception {
    start();
    db.insertItems("B-2", "Washer", 0, -3);
    db.insertItems("a-1", "Bolt", 12.5, 0);
    db.insertItems("C-3", "Nut", 0.2, 40);
    Material_Items items = openItems();
    ListView view = list(items, R.id.Material_Items_View);
    assertEquals("a-1", row(view, 0, R.id.Item_Code));
    assertEquals("Bolt", row(view, 0, R.id.Item_Description));
    assertEquals(Utils.formatCurrency(12.5), row(view, 0, R.id.Item_Price));
    assertEquals("", row(view, 0, R.id.Item_Stock));
    assertEquals("", row(view, 1, R.id.Item_Price));
    assertEquals("-3", row(view, 1, R.id.Item_Stock));

    longPressAndConfirm(view, 2);
    assertEquals(0, db.fetchItems("C-3").getCount());
    shadowOf(items).clickMenuItem(R.id.action_share);
    assertEquals("\"Id\";\"Part_Number\";\"Description\";\"Price\";\"Stock\"\n2;\"a-1\";\"Bolt\";12.5;0\n1;\"B-2\";\"Washer\";0;-3\n",
        shared(items, false));

    view = list(items, R.id.Material_Items_View);
    shadowOf(view).performItemClick(1);
    assertEquals("B-2", shadowOf(items).getResultIntent().getStringExtra("Part_Number"));

    Material_Items again = openItems();
    again.findViewById(R.id.fab).performClick();
    assertEquals(Db.ACTIVITY_DOWNLOAD, shadowOf(again).getResultCode());
    deleteAll(openItems());
    assertEquals(0, db.fetchAllItems().getCount());
  }

  /**
   * Opens Collected_Data from Main's menu and builds it from the intent Main used.
   */
  private Collected_Data openCollected() {
    shadowOf(main).clickMenuItem(R.id.action_collected_data);
    return opened(main, Collected_Data.class);
  }

  /**
   * With no counts, the fab shows no_data and the screen stays open. The first count joins item
   * 1001's description and shows its photo by file name; 2002 has no item, so its description is
   * empty. Clicking a row with no photo shows no toast, while the row with a photo shows a toast
   * whose view is an ImageView. Deleting position 2 removes the Aisle 2 row. In the CSV, null
   * fields are written as empty and unquoted, and the photo appears as a file name. The fab
   * returns Db.ACTIVITY_UPLOAD.
   */
  @Test
  public void collectedDataJoinsShowsPhotoDeletesSharesAndUploads() throws Exception {
    start();
    Collected_Data empty = openCollected();
    empty.findViewById(R.id.fab).performClick();
    assertEquals(empty.getString(R.string.no_data), snackbarText(empty));
    assertFalse(empty.isFinishing());

    File photo = new File(main.getFilesDir(), "IMG_5.jpg");
    android.graphics.Bitmap.createBitmap(2, 2, android.graphics.Bitmap.Config.ARGB_8888)
        .compress(android.graphics.Bitmap.CompressFormat.JPEG, 90, new java.io.FileOutputStream(photo));
    db.insertItems("1001", "Hex bolt", 0.35, 10);
    db.insertCounting("Aisle 1", "1001", 4, null, null, null, null, photo.getPath(), "T1");
    db.insertCounting("Aisle 1", "2002", 1, null, null, null, null, null, "T2");
    db.insertCounting("Aisle 2", "1001", 2, null, null, null, null, null, "T3");
    Collected_Data collected = openCollected();
    ListView view = list(collected, R.id.List_View);
    assertEquals("Hex bolt", row(view, 0, R.id.Column_Description));
    assertEquals("IMG_5.jpg", row(view, 0, R.id.Column_Photo));
    assertEquals("", row(view, 1, R.id.Column_Description));

    shadowOf(view).performItemClick(1);
    assertEquals(null, ShadowToast.getLatestToast());
    shadowOf(view).performItemClick(0);
    assertTrue(ShadowToast.getLatestToast().getView() instanceof ImageView);

    longPressAndConfirm(view, 2);
    assertEquals(2, list(collected, R.id.List_View).getAdapter().getCount());
    shadowOf(collected).clickMenuItem(R.id.action_share);
    assertEquals("\"Id\";\"Location\";\"Code\";\"Description\";\"Quantity\";\"Serial\";\"Batch\";\"Validate\";\"Geolocation\";\"Photo\";\"UTC\"\n"
        + "1;\"Aisle 1\";\"1001\";\"Hex bolt\";4;;;;;\"IMG_5.jpg\";\"T1\"\n"
        + "2;\"Aisle 1\";\"2002\";;1;;;;;;\"T2\"\n", shared(collected, true));

    collected.findViewById(R.id.fab).performClick();
    assertEquals(Db.ACTIVITY_UPLOAD, shadowOf(collected).getResultCode());
    deleteAll(openCollected());
    assertEquals(0, db.fetchAllCounting().getCount());
    // Even when its list was never set up, the fab answers with no_data instead of failing.
    Db.appendError("disk I/O error"); // opening the database recorded it: the list is never set up
    Collected_Data unset = openCollected();
    unset.findViewById(R.id.fab).performClick();
    assertEquals(unset.getString(R.string.no_data), snackbarText(unset));
  }
}
