/*
 * Lists the stored physical locations and lets the caller pick one, delete some, share them or ask
 * for a download. A tap returns the row's _id and Name as the activity result; a long press
 * deletes that row after a yes/no prompt. The menu offers a CSV share of the whole table or
 * erasing it all, and the floating button finishes with the result code Db.ACTIVITY_DOWNLOAD. The
 * cursor field holds the query that is bound to the list; fillData replaces it, and the click
 * handler and shareData both read it.
 */
package app.brisatro.inventory;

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

public class Locations extends AppCompatActivity {

    private ListView listView;
    private TextView listEmpty;
    private DbConn dbConn;
    private Cursor cursor;
    ProgressDialog progressDialog;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.locations);
        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        dbConn = new DbConn(this);
        // The connection stays open for the whole life of the activity and is closed in onDestroy.
        dbConn.open();
        // If opening the database left messages in Db.ERR, they are shown and the list is not set
        // up.
        if(Db.ERR.length() > 0) Db.toastError(this);
        else {
            listView = (ListView) findViewById(R.id.Locations_View);
            listEmpty = (TextView) findViewById(R.id.Locations_Empty);
            listView.setEmptyView(listEmpty);
            listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {

                @Override
                public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                    Intent intent = new Intent();
                    // With a SimpleCursorAdapter, id is the row's _id column, so the caller
                    // receives the database key and not the list position.
                    intent.putExtra("_id", id);
                    // The shared cursor has to be moved to the tapped row before its Name column
                    // is read.
                    cursor.moveToPosition(position);
                    intent.putExtra("Name", cursor.getString(cursor.getColumnIndex("Name")));
                    setResult(RESULT_OK, intent);
                    finish();
                }
            });
            listView.setLongClickable(true);
            listView.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {
                @Override
                public boolean onItemLongClick(AdapterView<?> parent, View view, final int position, final long id) {
                    new AlertDialog.Builder(Locations.this).setMessage(R.string.delete)
                            .setPositiveButton(R.string.yes, new DialogInterface.OnClickListener() {
                                public void onClick(DialogInterface dialog, int whichButton) {
                                    dbConn.deleteLocations(id);
                                    // Refilling requeries the table, so the deleted row disappears
                                    // from the list.
                                    fillData();
                                }
                            })
                            .setNegativeButton(R.string.no, new DialogInterface.OnClickListener() {
                                public void onClick(DialogInterface dialog, int whichButton) {}
                            })
                            .show();
                    // Returning true consumes the long press, so the normal tap handler does not
                    // also fire and finish the activity.
                    return true;
                }
            });
            fillData();
        }
        FloatingActionButton fab = (FloatingActionButton) findViewById(R.id.fab);
        fab.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Snackbar.make(view, getString(R.string.downloading), Snackbar.LENGTH_LONG).setAction(getString(R.string.action), null).show();
                // The caller receives this result code instead of a selection, and starting the
                // download is left to it.
                setResult(Db.ACTIVITY_DOWNLOAD);
                finish();
            }
        });

        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
    }

    @Override
    protected void onDestroy() {
        // Closes the cursor currently bound to the list, then the database.
        if (cursor != null) cursor.close();
        dbConn.close();
        super.onDestroy();
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.locations, menu);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();
        switch (id){
            case R.id.action_share:
                shareData();
                break;
            case R.id.action_delete:
                deleteData();
                break;
        }
        // The superclass result is returned even after one of the two actions has been handled.
        return super.onOptionsItemSelected(item);
    }

    public void fillData() {
        // The old cursor is closed before it is replaced, so each refill keeps only one query
        // open.
        if (cursor != null) cursor.close();
        cursor = dbConn.fetchAllLocations();
        String[] from = new String[] {"Name"};
        int[] to = new int[] {R.id.Location_Name};
        SimpleCursorAdapter items = new SimpleCursorAdapter(this, R.layout.locations_row, cursor, from, to);
        listView.setAdapter(items);
    }

    private void shareData() {
        if (cursor != null) {
            // An empty table or a missing cursor only adds a no_data message, which the toast at
            // the end shows.
            if (cursor.getCount() > 0) {
                progressDialog = new ProgressDialog(Locations.this);
                progressDialog.setCancelable(false);
                progressDialog.setIndeterminate(true);
                progressDialog.setMessage(getString(R.string.preparing));
                progressDialog.show();
                // Building the CSV of the whole table runs off the UI thread; the dialog blocks
                // input until the share chooser has been started.
                new Thread(new Runnable() {
                    public void run() {
                        String timestamp = Utils.getTimeStamp();
                        // The subject and chooser title carry a timestamp, for example LOC_CSV_
                        // followed by the value from Utils.getTimeStamp.
                        String subject = "LOC_CSV_" + timestamp;
                        String fileContents = dbConn.csvTable("Physical_Locations");
                        Intent sendIntent = new Intent();
                        sendIntent.setAction(Intent.ACTION_SEND);
                        sendIntent.setType("text/csv");
                        sendIntent.putExtra(Intent.EXTRA_SUBJECT, subject);
                        sendIntent.putExtra(Intent.EXTRA_TEXT, fileContents);
                        startActivity(Intent.createChooser(sendIntent, subject));
                        progressDialog.dismiss();
                    }
                }).start();

            } else {
                Db.appendError(getString(R.string.no_data));
            }
        } else {
            Db.appendError(getString(R.string.no_data));
        }
        // This runs right after the thread starts, so it shows only messages that are already in
        // the buffer, such as no_data.
        Db.toastError(this);
    }

    private void deleteData () {
        new AlertDialog.Builder(this).setMessage(R.string.erase_data)
                .setPositiveButton(R.string.yes, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int whichButton) {
                        dbConn.deleteAllLocations();
                        // RESULT_CANCELED tells the caller that nothing was picked; the activity
                        // then restarts with its own intent so that it shows the now empty list.
                        setResult(RESULT_CANCELED);
                        finish();
                        startActivity(getIntent());
                    }
                })
                .setNegativeButton(R.string.no, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int whichButton) {}
                })
                .show();
    }
}
