/*
 * Shows the material item rows from the database in a list and hands the choice back to the
 * calling activity through the result. fillData builds the cursor and adapter, and the list's tap
 * handler reads the same cursor field. A tap returns RESULT_OK with the row id and part number. A
 * long press deletes one row after confirmation and refills the list. The menu erases all rows or
 * shares the table as CSV text. The floating button finishes with Db.ACTIVITY_DOWNLOAD as the
 * result code, which Main's onActivityResult answers by starting a Download when none is running.
 */
package app.brisatro.inventory;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.os.Bundle;
import android.support.design.widget.FloatingActionButton;
import android.support.design.widget.Snackbar;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.SimpleCursorAdapter;
import android.widget.TextView;

/**
 * Material Items
 *
 * Allows the end-user to browse and select the material items
 *
 */

public class Material_Items extends AppCompatActivity {

  // Activity Objects
  ProgressDialog progressDialog;

  // Activity Variables
  private Cursor cursor;
  /**
   * Opened in onCreate and closed in onDestroy; the click listeners and the share thread all use
   * this one connection.
   */
  private DbConn dbConn;
  private TextView listEmpty;
  private ListView listView;

  @Override
  protected void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    setContentView(R.layout.material_items);
    // Set the Toolbar
    Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
    setSupportActionBar(toolbar);
    // Open the database
    dbConn = new DbConn(this);
    dbConn.open();
    // A non-empty Db.ERR after open means the list is never set up and cursor stays null, though
    // the floating button below is still wired.
    if (Db.ERR.length() > 0) {
      Db.toastError(this);
    } else {
      // New Variables
      listView = (ListView) findViewById(R.id.Material_Items_View);
      listEmpty = (TextView) findViewById(R.id.Material_Items_Empty);
      // The empty view is shown in place of the list whenever the adapter has no rows, e.g. after
      // all items are erased.
      listView.setEmptyView(listEmpty);
      // Set List View Row Click Event
      listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
        @Override
        public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
          Intent resultIntent = new Intent();
          // The id is the adapter's row id, which SimpleCursorAdapter reads from the cursor's _id
          // column.
          resultIntent.putExtra("_id", id);
          // The cursor field is the one bound to the adapter, so it must be moved to the tapped
          // position before reading the part number.
          cursor.moveToPosition(position);
          String partNumber =
              cursor.getString(cursor.getColumnIndex("Part_Number") );
          resultIntent.putExtra("Part_Number", partNumber);
          setResult(Activity.RESULT_OK, resultIntent);
          finish();
        }
      });
      // Set List View Long Click Event
      listView.setLongClickable(true);
      listView.setOnItemLongClickListener(
          new AdapterView.OnItemLongClickListener() {
            @Override
            public boolean onItemLongClick(AdapterView<?> parent,
                                           View v, int position, final long recId) {
              //noinspection Convert2Lambda
              new AlertDialog.Builder(Material_Items.this)
                  .setMessage(R.string.delete)
                  .setPositiveButton(R.string.yes, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                      // recId is the row id of the long-pressed row; fillData then builds a fresh
                      // cursor and adapter so the deleted row disappears.
                      dbConn.deleteItems(recId);
                      fillData();
                    }
                  })
                  .setNegativeButton(R.string.no, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                    }
                  })
                  .show();
              // Returning true consumes the long press, so the normal click handler does not also
              // fire and finish the activity.
              return true;
            }
          });
      // Populate Data List
      fillData();
    }
    // Set the Navigation Button
    FloatingActionButton fab = (FloatingActionButton) findViewById(R.id.fab);
    fab.setOnClickListener(new View.OnClickListener() {
      @Override
      public void onClick(View view) {
        Snackbar.make(view, getString(R.string.downloading),
            Snackbar.LENGTH_LONG)
            .setAction(getString(R.string.action), null).show();
        // 81 asks the caller to start a download
        setResult(Db.ACTIVITY_DOWNLOAD);
        // No data Intent goes with this result; only the result code carries the request, and
        // Main's switch on resultCode reacts to it.
        finish();
      }
    });
    // Use the arrow for Navigating Back
    getSupportActionBar().setDisplayHomeAsUpEnabled(true);
  }

  @Override
  protected void onDestroy() {
    // cursor is still null when onCreate took the database error branch, since fillData never ran.
    if (cursor != null) {
      cursor.close();
    }
    dbConn.close();
    super.onDestroy();
  }

  @Override
  public boolean onCreateOptionsMenu(Menu menu) {
    // Inflate the menu; this adds items to the action bar if it is present.
    getMenuInflater().inflate(R.menu.material_items, menu);
    return true;
  }

  @Override
  public boolean onOptionsItemSelected(MenuItem item) {
    // Handle item selection
    switch (item.getItemId()) {
      case R.id.action_delete:
        // Delete the Material Items
        deleteData();
        break;
      case R.id.action_share:
        // Share the Material Items
        shareData();
        break;
    }
    // The base class result is returned even for the two handled items, so the menu choice is not
    // marked as consumed here.
    return super.onOptionsItemSelected(item);
  }

  //Fill the list view with the material items
  public void fillData() {
    // Get all the data from the database and create the cursor
    if (cursor != null) cursor.close();
    // The old cursor is closed first so each refill leaves only one open cursor; the new adapter
    // below replaces the one that held it.
    cursor = dbConn.fetchAllItems();
    String[] from = new String[]{"Part_Number", "Description",
        "Price", "Stock"};
    int[] to = new int[]{R.id.Item_Code, R.id.Item_Description,
        R.id.Item_Price, R.id.Item_Stock};
    SimpleCursorAdapter itemMaster =
        new SimpleCursorAdapter(this,
            R.layout.material_items_row,
            cursor, from, to);
    //Alter column data for certain columns
    itemMaster.setViewBinder(new SimpleCursorAdapter.ViewBinder() {
      @Override
      public boolean setViewValue(View view, Cursor cursor, int columnIndex) {
        // Returning true tells the adapter this column is already bound; returning false, as for
        // Part_Number and Description, leaves the default text binding.
        if (columnIndex == cursor.getColumnIndexOrThrow("Price")) {
          TextView price = (TextView) view;
          double number = cursor.getDouble(cursor.getColumnIndex("Price"));
          // Zero or a negative price shows no_text; e.g. 0.0 shows no_text, while 12.5 goes
          // through Utils.formatCurrency.
          if (number > 0) {
            price.setText(Utils.formatCurrency(number));
          } else {
            price.setText(getString(R.string.no_text));
          }
          return true;
        } else if (columnIndex == cursor.getColumnIndexOrThrow("Stock")) {
          TextView stock = (TextView) view;
          long number = cursor.getLong(cursor.getColumnIndex("Stock"));
          // Only a stock of exactly 0 is blanked; a negative count such as -3 is still shown as
          // "-3".
          if (number != 0) {
            stock.setText(Long.toString(number));
          } else {
            stock.setText(getString(R.string.no_text));
          }
          return true;
        }
        return false;
      }
    });
    listView.setAdapter(itemMaster);
  }

  //Share the material items as CSV text
  private void shareData() {
    // With a null or empty cursor nothing is shared, and the no_data message is queued for the
    // toastError call at the end.
    if (cursor != null) {
      if (cursor.getCount() > 0) {
        // The dialog cannot be cancelled by the user; the worker thread dismisses it after
        // launching the share Intent.
        progressDialog = new ProgressDialog(this);
        progressDialog.setCancelable(false);
        progressDialog.setIndeterminate(true);
        progressDialog.setMessage(getString(R.string.preparing));
        progressDialog.show();
        // Build the CSV text and launch the share application on a
        // separate thread
        new Thread(new Runnable() {
          @Override
          public void run() {
            // Create the text for sharing
            String fileValues = dbConn.csvTable("Material_Items");
            Intent dataShare = new Intent();
            dataShare.setAction(Intent.ACTION_SEND);
            dataShare.setType("text/plain");
            dataShare.putExtra(Intent.EXTRA_TEXT, fileValues);
            startActivity(dataShare);
            progressDialog.dismiss();
          }
        }).start();
      } else {
        Db.appendError(getString(R.string.no_data));
      }
    } else {
      Db.appendError(getString(R.string.no_data));
    }
    Db.toastError(this);
  }

  //Erase the material items from the database
  private void deleteData() {
    //noinspection Convert2Lambda
    new AlertDialog.Builder(this)
        .setMessage(R.string.erase_data)
        .setPositiveButton(R.string.yes, new DialogInterface.OnClickListener() {
          @Override
          public void onClick(DialogInterface dialog, int which) {
            // After erasing every row the activity finishes and starts itself again from its own
            // Intent, so the list is rebuilt from an empty table, while the caller receives
            // RESULT_CANCELED.
            dbConn.deleteAllItems();
            setResult(Activity.RESULT_CANCELED);
            finish();
            startActivity(getIntent());
          }
        })
        .setNegativeButton(R.string.no, new DialogInterface.OnClickListener() {
          @Override
          public void onClick(DialogInterface dialog, int which) {
          }
        })
        .show();
  }

}
