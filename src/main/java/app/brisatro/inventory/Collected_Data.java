/*
 * Lists the counted rows of Physical_Counting, each joined to its item description, and lets the
 * user preview a row's photo, delete one row or all rows, share the rows as CSV, or return an
 * upload request to the caller. onCreate opens a DbConn and, only when Db.ERR is empty, wires the
 * list listeners and calls fillData. fillData sets the shared cursor and sql fields, which the
 * click handlers and shareData then read. onDestroy closes that cursor and the connection.
 */
package app.brisatro.inventory;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.support.design.widget.FloatingActionButton;
import android.support.design.widget.Snackbar;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.SimpleCursorAdapter;
import android.widget.TextView;
import android.widget.Toast;

import java.io.File;

public class Collected_Data extends AppCompatActivity {
    /**
     * Opened in onCreate and closed in onDestroy; the delete, query and CSV calls all go through
     * it.
     */
    private DbConn dbConn;
    ProgressDialog progressDialog;
    /**
     * The activity owns this cursor. fillData closes the previous one before replacing it, and
     * list positions map one-to-one onto its rows.
     */
    private Cursor cursor;
    /**
     * Set by fillData and reused by shareData, so the CSV export holds exactly the rows the list
     * shows.
     */
    private String sql;
    private ListView listView;
    private TextView listEmpty;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.collected_data);

        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);

        dbConn = new DbConn(this);
        dbConn.open();

        // A non-empty Db.ERR here means an error was recorded, for example by Db.onCreate. The
        // list is then never set up, listView stays null, and the fab handler checks for that.
        if (Db.ERR.length() > 0) {
            Db.toastError(this);
        } else {
            listView = (ListView) findViewById(R.id.List_View);
            listEmpty = (TextView) findViewById(R.id.List_Empty);
            listView.setEmptyView(listEmpty);
            listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                @Override
                public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                    // Moving the cursor to the clicked position works because the adapter was
                    // built over this same cursor.
                    cursor.moveToPosition(position);
                    String fileName = cursor.getString(cursor.getColumnIndex(Db.PC_Photo));
                    // The preview appears only when the stored path is non-empty and the file
                    // still exists; otherwise the click does nothing.
                    if (!TextUtils.isEmpty(fileName)) { if (new File(fileName).exists()){
                        ImageView imageView = new ImageView(Collected_Data.this);
                        imageView.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
                        imageView.setScaleType(ImageView.ScaleType.FIT_CENTER);
                        imageView.setAdjustViewBounds(true);
                        imageView.setImageBitmap(BitmapFactory.decodeFile(fileName));
                        Toast toast = new Toast(Collected_Data.this);
                        toast.setDuration(Toast.LENGTH_LONG);
                        // A custom view with Gravity.FILL turns the long toast into a full-screen
                        // photo preview that needs no dismiss handling.
                        toast.setGravity(Gravity.FILL, 0, 0);
                        toast.setView(imageView);
                        toast.show();
                    }}
                }
            });
            listView.setLongClickable(true);
            listView.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {
                @Override
                public boolean onItemLongClick(AdapterView<?> parent, View view, int position, final long recId) {
                    new AlertDialog.Builder(Collected_Data.this).setMessage(R.string.delete)
                            .setPositiveButton(R.string.yes, new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                    dbConn.deleteCounting(recId);
                                    // Requerying rebuilds the adapter so the deleted row
                                    // disappears; fillData also closes the old cursor.
                                    fillData();
                                }
                            }).setNegativeButton(R.string.no, new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                }
                            }).show();
                    return true;
                }
            });

            fillData();
        }

        FloatingActionButton fab = (FloatingActionButton) findViewById(R.id.fab);
        fab.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // An empty or unset list gives a snackbar instead of closing.
                if ((listView != null) && (listView.getAdapter().getCount() > 0)) {
                    // Returns Db.ACTIVITY_UPLOAD (82) as the result code, the same code
                    // Communications returns for its upload choice.
                    setResult(Db.ACTIVITY_UPLOAD);
                    finish();
                } else {
                    Snackbar.make(view, getString(R.string.no_data), Snackbar.LENGTH_LONG)
                            .setAction(getString(R.string.action), null).show();
                }
            }
        });

        ActionBar actionBar = getSupportActionBar();
        actionBar.setDisplayHomeAsUpEnabled(true);
    }

    @Override
    protected void onDestroy() {
        if (cursor != null) {
            cursor.close();
        }
        dbConn.close();
        super.onDestroy();
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.collected_data, menu);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();
        // No case returns true, so every item, including the two handled ones, still passes to the
        // superclass.
        switch (id) {
            case R.id.action_delete:
                deleteData();
                break;
            case R.id.action_share:
                shareData();
                break;
        }

        return super.onOptionsItemSelected(item);
    }

    public void fillData() {
        // The LEFT JOIN keeps counted rows whose Code matches no Part_Number; their Description
        // comes back null. SimpleCursorAdapter needs the _id column.
        sql = "SELECT C._id, C.Location, C.Code, I.Description, C.Quantity, C.Serial, C.Batch, C.Validate, C.Geolocation, C.Photo, C.UTC FROM Physical_Counting C LEFT JOIN Material_Items I ON I.Part_Number = C.Code";
        if (cursor != null) cursor.close();
        cursor = dbConn.rawQuery(sql, null);
        // The column names and view ids pair up by index, eleven each, so both arrays must stay in
        // the same order.
        String[] from = new String[]{"_id", "Location", "Code", "Description", "Quantity", "Serial", "Batch", "Validate", "Geolocation", "Photo", "UTC"};
        SimpleCursorAdapter adapter = new SimpleCursorAdapter(this, R.layout.collected_data_row, cursor, from,
                new int[]{R.id.Column_Id, R.id.Column_Location, R.id.Column_Code, R.id.Column_Description, R.id.Column_Quantity, R.id.Column_Serial, R.id.Column_Batch, R.id.Column_Validate, R.id.Column_Geolocation, R.id.Column_Photo, R.id.Column_UTC});
        adapter.setViewBinder(new SimpleCursorAdapter.ViewBinder() {
            @Override
            public boolean setViewValue(View view, Cursor cursor, int columnIndex) {
                // Only the Photo column gets custom binding. Returning false for every other
                // column lets the adapter set its text the default way.
                if (columnIndex == cursor.getColumnIndexOrThrow(Db.PC_Photo)) {
                    TextView textView = (TextView) view;
                    String fileName = cursor.getString(cursor.getColumnIndex(Db.PC_Photo));
                    // The label shows just the file name: "/dir/pics/a.jpg" gives "a.jpg". With no
                    // slash, lastIndexOf returns -1, so the substring starts at 0 and keeps the
                    // whole name. Null or empty values pass through unchanged.
                    fileName = !TextUtils.isEmpty(fileName) ? fileName.substring(fileName.lastIndexOf("/") + 1) : fileName;
                    textView.setText(fileName);
                    return true;
                }
                return false;
            }
        });
        listView.setAdapter(adapter);
    }

    private void shareData() {
        // With no cursor yet or no rows, a message is queued in Db.ERR instead, and toastError at
        // the end shows it.
        if (cursor != null) {
            if (cursor.getCount() > 0) {
                // The dialog cannot be cancelled and has no fixed progress, so the user waits
                // while the worker thread builds the CSV.
                progressDialog = new ProgressDialog(this);
                progressDialog.setCancelable(false);
                progressDialog.setIndeterminate(true);
                progressDialog.setMessage(getString(R.string.preparing));
                progressDialog.show();

                Thread dataThread = new Thread(new Runnable() {
                    public void run() {
                        // The timestamped name serves as both the share subject and the chooser
                        // title.
                        String fileName = "INV_CSV_" + Utils.getTimeStamp();
                        // csvTable receives the same query the list uses.
                        String content = dbConn.csvTable(sql);
                        Intent intent = new Intent(Intent.ACTION_SEND);
                        intent.setType("text/csv");
                        intent.putExtra(Intent.EXTRA_SUBJECT, fileName);
                        intent.putExtra(Intent.EXTRA_TEXT, content);
                        startActivity(Intent.createChooser(intent, fileName));
                        progressDialog.dismiss();
                    }
                });
                dataThread.start();
            } else {
                Db.appendError(getString(R.string.no_data));
            }
        } else {
            Db.appendError(getString(R.string.no_data));
        }
        // Shows and clears whatever Db.ERR holds, including the no-data message queued above.
        Db.toastError(this);
    }

    private void deleteData() {
        new AlertDialog.Builder(this).setMessage(R.string.erase_data)
                .setPositiveButton(R.string.yes, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // After every counting row is removed, RESULT_CANCELED is set and the
                        // screen relaunches itself from its own intent, so it reopens with an
                        // empty list.
                        dbConn.deleteAllCounting();
                        setResult(RESULT_CANCELED);
                        finish();
                        startActivity(getIntent());
                    }
                }).setNegativeButton(R.string.no, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
            }
        }).show();
    }
}
