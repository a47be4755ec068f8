/*
 * Runs the app's communications and registration screens under Robolectric against a local HTTP
 * server process, then checks the database, toasts and the server's upload folder. Each test
 * starts from a fresh temporary tables file and upload folder, starts the server on them, then
 * starts Main and opens a database connection on it. The transfer helper drives the Communications
 * dialog and hands its result back to Main, which performs the download or upload. Transfers run
 * synchronously, so every assertion can read the outcome right after the helper returns.
 */
package app.brisatro.inventory;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.database.Cursor;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.RadioButton;

import java.io.File;
import java.io.PrintWriter;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.robolectric.shadows.ShadowPausedAsyncTask;

/** Communications, Download, Upload and Registration against the stand-in of stubs/. */
public class TransferTest extends AppTestCase {

  @Rule public TemporaryFolder folder = new TemporaryFolder();

  private File tables;
  private File uploads;
  private Process stub;
  private DbConn db;

  @Before
  public void startAppAndStub() throws Exception {
    // The transfers run on the calling thread, so a test sees them end
    ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
    // The tables file is filled before the server starts, so the first TABLES request already sees
    // all 302 rows.
    tables = folder.newFile("tables.csv");
    uploads = folder.newFolder("uploads");
    try (PrintWriter out = new PrintWriter(tables, "UTF-8")) {
      out.println("Physical_Locations;Warehouse A");
      out.println("Physical_Locations;Warehouse B");
      // Each row is code, description, price and stock; for i = 300 this writes
      // "Material_Items;P300;Item 300;300.25;297", the row the download test reads back.
      for (int i = 1; i <= 300; i++)
        out.println("Material_Items;P" + i + ";Item " + i + ";" + i + ".25;" + (i - 3));
    }
    // The server must be listening before Main starts, and the connection needs Main as its
    // context, hence this order.
    stub = startStub(tables, uploads);
    startMain();
    db = new DbConn(main).open();
  }

  @After
  public void stop() throws Exception {
    stopStub(stub);
  }

  /** Opens Communications from the menu, chooses an option and hands its result to Main. */
  private void transfer(int option) {
    shadowOf(main).clickMenuItem(R.id.action_communications);
    // Both the option and the agreement box are set before the button, otherwise the dialog only
    // shows a snackbar and stays open.
    Communications comm = opened(main, Communications.class);
    ((RadioButton) comm.findViewById(option)).setChecked(true);
    ((CheckBox) comm.findViewById(R.id.Comm_Agreed)).setChecked(true);
    comm.findViewById(R.id.fab).performClick();
    // Main acts on the dialog's result code; with the synchronous executor the transfer has
    // finished when this returns.
    returnResult(main, comm);
  }

  private int count(String table) {
    // Counts rows by fetching the whole table and reading the cursor size; the cursor is closed
    // before returning.
    Cursor c = db.rawQuery("SELECT * FROM " + table, null);
    int n = c.getCount();
    c.close();
    return n;
  }

  @Test
  public void communicationsAsksForAgreementAndAnOption() {
    shadowOf(main).clickMenuItem(R.id.action_communications);
    Communications comm = opened(main, Communications.class);
    comm.findViewById(R.id.fab).performClick();
    // Agreement is checked first: with neither set, the agreement message wins over the missing
    // option.
    assertEquals(comm.getString(R.string.do_you_agree), snackbarText(comm));
    ((CheckBox) comm.findViewById(R.id.Comm_Agreed)).setChecked(true);
    comm.findViewById(R.id.fab).performClick();
    assertEquals(comm.getString(R.string.no_option), snackbarText(comm));
    assertFalse(comm.isFinishing());
    ((RadioButton) comm.findViewById(R.id.upOption)).setChecked(true);
    comm.findViewById(R.id.fab).performClick();
    assertEquals(Db.ACTIVITY_UPLOAD, shadowOf(comm).getResultCode());
  }

  @Test
  public void downloadStoresTheServersLocationsAndItems() {
    transfer(R.id.downOption);
    assertEquals(main.getString(R.string.download_complete), toast());
    // Two location lines and 300 item lines were written, so every row of the file arrives.
    assertEquals(2, count("Physical_Locations"));
    assertEquals(300, count("Material_Items"));
    Cursor item = db.fetchItems("P300");
    assertEquals("Item 300", item.getString(item.getColumnIndex("Description")));
    assertEquals(300.25, item.getDouble(item.getColumnIndex("Price")), 0);
    // Stock is i - 3, so 300 gives 297; price 300.25 is compared exactly with a delta of 0.
    assertEquals(297, item.getLong(item.getColumnIndex("Stock")));
    item.close();
  }

  @Test
  public void downloadWithTheServerDownSaysNoResponse() throws Exception {
    // With the server stopped the request gets no connection, and the toast ends with the
    // no-response text instead of completion.
    stopStub(stub);
    transfer(R.id.downOption);
    String shown = toast();
    assertTrue(shown, shown.endsWith(main.getString(R.string.no_response)));
    assertFalse(shown.contains(main.getString(R.string.download_complete)));
  }

  @Test
  public void anErrorFromTheServerIsShownAndStopsTheDownload() {
    assertTrue(tables.delete()); // the stand-in answers with an Error element naming the file
    transfer(R.id.downOption);
    // The exception message becomes the Error text, and for a missing file that message is its
    // path; nothing is stored afterwards.
    assertEquals(tables.getPath(), toast());
    assertEquals(0, count("Physical_Locations"));
  }

  @Test
  public void uploadSendsTheCountsAndEachPhotoThenClearsThem() throws Exception {
    File photo = folder.newFile("IMG_1.jpg");
    // Seven bytes, checked against the uploaded copy's length below; the second photo has five.
    Files.write(photo.toPath(), new byte[] {(byte) 0xFF, (byte) 0xD8, 0, 1, 2, (byte) 0xFF, (byte) 0xD9});
    File second = folder.newFile("IMG_2.jpg");
    Files.write(second.toPath(), new byte[] {(byte) 0xFF, (byte) 0xD8, 3, (byte) 0xFF, (byte) 0xD9});
    db.insertCounting("Aisle 1", "P1", 4, "", "", "", "", photo.getPath(), "2026-12-17T10:00:00+0000");
    // The middle count carries serial, batch, expiry and geolocation but no photo, so only two
    // image files are sent.
    db.insertCounting("Aisle 2", "P2", 7, "SN-9", "B-1", "2027-01-31", "40.1,-3.5,650", "", "2026-12-17T10:05:00+0000");
    db.insertCounting("Aisle 3", "P3", 1, "", "", "", "", second.getPath(), "2026-12-17T10:10:00+0000");
    transfer(R.id.upOption);
    assertEquals(main.getString(R.string.upload_complete), toast());
    String sent = new String(Files.readAllBytes(new File(uploads, "Physical_Counting.xml").toPath()), StandardCharsets.UTF_8);
    // RecId 1 shows records go out with their row ids, starting from the first insert.
    assertTrue(sent, sent.contains("<Physical_Counting><RecId>1</RecId><Location>Aisle 1</Location><Code>P1</Code><Quantity>4</Quantity>"));
    assertTrue(sent, sent.contains("<Photo>IMG_1.jpg</Photo>"));
    assertTrue(sent, sent.contains("<Serial>SN-9</Serial><Batch>B-1</Batch><Validate>2027-01-31</Validate><Geolocation>40.1,-3.5,650</Geolocation>"));
    assertEquals(7, new File(uploads, "IMG_1.jpg").length());
    assertEquals(5, new File(uploads, "IMG_2.jpg").length());
    // After a successful upload the local photo files are deleted and the counting table is
    // emptied.
    assertFalse(photo.exists());
    assertFalse(second.exists());
    assertEquals(0, count("Physical_Counting"));
  }

  @Test
  public void uploadWithNoCountsSaysNoData() {
    transfer(R.id.upOption);
    assertTrue(toast().startsWith(main.getString(R.string.no_data)));
    // With no counts nothing is posted, so the upload folder stays empty.
    assertEquals(0, uploads.list().length);
  }

  private Registration openRegistration() {
    shadowOf(main).clickMenuItem(R.id.action_registration);
    return opened(main, Registration.class);
  }

  @Test
  public void registrationRefusesAnEmptyOrInvalidCode() throws Exception {
    Registration registration = openRegistration();
    registration.findViewById(R.id.fab).performClick();
    assertEquals(registration.getString(R.string.enter_register), snackbarText(registration));

    ((EditText) registration.findViewById(R.id.Register_Registration)).setText("UC2N4HBX6Y");
    registration.findViewById(R.id.fab).performClick();
    confirm();
    // The code goes to the server only after the confirmation; the test waits for the activity to
    // finish before passing its result to Main.
    await(registration::isFinishing);
    returnResult(main, registration);
    assertEquals(main.getString(R.string.invalid_register), toast());
    assertFalse(Db.REGISTERED_OK);
  }

  @Test
  public void eraseClearsTheRegistrationOnceTheServerAnswers() throws Exception {
    // A stored licence row makes the registration screen treat this copy as registered.
    db.postLicense("AUTH", "CODE", "2026-01-01");
    Registration registration = openRegistration();
    // The Erase button shows only on a registered copy; its android:onClick handler is called here
    registration.eraseRegister(registration.findViewById(R.id.Register_Erase));
    confirm();
    await(registration::isFinishing);
    // An empty error buffer means the erase request got an answer without an Error element.
    assertEquals("", Db.ERR.toString());
    Cursor licence = db.fetchLicense();
    assertNull(licence.getString(licence.getColumnIndex("Register")));
    licence.close();
    assertEquals("", Db.REGISTRATION);
  }
}
