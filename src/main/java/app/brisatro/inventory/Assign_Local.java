/*
 * Lets the user pick an inventory location and a set of capture options before collection starts.
 * onCreate opens the database, fills the location autocomplete and restores the saved settings
 * into the check boxes, and refreshView keeps the options consistent with each other and with
 * device permissions. The floating button, also fired by the keyboard's Next action, checks the
 * location through postLocations, stores every option with postSettings and opens
 * Collect_Inventory. The location can also come from the Locations list or a barcode scan, and
 * download or upload result codes from child screens are passed on to this screen's caller.
 */
package app.brisatro.inventory;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.database.Cursor;
import android.os.Bundle;
import android.support.design.widget.FloatingActionButton;
import android.support.design.widget.Snackbar;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.ArrayAdapter;
import android.widget.AutoCompleteTextView;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.TextView;

import com.google.zxing.integration.android.IntentIntegrator;
import com.google.zxing.integration.android.IntentResult;

public class Assign_Local extends AppCompatActivity {

  /**
   * Opened in onCreate and closed in onDestroy; every fetch and post on this screen goes through
   * this one connection.
   */
  private DbConn dbConn;
  /**
   * Stays null when opening the database reported an error, because the views are bound only in
   * the success branch; the click handler and onActivityResult test it for that reason.
   */
  private AutoCompleteTextView location;
  private CheckBox quantity;
  private CheckBox serial;
  private CheckBox batch;
  private CheckBox validate;
  private CheckBox geolocation;
  private CheckBox photo;
  private TextView permission;
  private CheckBox material;
  private CheckBox description;
  private CheckBox automatic;
  private CheckBox individual;

  /**
   * Package-visible field so editorActionNext can trigger the same save-and-continue path as a
   * tap.
   */
  FloatingActionButton fab;

  @Override
  protected void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    setContentView(R.layout.assign_local);
    Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
    setSupportActionBar(toolbar);

    dbConn = new DbConn(this); dbConn.open();
    // A non-empty Db.ERR after open means the connection failed; the screen then shows the error
    // toast and leaves every field unbound.
    if (Db.ERR.length() > 0) {
      Db.toastError(this);
      } else {
      location = (AutoCompleteTextView) findViewById(R.id.Assign_Location);
      quantity = (CheckBox) findViewById(R.id.Assign_Quantity);
      serial = (CheckBox) findViewById(R.id.Assign_Serial);
      batch = (CheckBox) findViewById(R.id.Assign_Batch);
      validate = (CheckBox) findViewById(R.id.Assign_Validate);
      geolocation = (CheckBox) findViewById(R.id.Assign_Geolocation);
      photo = (CheckBox) findViewById(R.id.Assign_Photo);
      permission = (TextView) findViewById(R.id.Assign_Permission);
      material = (CheckBox) findViewById(R.id.Assign_Material);
      description = (CheckBox) findViewById(R.id.Assign_Description);
      automatic = (CheckBox) findViewById(R.id.Assign_Automatic);
      individual = (CheckBox) findViewById(R.id.Assign_Individual);
      String[] locationArray = dbConn.fetchArrayLocations();

      // With a null array the field gets no suggestions but stays editable.
      if (locationArray != null) {
        ArrayAdapter<String> locationAdapter = new ArrayAdapter<>(this, android.R.layout.simple_dropdown_item_1line, locationArray);
        location.setAdapter(locationAdapter);
        }
      Cursor c = dbConn.fetchSettings();

      if (c != null) {

        // Values are read from the cursor's current row without moving it. With zero rows the
        // boxes keep their layout defaults and refreshView is not run here.
        if (c.getCount() > 0) {
          String pLocation = c.getString(c.getColumnIndex("Location"));
          // Each flag column is read as an int and narrowed to a byte for Utils.byteToBoolean.
          byte pQuantity = (byte) c.getInt(c.getColumnIndex("Quantity"));
          byte pSerial = (byte) c.getInt(c.getColumnIndex("Serial"));
          byte pBatch = (byte) c.getInt(c.getColumnIndex("Batch"));
          byte pValidate = (byte) c.getInt(c.getColumnIndex("Validate"));
          byte pGeolocation = (byte) c.getInt(c.getColumnIndex("Geolocation"));
          byte pPhoto = (byte) c.getInt(c.getColumnIndex("Photo"));
          byte pMaterial = (byte) c.getInt(c.getColumnIndex("Material"));
          byte pDescription = (byte) c.getInt(c.getColumnIndex("Description"));
          byte pAutomatic = (byte) c.getInt(c.getColumnIndex("Automatic"));
          byte pIndividual = (byte) c.getInt(c.getColumnIndex("Individual"));

          location.setText(pLocation);
          quantity.setChecked(Utils.byteToBoolean(pQuantity));
          serial.setChecked(Utils.byteToBoolean(pSerial));
          batch.setChecked(Utils.byteToBoolean(pBatch));
          validate.setChecked(Utils.byteToBoolean(pValidate));
          geolocation.setChecked(Utils.byteToBoolean(pGeolocation));
          photo.setChecked(Utils.byteToBoolean(pPhoto));
          material.setChecked(Utils.byteToBoolean(pMaterial));
          description.setChecked(Utils.byteToBoolean(pDescription));
          automatic.setChecked(Utils.byteToBoolean(pAutomatic));
          individual.setChecked(Utils.byteToBoolean(pIndividual));
          // Puts the caret after the restored name and closes the suggestion popup that setText
          // can open on an autocomplete field with an adapter.
          location.setSelection(location.getText().length());
          location.dismissDropDown();
          refreshView();
          }
        c.close();
        }
      // Only these six boxes trigger refreshView; changes to geolocation, material, description or
      // individual are not re-checked by themselves.
      location.setOnEditorActionListener(editorActionNext);
      quantity.setOnCheckedChangeListener(checkSettings);
      serial.setOnCheckedChangeListener(checkSettings);
      batch.setOnCheckedChangeListener(checkSettings);
      validate.setOnCheckedChangeListener(checkSettings);
      photo.setOnCheckedChangeListener(checkSettings);
      automatic.setOnCheckedChangeListener(checkSettings);
      }
    fab = (FloatingActionButton) findViewById(R.id.fab);
    fab.setOnClickListener(new View.OnClickListener() {
      @Override public void onClick(View view) {
        // Settings are saved and collection starts only if the fields are bound and postLocations
        // accepts the typed name; otherwise the user gets a snackbar.
        if ((location != null) && dbConn.postLocations(location.getText().toString())) {
          String pLocation = location.getText().toString();
          // Each box is stored as a byte through Utils.booleanToByte, matching the byteToBoolean
          // reads in onCreate.
          byte pQuantity = Utils.booleanToByte(quantity.isChecked());
          byte pSerial = Utils.booleanToByte(serial.isChecked());
          byte pBatch = Utils.booleanToByte(batch.isChecked());
          byte pValidate = Utils.booleanToByte(validate.isChecked());
          byte pGeolocation = Utils.booleanToByte(geolocation.isChecked());
          byte pPhoto = Utils.booleanToByte(photo.isChecked());
          byte pMaterial = Utils.booleanToByte(material.isChecked());
          byte pDescription = Utils.booleanToByte(description.isChecked());
          byte pAutomatic = Utils.booleanToByte(automatic.isChecked());
          byte pIndividual = Utils.booleanToByte(individual.isChecked());
          dbConn.postSettings(pLocation, pQuantity, pSerial, pBatch, pValidate, pGeolocation, pPhoto, pMaterial, pDescription, pAutomatic, pIndividual);
          // Started for a result so that download or upload codes from collection reach
          // onActivityResult.
          doCollectInventory();
          } else {
          Snackbar.make(view, getString(R.string.location_required), Snackbar.LENGTH_LONG).setAction(getString(R.string.action), null ).show();
          }
        }
      });
    getSupportActionBar().setDisplayHomeAsUpEnabled(true);
    }

  @Override
  protected void onDestroy() {
    // Runs whether or not opening succeeded, since open was called in either case.
    hideKeyboard(this);
    dbConn.close();
    super.onDestroy();
    }

  @Override
  public void onBackPressed() {
    hideKeyboard(this);
    super.onBackPressed();
    }

  @Override
  public boolean onCreateOptionsMenu(Menu menu) {
    // Inflate the menu; this adds items to the action bar if it is present.
    getMenuInflater().inflate(R.menu.assign_local, menu);
    return true;
    }

  @Override
  public boolean onOptionsItemSelected(MenuItem item) {
    int id = item.getItemId();

    switch(id) {
      case R.id.action_barcode:
        scanBarcode();
        break;
      case R.id.action_locations:
        doLocations();
        break;
      }
    return super.onOptionsItemSelected(item);
    }

  @Override
  public void onActivityResult(int requestCode, int resultCode, Intent data) {

    // The fields are bound only when the database opened without an error.
    if (location != null) switch (requestCode) {
      // Picked from the locations list
      case Db.ACTIVITY_LOCATIONS:
        if (resultCode == RESULT_OK) {
          String name = data.getStringExtra("Name");
          location.setText(name);
          }
        break;
      // Barcode scanner result
      case IntentIntegrator.REQUEST_CODE:
        // Portrait is requested again after every return from the scanner, whether the scan was
        // cancelled or not.
        setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);

        if (resultCode != RESULT_CANCELED) {
          // The raw SCAN_RESULT extra is the fallback value. When parseActivityResult returns an
          // object, its contents replace that value, even if those contents are null.
          String contents = data.getStringExtra("SCAN_RESULT");
          IntentResult scanResult = IntentIntegrator.parseActivityResult(requestCode, resultCode, data);

          if (scanResult != null ) {
            contents = scanResult.getContents();
            }
          location.setText(contents);
          }
        break;
      }
    // Checked for every request code, so any child screen returning one of these codes also closes
    // this screen and forwards the same code to its caller.
    if (resultCode == Db.ACTIVITY_DOWNLOAD) {
      setResult(Db.ACTIVITY_DOWNLOAD);
      finish();
      } else if (resultCode == Db.ACTIVITY_UPLOAD) {
      setResult(Db.ACTIVITY_UPLOAD);
      finish();
      }
    }

  private static void hideKeyboard(Activity activity) {
    InputMethodManager imm = (InputMethodManager) activity.getSystemService(INPUT_METHOD_SERVICE);
    // When nothing has focus, a new View stands in so there is still a view to take a window token
    // from.
    View view = activity.getCurrentFocus(); if (view == null) { view = new View(activity); }
    imm.hideSoftInputFromWindow(view.getWindowToken(), 0);
    }

  private void scanBarcode() {
    hideKeyboard(this);
    IntentIntegrator integrator = new IntentIntegrator(this);
    integrator.setTitleByID(R.string.scan_title);
    integrator.setMessageByID(R.string.scan_message);
    integrator.setButtonYesByID(R.string.yes);
    integrator.setButtonNoByID(R.string.no);
    integrator.initiateScan();
    }

  public void doLocations() {
    Intent i = new Intent(this, Locations.class);
    startActivityForResult(i, Db.ACTIVITY_LOCATIONS);
    }

  private void doCollectInventory() {
    Intent intent = new Intent(this, Collect_Inventory.class);
    startActivityForResult(intent, Db.ACTIVITY_COLLECT_INVENTORY);
    }

  /**
   * The keyboard's Next action acts as a tap on the floating button, including the location check
   * and snackbar; other actions return false and fall through to default handling.
   */
  private TextView.OnEditorActionListener editorActionNext = new TextView.OnEditorActionListener() {
    @Override
    public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
      boolean handled = false;

      if (actionId == EditorInfo.IME_ACTION_NEXT) {
        fab.performClick();
        handled = true;
        }
      return handled;
      }
    };

  private CompoundButton.OnCheckedChangeListener checkSettings = new CompoundButton.OnCheckedChangeListener() {

    @Override
    public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
      refreshView();
      }
    };

  /**
   * Applies the option rules in a fixed order, so each rule sees the results of the ones before
   * it. Each setChecked that changes a watched box fires checkSettings and re-enters this method,
   * and the nested pass stops once nothing changes. Example: checking quantity clears and disables
   * serial; needsInput is then true, so automatic is cleared and disabled; with serial, photo and
   * automatic all off, individual stays enabled and keeps its state.
   */
  private void refreshView() {
    hideKeyboard(this);

    if (quantity.isChecked()) {
      serial.setChecked(false);
      }
    serial.setEnabled(!quantity.isChecked());

    if (!Db.PERMISSION_ACCESS_LOCATION) {
      geolocation.setChecked(false);
      }
    geolocation.setEnabled(Db.PERMISSION_ACCESS_LOCATION);

    // Photo needs both camera and storage-read permission; if either is missing, photo is cleared
    // and disabled.
    if (!Db.PERMISSION_CAMERA || !Db.PERMISSION_READ_STORAGE) {
      photo.setChecked(false);
      }
    photo.setEnabled(Db.PERMISSION_CAMERA && Db.PERMISSION_READ_STORAGE);
    // The permission hint shows whenever any one of the three permissions is missing.
    permission.setVisibility(Db.PERMISSION_ACCESS_LOCATION && Db.PERMISSION_CAMERA && Db.PERMISSION_READ_STORAGE ? View.GONE : View.VISIBLE);
    boolean needsInput = quantity.isChecked() || serial.isChecked() || batch.isChecked() || validate.isChecked() || photo.isChecked();

    if (needsInput) {
      automatic.setChecked(false);
      }
    automatic.setEnabled(!needsInput);

    if (automatic.isChecked()) {
      individual.setChecked(false);
      }

    // This runs after the automatic rule, so serial or photo forces individual on and the next
    // line locks it.
    if (serial.isChecked() || photo.isChecked()) {
      individual.setChecked(true);
      }
    individual.setEnabled(!automatic.isChecked() && !serial.isChecked() && !photo.isChecked());
    }

  }
