/*
 * Records inventory counts for a single location, with a settings row deciding which inputs are
 * shown, editable and required. onCreate reads the settings into the set* flags, lays out the form
 * and wires one shared editor listener to every input. Pressing next on the code runs validItem.
 * validItem looks the item up, fills in description, price and stock, and stores itemExists and
 * countingId for the next post. The floating button runs postData, which checks each enabled
 * field, optionally reads GPS, creates unknown items, writes the counting and clears the form.
 * Results from the barcode scanner, the item picker and the camera come back through
 * onActivityResult, which fills the code or the photo path.
 */
package app.brisatro.inventory;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Matrix;
import android.graphics.PorterDuff;
import android.media.ExifInterface;
import android.os.Bundle;
import android.provider.MediaStore;
import android.support.design.widget.FloatingActionButton;
import android.support.design.widget.Snackbar;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.text.InputType;
import android.text.TextUtils;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TableLayout;
import android.widget.TextView;

import com.google.zxing.integration.android.IntentIntegrator;
import com.google.zxing.integration.android.IntentResult;

import java.io.File;
import java.io.IOException;

/**
 * The activity owns one DbConn, opened in onCreate and closed in onDestroy. Errors from lookups
 * and validation collect in Db's shared buffer until Db.toastError shows them.
 */
public class Collect_Inventory extends AppCompatActivity {

    private FloatingActionButton fab;
    private DbConn dbConn;
    private TextView location;
    private TextView codeLabel;
    private TextView descriptionLabel;
    private TextView quantityLabel;
    private TextView serialLabel;
    private TextView batchLabel;
    private TextView validateLabel;
    private ImageView dialpad;
    private ImageView keyboard;
    private EditText code;
    private EditText description;
    private EditText quantity;
    private EditText serial;
    private EditText batch;
    private EditText validate;
    private ImageView photoView;
    private TextView photo;
    private TableLayout material;
    private TextView priceLabel;
    private TextView price;
    private TextView stockLabel;
    private TextView stock;
    private TextView notes;
    /**
     * Location name taken from the settings row. It is the key for every counting lookup and
     * write, and stays empty when no settings row exists.
     */
    private String setLocation = "";
    /**
     * Each set* flag mirrors one column of the settings row and stays false unless that row
     * exists. Together they decide which inputs are visible, enabled and checked in postData.
     */
    private boolean setQuantity = false;
    private boolean setSerial = false;
    private boolean setBatch = false;
    private boolean setValidate = false;
    private boolean setGeolocation = false;
    private boolean setPhoto = false;
    private boolean setMaterial = false;
    private boolean setDescription = false;
    /**
     * When an existing counting is found, its stored quantity is prefilled plus one.
     */
    private boolean setAutomatic = false;
    /**
     * When true, every post inserts a new counting row instead of updating the one that matches
     * location and code.
     */
    private boolean setIndividual = false;
    /**
     * Set by validItem when the code is in the item table. When it is false, postData inserts the
     * item before writing the counting.
     */
    private boolean itemExists = false;
    /**
     * Id of the existing counting for this location and code, found by validItem. It is 0 when
     * there is none or in individual mode, and it decides between the updated and inserted
     * messages.
     */
    private long countingId = 0;
    /**
     * Id of the bottom-most active input. Pressing next there posts the form instead of moving
     * focus.
     */
    private int lastInput;

    /**
     * onCreate
     * @param savedInstanceState Bundle savedInstanceState
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.collect_inventory);
        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        dbConn = new DbConn(this);
        dbConn.open();
        // A non-empty Db.ERR after opening means the database is unusable. No view is then bound,
        // so code stays null, which the fab listener and onActivityResult test.
        if (Db.ERR.length() > 0) {
            Db.toastError(this);
        } else {
            location = (TextView) findViewById(R.id.Collect_Location);
            codeLabel = (TextView) findViewById(R.id.Collect_Code_Label);
            descriptionLabel = (TextView) findViewById(R.id.Collect_Description_Label);
            quantityLabel = (TextView) findViewById(R.id.Collect_Quantity_Label);
            serialLabel = (TextView) findViewById(R.id.Collect_Serial_Label);
            batchLabel = (TextView) findViewById(R.id.Collect_Batch_Label);
            validateLabel = (TextView) findViewById(R.id.Collect_Validate_Label);
            dialpad = (ImageView) findViewById(R.id.Collect_Dialpad);
            keyboard = (ImageView) findViewById(R.id.Collect_Keyboard);
            code = (EditText) findViewById(R.id.Collect_Code);
            description = (EditText) findViewById(R.id.Collect_Description);
            quantity = (EditText) findViewById(R.id.Collect_Quantity);
            serial = (EditText) findViewById(R.id.Collect_Serial);
            batch = (EditText) findViewById(R.id.Collect_Batch);
            validate = (EditText) findViewById(R.id.Collect_Validate);
            photoView = (ImageView) findViewById(R.id.Collect_Photo_View);
            photo = (TextView) findViewById(R.id.Collect_Photo);
            material = (TableLayout) findViewById(R.id.Collect_Table_Material);
            priceLabel = (TextView) findViewById(R.id.Collect_Price_Label);
            price = (TextView) findViewById(R.id.Collect_Price);
            stockLabel = (TextView) findViewById(R.id.Collect_Stock_Label);
            stock = (TextView) findViewById(R.id.Collect_Stock);
            notes = (TextView) findViewById(R.id.Collect_Notes);
            // get settings
            Cursor cursor = dbConn.fetchSettings();
            if (cursor != null) {
                if (cursor.getCount() > 0) {
                    // Each flag column is read as an int and narrowed to a byte before conversion,
                    // so only its low eight bits reach Utils.byteToBoolean.
                    byte _quantity = (byte) cursor.getInt(cursor.getColumnIndex("Quantity"));
                    byte _serial = (byte) cursor.getInt(cursor.getColumnIndex("Serial"));
                    byte _batch = (byte) cursor.getInt(cursor.getColumnIndex("Batch"));
                    byte _validate = (byte) cursor.getInt(cursor.getColumnIndex("Validate"));
                    byte _geolocation = (byte) cursor.getInt(cursor.getColumnIndex("Geolocation"));
                    byte _photo = (byte) cursor.getInt(cursor.getColumnIndex("Photo"));
                    byte _material = (byte) cursor.getInt(cursor.getColumnIndex("Material"));
                    byte _description = (byte) cursor.getInt(cursor.getColumnIndex("Description"));
                    byte _automatic = (byte) cursor.getInt(cursor.getColumnIndex("Automatic"));
                    byte _individual = (byte) cursor.getInt(cursor.getColumnIndex("Individual"));
                    setLocation = cursor.getString(cursor.getColumnIndex("Location"));
                    setQuantity = Utils.byteToBoolean(_quantity);
                    setSerial = Utils.byteToBoolean(_serial);
                    setBatch = Utils.byteToBoolean(_batch);
                    setValidate = Utils.byteToBoolean(_validate);
                    setGeolocation = Utils.byteToBoolean(_geolocation);
                    setPhoto = Utils.byteToBoolean(_photo);
                    setMaterial = Utils.byteToBoolean(_material);
                    setDescription = Utils.byteToBoolean(_description);
                    setAutomatic = Utils.byteToBoolean(_automatic);
                    setIndividual = Utils.byteToBoolean(_individual);
                }
                // With zero settings rows the cursor is still closed here, and all flags keep
                // their false defaults while the location stays empty.
                cursor.close();
                cursor = null;
            }
            // screen
            location.setText(setLocation);
            // The code field starts in numeric mode. The keyboard icon offers the switch to text,
            // and onNumbers and onAlphanumeric swap the two icons.
            dialpad.setVisibility(View.GONE); // default numeric
            keyboard.setVisibility(View.VISIBLE); // default numeric
            code.setInputType(InputType.TYPE_CLASS_NUMBER);
            // Optional rows use GONE so the layout collapses around them. Their inputs are also
            // disabled, which makes nextFocus skip them.
            descriptionLabel.setVisibility(setDescription ? View.VISIBLE : View.GONE);
            quantityLabel.setVisibility(setQuantity ? View.VISIBLE : View.GONE);
            serialLabel.setVisibility(setSerial ? View.VISIBLE : View.GONE);
            batchLabel.setVisibility(setBatch ? View.VISIBLE : View.GONE);
            validateLabel.setVisibility(setValidate ? View.VISIBLE : View.GONE);
            quantity.setVisibility(setQuantity ? View.VISIBLE : View.GONE);
            serial.setVisibility(setSerial ? View.VISIBLE : View.GONE);
            batch.setVisibility(setBatch ? View.VISIBLE : View.GONE);
            validate.setVisibility(setValidate ? View.VISIBLE : View.GONE);
            photoView.setVisibility(setPhoto ? View.VISIBLE : View.GONE);
            photo.setVisibility(setPhoto ? View.VISIBLE : View.GONE);
            // Description always stays visible and is editable only when setDescription is on, so
            // a looked-up description can still be shown.
            description.setEnabled(setDescription);
            quantity.setEnabled(setQuantity);
            serial.setEnabled(setSerial);
            batch.setEnabled(setBatch);
            validate.setEnabled(setValidate);
            if (setDescription) {
                description.getBackground().clearColorFilter();
                description.setInputType(InputType.TYPE_CLASS_TEXT);
                description.setHint(R.string.MI_Description);
            } else {
                // Colour 0 is fully transparent ARGB, so with SRC_IN the field's background
                // vanishes and the read-only description looks like plain text.
                description.getBackground().setColorFilter(0, PorterDuff.Mode.SRC_IN);
                description.setInputType(InputType.TYPE_TEXT_FLAG_MULTI_LINE);
                description.setHint(R.string.no_text);
            }
            material.setVisibility(setMaterial ? View.VISIBLE : View.GONE);
            // Both start empty, so the refreshView call below hides price, stock and the material
            // table until a lookup fills them.
            price.setText(getString(R.string.no_text));
            stock.setText(getString(R.string.no_text));
            // controls last from top to bottom
            if (code.getVisibility() == View.VISIBLE) {
                // The checks run from top to bottom and each later active field overwrites
                // lastInput, so the lowest one wins. For example, with only quantity and batch on,
                // lastInput ends as batch's id.
                lastInput = code.getId();
            }
            // Description is always visible, so for it being enabled is what counts, not
            // visibility.
            if (description.isEnabled()) {
                lastInput = description.getId();
            }
            if (quantity.getVisibility() == View.VISIBLE) {
                lastInput = quantity.getId();
            }
            if (serial.getVisibility() == View.VISIBLE) {
                lastInput = serial.getId();
            }
            if (batch.getVisibility() == View.VISIBLE) {
                lastInput = batch.getId();
            }
            if (validate.getVisibility() == View.VISIBLE) {
                lastInput = validate.getId();
            }
            // listeners
            code.setOnEditorActionListener(EditorActionNext);
            description.setOnEditorActionListener(EditorActionNext);
            quantity.setOnEditorActionListener(EditorActionNext);
            serial.setOnEditorActionListener(EditorActionNext);
            batch.setOnEditorActionListener(EditorActionNext);
            validate.setOnEditorActionListener(EditorActionNext);
            // make changes
            refreshView();
        }
        // postData
        fab = (FloatingActionButton) findViewById(R.id.fab);
        fab.setOnClickListener(
            new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    // A false result covers both failed validation and a failed write. postData
                    // has already toasted the specific errors, so the snackbar adds only a generic
                    // notice.
                    boolean valid = (code != null) && postData();
                    if (!valid) {
                        Snackbar.make(
                            view,
                            getString(R.string.validation_error),
                            Snackbar.LENGTH_LONG
                        ).setAction(getString(R.string.action), null).show();
                    }
                }
            }
        );
        // The fab listener is attached even when the settings branch above was skipped; then the
        // fields are unbound and a tap only reports a validation error.
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
    }

    /**
     * onDestroy
     */
    @Override
    protected void onDestroy() {
        // The keyboard is hidden before the connection closes, so it does not stay open over the
        // screen underneath.
        hideKeyboard(this);
        dbConn.close();
        super.onDestroy();
    }

    /**
     * onBackPressed
     */
    @Override
    public void onBackPressed() {
        hideKeyboard(this);
        super.onBackPressed();
    }

    /**
     * onCreateOptionsMenu
     * @param menu Menu menu
     * @return boolean
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.collect_inventory, menu);        
        return true;
    }

    /**
     * onPrepareOptionsMenu
     * @param menu Menu menu
     * @return boolean
     */
    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        // Re-evaluated whenever the menu is prepared. The photo action appears only when the photo
        // setting is on and both the camera and storage-read permission flags in Db are true.
        menu.findItem(R.id.action_photo).setVisible(setPhoto && Db.PERMISSION_CAMERA && Db.PERMISSION_READ_STORAGE);
        return super.onPrepareOptionsMenu(menu);
    }

    /**
     * onOptionsItemSelected
     * @param item MenuItem item
     * @return boolean
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();
        // Each handled item starts another activity whose answer arrives in onActivityResult.
        // Every item, handled or not, is still passed on to super.
        switch (id) {
            case R.id.action_items:
                doMaterialItems();
                break;
            case R.id.action_barcode:
                scanBarcode();
                break;
            case R.id.action_photo:
                dispatchTakePictureIntent();
                break;
        }
        return super.onOptionsItemSelected(item);
    }

    /**
     * onActivityResult
     * @param requestCode int requestCode
     * @param resultCode int resultCode
     * @param data Intent data
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // The fields are bound only when the database opened without an error.
        if (code != null) switch (requestCode) {
            case IntentIntegrator.REQUEST_CODE:
                // Locks the screen to portrait once the scanner returns.
                setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
                if (resultCode == Activity.RESULT_OK) {
                    // The raw SCAN_RESULT extra is taken first. The contents parsed by
                    // IntentIntegrator replace it whenever parsing gives a result.
                    String result = data.getStringExtra("SCAN_RESULT");
                    IntentResult scanResult = IntentIntegrator.parseActivityResult(requestCode, resultCode, data);
                    if (scanResult != null) {
                        result = scanResult.getContents();
                    }
                    // The code is not looked up here. nextFocus either moves on, leaving lookup to
                    // the next action, or posts when code is the last input, and postData runs
                    // validItem.
                    code.setText(result);
                    nextFocus(code);
                }
                break;
            case Db.ACTIVITY_MATERIAL_ITEMS:
                if (resultCode == Activity.RESULT_OK) {
                    // The item picker returns the chosen item's code in the Part_Number extra.
                    String itemCode = data.getStringExtra("Part_Number");
                    code.setText(itemCode);
                    nextFocus(code);
                }
                break;
            case Db.ACTIVITY_IMAGE_CAPTURE:
                if (resultCode == Activity.RESULT_OK) {
                    // The camera was started without an output location, so the photo is found by
                    // querying the media store for the newest image by DATE_TAKEN. Column 1 of
                    // this projection is DATA, the file path.
                    String[] projection = {
                        MediaStore.Images.Media._ID,
                        MediaStore.Images.Media.DATA,
                        MediaStore.Images.ImageColumns.BUCKET_DISPLAY_NAME,
                        MediaStore.Images.ImageColumns.DATE_TAKEN,
                        MediaStore.Images.ImageColumns.MIME_TYPE};
                    final Cursor cursor = getContentResolver()
                        .query(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, projection, null, null,
                        MediaStore.Images.ImageColumns.DATE_TAKEN + " DESC");
                    if ((cursor != null) && cursor.moveToFirst()) {
                        String path = cursor.getString(1);
                        // The path is kept as the photo label's text. postData reads it back as
                        // the photo value and, when setPhoto is on, requires it to be non-empty.
                        photo.setText(path);
                        File imageFile = new File(path);
                        if (imageFile.exists()) {
                            Bitmap myBitmap = BitmapFactory.decodeFile(path);
                            try {
                                ExifInterface ei = new ExifInterface(path);
                                // The EXIF orientation becomes a rotation: 90, 180 or 270 degrees
                                // for the matching tags and 0 for anything else, flips included.
                                // For example, ROTATE_90 redraws the bitmap turned 90 degrees with
                                // filtering.
                                int orientation = ei.getAttributeInt(ExifInterface.TAG_ORIENTATION,
                                                      ExifInterface.ORIENTATION_NORMAL);
                                Matrix mat = new Matrix();
                                mat.postRotate(orientation == ExifInterface.ORIENTATION_ROTATE_90 ? 90
                                    : orientation == ExifInterface.ORIENTATION_ROTATE_180 ? 180
                                    : orientation == ExifInterface.ORIENTATION_ROTATE_270 ? 270 : 0);
                                myBitmap = Bitmap.createBitmap(myBitmap, 0, 0,
                                    myBitmap.getWidth(), myBitmap.getHeight(), mat, true);
                            } catch (IOException e) {
                                e.printStackTrace();
                            }
                            photoView.setImageBitmap(myBitmap);
                        }
                    }
                    if (cursor != null) cursor.close();
                }
                break;
        }
        // These result codes are checked for every request, even when the fields are unbound. The
        // code is passed back to this screen's caller and the screen closes, so a download or
        // upload finished in a child screen unwinds through here.
        if (resultCode == Db.ACTIVITY_DOWNLOAD) {
            setResult(Db.ACTIVITY_DOWNLOAD);
            finish();
            return;
        }
        if (resultCode == Db.ACTIVITY_UPLOAD) {
            setResult(Db.ACTIVITY_UPLOAD);
            finish();
            return;
        }
    }

    /**
     * Hide softkeyboard
     * @param activity Activity
     */
    private static void hideKeyboard(Activity activity) {
        InputMethodManager imm = (InputMethodManager) activity.getSystemService(Activity.INPUT_METHOD_SERVICE);
        View v = activity.getCurrentFocus();
        // A new unattached View stands in when nothing has focus, so v is never null when its
        // token is read.
        if (v == null) {
            v = new View(activity);
        }
        imm.hideSoftInputFromWindow(v.getWindowToken(), 0);
    }

    /**
     * Display softkeyboard
     * @param activity Activity
     */
    private static void showKeyboard(Activity activity) {
        InputMethodManager imm = (InputMethodManager) activity.getSystemService(Activity.INPUT_METHOD_SERVICE);
        // toggleSoftInput switches the keyboard state rather than only showing it. It is called
        // once, after a successful post.
        imm.toggleSoftInput(InputMethodManager.SHOW_FORCED, 0);
    }

    /**
     * scanBarcode
     */
    private void scanBarcode() {
        hideKeyboard(this);
        // The title, message and button texts belong to the integration's dialog, used when no
        // scanner app can take the scan. The result returns under IntentIntegrator.REQUEST_CODE.
        IntentIntegrator scanner = new IntentIntegrator(this);
        scanner.setTitleByID(R.string.scan_title);
        scanner.setMessageByID(R.string.scan_message);
        scanner.setButtonYesByID(R.string.yes);
        scanner.setButtonNoByID(R.string.no);
        scanner.initiateScan();
    }

    /**
     * dispatchTakePictureIntent
     */
    private void dispatchTakePictureIntent() {
        hideKeyboard(this);
        // Nothing happens unless the camera permission flag is set and some app can handle the
        // capture intent. The result returns under ACTIVITY_IMAGE_CAPTURE.
        if (Db.PERMISSION_CAMERA) {
            Intent takePictureIntent = new  Intent(MediaStore.ACTION_IMAGE_CAPTURE);
            if (takePictureIntent.resolveActivity(getPackageManager()) != null) {
                startActivityForResult(takePictureIntent, Db.ACTIVITY_IMAGE_CAPTURE);
            }
        }
    }

    /**
     * doMaterialItems
     */
    public void doMaterialItems() {
        // The picked code returns in onActivityResult under ACTIVITY_MATERIAL_ITEMS.
        Intent i = new Intent(this, Material_Items.class);
        startActivityForResult(i, Db.ACTIVITY_MATERIAL_ITEMS);
    }

    /**
     * nextFocus
     * @param current TextView current
     */
    private void nextFocus(TextView current) {
        // Every caller passes one of the six EditText inputs, so the cast holds.
        EditText edit = (EditText) current;
        if (edit != null) {
            if (edit.getId() != lastInput) {
                // Searches downward repeatedly, skipping disabled views, so turned-off optional
                // fields are passed over. It ends at null when nothing focusable lies below.
                do {
                    edit = (EditText) edit.focusSearch(View.FOCUS_DOWN);
                } while ((edit != null) && !edit.isEnabled());
            } else {
                // At the last input, posting takes the place of moving focus.
                hideKeyboard(this);
                fab.performClick();
            }
        }
        if (edit != null) edit.requestFocus();
    }

    /**
     * refreshView
     */
    private void refreshView() {
        // Visibility is worked out from the displayed text. Price counts only when it is non-empty
        // and differs from formatted zero, and stock only when it is non-empty and not "0". For
        // example, "-3" shows while "0" hides.
        String vprice = price.getText().toString();
        String vstock = stock.getText().toString();
        boolean hasPrice = !TextUtils.isEmpty(vprice) && (!vprice.equals(Utils.formatCurrency(0.00)));
        boolean hasStock = !TextUtils.isEmpty(vstock) && (!vstock.equals(Long.toString(0)));
        // INVISIBLE keeps the space these rows take, unlike the GONE used for the material table.
        priceLabel.setVisibility(hasPrice ? View.VISIBLE : View.INVISIBLE);
        price.setVisibility(hasPrice ? View.VISIBLE : View.INVISIBLE);
        stockLabel.setVisibility(hasStock ? View.VISIBLE : View.INVISIBLE);
        stock.setVisibility(hasStock ? View.VISIBLE : View.INVISIBLE);
        material.setVisibility(setMaterial && (hasPrice || hasStock) ? View.VISIBLE : View.GONE);
    }

    /**
     * Private "validItem" to check item code
     * @param itemCode String itemCode
     * @return boolean
     */
    private boolean validItem(String itemCode) {
        // Looks up the code and fills the description, price and stock. Returns false for an empty
        // code. In material mode it also returns false for a code not in the item table. It resets
        // itemExists and countingId on every call, so postData always acts on the current code.
        boolean valid = !TextUtils.isEmpty(itemCode);
        itemExists = false;
        countingId = 0;
        if (valid) {
            // Values are taken from the lookup cursor only when it has at least one row.
            Cursor cursor = dbConn.fetchItems(itemCode);
            double _price = 0;
            long _stock = 0;
            if (cursor != null) {
                if (cursor.getCount() > 0) {
                    itemExists = true;
                    String _description = cursor.getString(cursor.getColumnIndex("Description"));
                    _price = cursor.getDouble(cursor.getColumnIndex("Price"));
                    _stock = cursor.getLong(cursor.getColumnIndex("Stock"));
                    description.setText(_description);
                    // A found item fixes the description to the table's text and locks the field.
                    description.setEnabled(false);
                    price.setText(Utils.formatCurrency(_price));
                    stock.setText(Long.toString(_stock));
                    priceLabel.setVisibility(_price > 0 ? View.VISIBLE : View.INVISIBLE);
                    price.setVisibility(_price > 0 ? View.VISIBLE : View.INVISIBLE);
                    // Negative stock is drawn in Firebrick, and any other stock uses the price's
                    // text colour.
                    if (_stock >= 0) {
                        stock.setTextColor(price.getCurrentTextColor());
                    } else {
                        stock.setTextColor(getResources().getColor(R.color.Firebrick)); // Without Stock
                    }
                    stockLabel.setVisibility(_stock != 0 ? View.VISIBLE : View.INVISIBLE);
                    stock.setVisibility(_stock != 0 ? View.VISIBLE : View.INVISIBLE);
                }
                cursor.close();
                cursor = null;
            }
            // An unknown code clears the description, and the field becomes editable again only
            // when setDescription is on.
            if (!itemExists) {
                description.setText(R.string.no_text);
                description.setEnabled(setDescription);
            }
            material.setVisibility(setMaterial && itemExists&& ((_price > 0) || (_stock != 0)) ? View.VISIBLE : View.GONE);
            // The only failure here is material mode with an unknown code. Outside material mode
            // unknown codes pass, and postData creates the item.
            valid = !(setMaterial && !itemExists);
            if (valid) {
                if (!setIndividual) {
                    // In shared mode the existing counting for this location and code is looked
                    // up. Its id is kept and its quantity prefilled. For example, a stored 4 shows
                    // as 5 with setAutomatic on. With no row, countingId stays 0 and the quantity
                    // field is left untouched.
                    cursor = dbConn.fetchCounting(0, setLocation, itemCode);
                    if (cursor != null) {
                        if (cursor.getCount() > 0) {
                            countingId = cursor.getLong(cursor.getColumnIndex("_id"));
                            long _quantity = cursor.getLong(cursor.getColumnIndex("Quantity"));
                            if (setAutomatic) _quantity += 1;
                            quantity.setText(Long.toString(_quantity));
                        }
                        cursor.close();
                        cursor = null;
                    }
                }
            } else {
                // Focus goes back to code with the cursor at the end for correction. The error
                // waits in Db's buffer until the next toastError.
                code.requestFocus();
                code.setSelection(code.getText().length());
                Db.appendError(getString(R.string.item_not_found));
            }
        } else {
            code.requestFocus();
            Db.appendError(getString(R.string.invalid_code));
        }
        // Runs on every path, so the price, stock and material rows always match the texts just
        // written.
        refreshView();
        return valid;
    }

    /**
     * private "postData"
     * @return boolean
     */
    private boolean postData() {
        // The field texts are captured first. validItem then refreshes itemExists, countingId and
        // the displayed lookup values.
        String itemCode = code.getText().toString();
        String itemDescription = description.getText().toString();
        long itemQuantity = Utils.stringToLong(quantity.getText().toString());
        String itemSerial = serial.getText().toString();
        String itemBatch = batch.getText().toString();
        String itemValidate = validate.getText().toString();
        String itemPhoto = photo.getText().toString();
        String stamp = Utils.getTimeStamp();
        boolean valid = validItem(itemCode);
        // Each failed check appends its error and clears valid, but moves focus only while valid
        // is still true. The user therefore lands on the topmost bad field, or on code if
        // validItem already failed.
        if (setDescription && TextUtils.isEmpty(itemDescription)) {
            if (valid) {
                description.requestFocus();
            }
            Db.appendError(getString(R.string.invalid_description));
            valid = false;
        }
        if (setQuantity && (itemQuantity <= 0)) {
            if (valid) {
                quantity.requestFocus();
            }
            Db.appendError(getString(R.string.invalid_quantity));
            valid = false;
        } else {
            // When quantity is not required, a parsed value of 0 becomes 1, so every post counts
            // at least one unit. A value of 7 stays 7.
            itemQuantity = (!setQuantity && (itemQuantity == 0)) ? 1 : itemQuantity;
        }
        if (setSerial && TextUtils.isEmpty(itemSerial)) {
            if (valid) {
                serial.requestFocus();
            }
            Db.appendError(getString(R.string.invalid_serial));
            valid = false;
        }
        if (setBatch && TextUtils.isEmpty(itemBatch)) {
            if (valid) {
                batch.requestFocus();
            }
            Db.appendError(getString(R.string.invalid_batch));
            valid = false;
        }
        if (setValidate && TextUtils.isEmpty(itemValidate)) {
            if (valid) {
                validate.requestFocus();
            }
            Db.appendError(getString(R.string.invalid_validate));
            valid = false;
        }
        String gps = "";
        GPSTracker tracker;
        if (setGeolocation) {
            tracker = new GPSTracker(this);
            if (tracker.location != null) {
                // The default locale may write decimal commas, so commas become dots first and the
                // pipe separators become commas afterwards. For example, 12,5 and 3,25 give
                // "12.50000000,3.25000000,15".
                gps = String.format("%.8f|%.8f|%.0f", tracker.latitude,
                    tracker.longitude, tracker.altitude)
                    .replace(",", ".").replace("|", ",");
            }
            // Lacking location ability fails the post, while having it but getting no fix only
            // adds a warning and posts with empty gps.
            if (!tracker.canGetLocation) {
                Db.appendError(getString(R.string.permission_location));
                valid = false;
            } else if (TextUtils.isEmpty(gps)) {
                Db.appendError(getString(R.string.no_geolocation));
            }
            // The tracker is dismissed whether or not a fix was found.
            tracker.dismiss();
        }
        if (setPhoto && TextUtils.isEmpty(itemPhoto)) {
            if (valid) {
                photo.requestFocus();
            }
            Db.appendError(getString(R.string.invalid_photo));
            valid = false;
        }
        String message = "";
        if (valid) {
            StringBuilder sb = new StringBuilder();
            // The summary starts as "label [code] description (quantity)", with one extra line for
            // each enabled option. The photo line shows only the file name after the last slash.
            sb.append(String.format("%s [%s] %s (%d)",
                getString(R.string.last_counting),
                itemCode, itemDescription, itemQuantity));
            if (setSerial) sb.append(String.format("\nSN %s", itemSerial));
            if (setBatch) sb.append(String.format("\nBN %s", itemBatch));
            if (setValidate) sb.append(String.format("\nVD %s", itemValidate));
            if (setGeolocation) sb.append(String.format("\nGPS %s", gps));
            if (setPhoto) sb.append(String.format("\n%s", itemPhoto.substring(itemPhoto.lastIndexOf("/") + 1)));

            // update
            if (!itemExists) {
                // An unknown code is added to the item table with zero price and stock, so later
                // lookups find it. Material mode never reaches here with an unknown code, because
                // validItem rejects it.
                dbConn.insertItems(itemCode, itemDescription, 0.00, 0); // without price and stock
            }
            if (setIndividual) {
                // Individual mode always inserts and counts as success when the returned id is
                // positive. Otherwise postCounting gets countingId, which is 0 when no existing
                // row matched.
                valid = dbConn.insertCounting(setLocation, itemCode, itemQuantity, itemSerial,
                    itemBatch, itemValidate, gps, itemPhoto, stamp) > 0;
            } else {
                valid = dbConn.postCounting(countingId, setLocation, itemCode, itemQuantity,
                    itemSerial, itemBatch, itemValidate, gps, itemPhoto, stamp);
            }
            if (valid) {
                // Only a shared-mode post that matched an existing row reports an update. Anything
                // else reports an insert.
                if ((!setIndividual) && (countingId != 0)) {
                    sb.append(String.format("\n%s", getString(R.string.record_updated)));
                } else {
                    sb.append(String.format("\n%s", getString(R.string.record_inserted)));
                }
            }
            message = sb.toString(); // saved into Notes View
        }
        if (valid) {
            // On success the form is cleared, the summary moves to notes, and focus returns to
            // code with the keyboard toggled for the next item. On failure every field keeps its
            // text for correction.
            code.setText(getString(R.string.no_text));
            description.setText(getString(R.string.no_text));
            price.setText(getString(R.string.no_text));
            stock.setText(getString(R.string.no_text));
            quantity.setText(getString(R.string.no_text));
            serial.setText(getString(R.string.no_text));
            batch.setText(getString(R.string.no_text));
            validate.setText(getString(R.string.no_text));
            photoView.setImageDrawable(null);
            photo.setText(getString(R.string.no_text));
            notes.setText(message);
            code.requestFocus();
            showKeyboard(this);
        }
        // Shows whatever errors and warnings collected during this post, on success as well.
        Db.toastError(this);
        return valid;
    }

    /**
     * onNumbers
     * @param view View view
     */
    public void onNumbers(View view) {
        // The hidden icon is the current mode and the shown one offers the other mode.
        // onAlphanumeric reverses these changes.
        dialpad.setVisibility(View.GONE);
        keyboard.setVisibility(View.VISIBLE);
        code.setInputType(InputType.TYPE_CLASS_NUMBER);
    }

    /**
     * onAlphanumeric
     * @param view View view
     */
    public void onAlphanumeric(View view) {
        dialpad.setVisibility(View.VISIBLE);
        keyboard.setVisibility(View.GONE);
        // Text mode combines the text class with the password variation.
        code.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PASSWORD);
    }

    /**
     * EditorActionNext - Advance to next input field when pressing "next"
     */
    private TextView.OnEditorActionListener EditorActionNext = new TextView.OnEditorActionListener() {
        @Override
        public boolean onEditorAction(TextView view, int actionId, KeyEvent event) {
            // Only IME_ACTION_NEXT is handled. Other actions return false and get default
            // handling.
            boolean consumed = false;
            if (actionId == EditorInfo.IME_ACTION_NEXT) {
                final String itemCode = view.getText().toString();
                // Only the code field is validated here. A failed lookup hides the keyboard,
                // toasts the errors and leaves focus on code. Other fields either post, at the
                // last input, or move focus down.
                if ((view.getId() == code.getId()) && !validItem(itemCode)) {
                    hideKeyboard(Collect_Inventory.this);
                    Db.toastError(Collect_Inventory.this);
                } else if (view.getId() == lastInput) {
                    hideKeyboard(Collect_Inventory.this);
                    fab.performClick();
                } else {
                    nextFocus(view);
                }
                consumed = true;
            }
            return consumed;
        }
    };

}
