package app.brisatro.inventory;

import android.Manifest;
import android.app.backup.BackupManager;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.provider.Settings;
import android.support.annotation.NonNull;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.support.v7.app.AppCompatActivity;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import java.util.Locale;

/**
 * Inventory Main Menu
 *
 * This is the application's main menu.
 *
 */

public class Main extends AppCompatActivity {

  // Database Connection Object
  private DbConn dbConn;

  // Activity Variables
  private Download download;
  private TextView mainUnregistered;
  private Upload upload;

  @Override
  protected void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    setContentView(R.layout.main);
    // Open the database
    dbConn = new DbConn(this);
    dbConn.open();
    // If opening the database leaves an error, all of the setup below is skipped. The label,
    // download and upload fields then stay null, and later code that touches them must check for
    // null first.
    if (Db.ERR.length() > 0) {
      Db.toastError(this);
    } else {
      // New Variables
      mainUnregistered = (TextView) findViewById(R.id.Main_Unregistered);
      // Check Application Permissions
      checkPermissions();
      // Get Application Information
      getAppInfo();
      // Get Device Information
      getDeviceInfo();
      // Get License Information
      getLicenseInfo();
      // Create the Download and Upload Threads
      download = new Download(this, dbConn);
      // These are only constructed here. execute() is called on fresh instances in
      // onActivityResult.
      upload = new Upload(this, dbConn);
      // Set App Logo To Open Site in Default Browser
      ImageView logo = (ImageView) findViewById(R.id.Main_Logo);
      logo.setOnClickListener(v -> {
        String extUrl = getString(R.string.app_site);
        if (!extUrl.startsWith("http://")) extUrl = "http://" + extUrl;
        Intent browser = new Intent(Intent.ACTION_VIEW, Uri.parse(extUrl));
        startActivity(browser);
      });
    }
  }

  @Override
  protected void onDestroy() {
    // This blocks destruction on the main thread. It calls stop() and waits one second, again and
    // again, until the download reports it is no longer active. An interrupt is only logged and
    // the loop keeps going.
    if (stillDownloading()) {
      while (download.active()) {
        download.stop();
        try {
          Thread.sleep(1000);
        } catch (InterruptedException e) {
          Db.appendError(e.getMessage());
        }
      }
    }
    if (stillUploading()) {
      while (upload.active()) {
        upload.stop();
        try {
          Thread.sleep(1000);
        } catch (InterruptedException e) {
          Db.appendError(e.getMessage());
        }
      }
    }

    //Close the Database Connection
    if (dbConn != null) {
      dbConn.close();
    }

    // Issue Data Changed Signal
    if (Db.DataChanged) {
      new BackupManager(this).dataChanged();
      Db.DataChanged = false;
    }

    // The superclass runs last, after the transfers have stopped and the database is closed.
    super.onDestroy();
  }

  @Override
  public void onBackPressed() {
    // Back is swallowed while a transfer runs. Because of short-circuit evaluation, an active
    // download means the upload is never checked or shown.
    if (stillDownloading() || stillUploading()) {
      // warn the user that they are still downloading / uploading
    } else {
      super.onBackPressed();
    }
  }

  @Override
  public boolean onCreateOptionsMenu(Menu menu) {
    // Inflate the menu; this adds items to the action bar if it is present.
    getMenuInflater().inflate(R.menu.main, menu);
    return true;
  }

  @Override
  public boolean onOptionsItemSelected(MenuItem item) {
    // Handle item selection
    switch (item.getItemId()) {
      case R.id.action_about:
        // Application Information
        doAbout();
        break;
      case R.id.action_collected_data:
        // Show the collected data
        doCollectedData();
        break;
      case R.id.action_communications:
        // Set up the Internet Connection
        doCommunications();
        break;
      case R.id.action_permissions:
        // Set up the Application Permissions
        doSettings();
        break;
      case R.id.action_registration:
        // Manage Application Registration
        doRegistration();
        break;
    }
    // Handled items still fall through to the superclass result, not a plain true.
    return super.onOptionsItemSelected(item);
  }

  //Start Data Collection
  public void doCollect(@SuppressWarnings("unused") View view) {
    // Request codes 10, 70, 80 and 99 are not checked on return; only 95 triggers extra work.
    startActivityForResult(new Intent(this, Assign_Local.class), Db.ACTIVITY_ASSIGN_LOCAL);
  }

  //Show the collected data
  private void doCollectedData() {
    startActivityForResult(new Intent(this, Collected_Data.class), Db.ACTIVITY_COLLECTED_DATA);
  }
  //Set up the Internet Connection
  private void doCommunications() {
    startActivityForResult(new Intent(this, Communications.class), Db.ACTIVITY_COMMUNICATIONS);
  }


  //Check Application Permissions
  private void checkPermissions() {
    // Location counts as granted only when both coarse and fine are granted.
    Db.PERMISSION_ACCESS_LOCATION =
        (ContextCompat.checkSelfPermission(this,
            Manifest.permission.ACCESS_COARSE_LOCATION)
            == PackageManager.PERMISSION_GRANTED)
            && (ContextCompat.checkSelfPermission(this,
            Manifest.permission.ACCESS_FINE_LOCATION) ==
            PackageManager.PERMISSION_GRANTED);
    Db.PERMISSION_ACCESS_NETWORK =
        ContextCompat.checkSelfPermission(this,
                Manifest.permission.ACCESS_NETWORK_STATE)
            == PackageManager.PERMISSION_GRANTED;
    Db.PERMISSION_CAMERA =
        ContextCompat.checkSelfPermission(this,
            Manifest.permission.CAMERA)
            == PackageManager.PERMISSION_GRANTED;
    Db.PERMISSION_INTERNET =
        ContextCompat.checkSelfPermission(this,
            Manifest.permission.INTERNET)
            == PackageManager.PERMISSION_GRANTED;
    Db.PERMISSION_READ_STORAGE =
        ContextCompat.checkSelfPermission(this,
                Manifest.permission.READ_EXTERNAL_STORAGE)
            == PackageManager.PERMISSION_GRANTED;
  }

  //Set up Application Permissions
  private void doSettings() {
    // Check Specific Permissions and React Accordingly
    checkPermissions();
    if (!Db.PERMISSION_ACCESS_LOCATION || !Db.PERMISSION_ACCESS_NETWORK
        || !Db.PERMISSION_CAMERA || !Db.PERMISSION_INTERNET
        || !Db.PERMISSION_READ_STORAGE) {
      // Request code 90 must match onRequestPermissionsResult. GET_ACCOUNTS is requested, but no
      // flag tracks it, so it never decides whether this request is made.
      ActivityCompat.requestPermissions(this,
          new String[]{
              Manifest.permission.ACCESS_COARSE_LOCATION,
              Manifest.permission.ACCESS_FINE_LOCATION,
              Manifest.permission.ACCESS_NETWORK_STATE,
              Manifest.permission.CAMERA,
              Manifest.permission.GET_ACCOUNTS,
              Manifest.permission.INTERNET,
              Manifest.permission.READ_EXTERNAL_STORAGE},
          Db.ACTIVITY_SETTINGS);
    } else {
      Toast.makeText(this,
          getString(R.string.permission_granted), Toast.LENGTH_LONG).show();
    }
  }

  @Override
  public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
    // The grant arrays are ignored. The flags are re-read from the system, and the same five
    // permissions as doSettings decide the denial message.
    if (requestCode == Db.ACTIVITY_SETTINGS) {
      // Retest The Permissions and Inform the User
      checkPermissions();
      if (!Db.PERMISSION_ACCESS_LOCATION || !Db.PERMISSION_ACCESS_NETWORK
          || !Db.PERMISSION_CAMERA || !Db.PERMISSION_INTERNET
          || !Db.PERMISSION_READ_STORAGE) {
        Toast.makeText(this, getString(R.string.permission_denied),
            Toast.LENGTH_LONG).show();
      }
    }
  }

  //Set up Registration
  private void doRegistration() {
    startActivityForResult(new Intent(this, Registration.class), Db.ACTIVITY_REGISTRATION);
  }

  //Application Information
  private void doAbout() {
    startActivityForResult(new Intent(this, About.class), Db.ACTIVITY_ABOUT);
  }

  @Override
  protected void onActivityResult(int requestCode, int resultCode, Intent data) {
    // Refresh the license information if the Activity was for Registration
    if (requestCode == Db.ACTIVITY_REGISTRATION) {
      // Get License Information
      getLicenseInfo();
      Db.toastError(this);
    }

    // 81 requests a download, 82 requests an upload
    switch (resultCode) {
      // Result codes 81 and 82 are acted on whatever the request code was, so any child activity
      // can start a transfer. Material_Items returns 81 from its download button.
      case Db.ACTIVITY_DOWNLOAD:
        // A new Download object is built for each request. A request is ignored while one is still
        // active, and the running one is shown instead.
        if (!stillDownloading()) {
          download = new Download(this, dbConn);
          download.execute();
        }
        break;
      case Db.ACTIVITY_UPLOAD:
        if (!stillUploading()) {
          upload = new Upload(this, dbConn);
          upload.execute();
        }
        break;
    }
  }

  //Determine if there is a download still running
  //
  //@return true if still running
  private boolean stillDownloading() {
    // Checking has a side effect: a running transfer is shown every time. This also happens from
    // onBackPressed and onDestroy.
    boolean isRunning = (download != null && download.active());
    if (isRunning) {
      download.show();
    }
    return isRunning;
  }

  //Determine if there is an upload still running
  //
  //@return true if still running
  private boolean stillUploading() {
    boolean isRunning = (upload != null && upload.active());
    if (isRunning) {
      upload.show();
    }
    return isRunning;
  }

  //Determine the application's version
  private void getAppInfo() {
    PackageInfo pInfo;
    try {
      pInfo =
          getPackageManager().getPackageInfo(getPackageName(), 0);
      Db.APP_VERSION_NAME = pInfo.versionName;
      // versionCode is an int and is stored as text. For example, name "1.2" with code 7 gives the
      // full version "1.2 (7)".
      Db.APP_VERSION_CODE = String.valueOf(pInfo.versionCode);
      Db.APP_VERSION_FULL = String.format("%s (%s)",
                                            Db.APP_VERSION_NAME,
                                            Db.APP_VERSION_CODE);
    } catch (PackageManager.NameNotFoundException e) {
      Toast.makeText(this, e.getMessage(), Toast.LENGTH_LONG).show();
    }
  }

  //Determine specific information about this Android device
  private void getDeviceInfo() {
    Db.MANUFACTURER = Build.MANUFACTURER;
    Db.DEVICE_MODEL = Build.MODEL;
    Db.ANDROID_VERSION = Build.VERSION.RELEASE;
    if (Db.MANUFACTURER==null) Db.MANUFACTURER = "";
    if (Db.DEVICE_MODEL==null) Db.DEVICE_MODEL = "";
    if (Db.ANDROID_VERSION==null) Db.ANDROID_VERSION = "";
    // Device
    Db.DEVICE = String.format("%s %s", Build.MANUFACTURER, Build.MODEL);
    // Operating System
    Db.OS = String.format("Android %s", Build.VERSION.RELEASE);
    // Language
    Db.LANG = Locale.getDefault().getLanguage().trim();
    // Android ID
    Db.ANDROID_ID = "";
    try {
      // If reading the ID throws, a toast shows the message and ANDROID_ID stays empty.
      Db.ANDROID_ID = Settings.Secure.getString(
          this.getContentResolver(),
          Settings.Secure.ANDROID_ID);
    } catch (Exception ex) {
      Toast.makeText(this, ex.getMessage(), Toast.LENGTH_LONG).show();
    }
    if (Db.ANDROID_ID==null) {
      Db.ANDROID_ID = "";
    }
  }

  //Retrieve the license information for the registered person
  private void getLicenseInfo() {
    // Look for the Registration information
    Cursor info = dbConn.fetchLicense();
    // With no license row yet, the current in-memory values are saved as the first row; otherwise
    // they are loaded from it. A null cursor skips both, but the registration check still runs.
    if (info != null) {
      if (info.getCount() < 1) {
        // Initialize the Registration Information
        dbConn.insertLicense(Db.AUTHORIZATION, Db.REGISTRATION,
            Db.EFFECTIVE_ON);
      } else {
        // Get the Authorization Code
        Db.AUTHORIZATION =
            info.getString(info.getColumnIndexOrThrow("Authorization"));
        // Get the Registration Name
        Db.REGISTRATION =
            info.getString(info.getColumnIndexOrThrow("Register"));
        // Get the Effective On Date
        Db.EFFECTIVE_ON =
            info.getString(info.getColumnIndexOrThrow("Effective"));
      }
      // Close The Cursor
      info.close();
    }
    // Set The Registration Flag
    Db.REGISTERED_OK = dbConn.checkLicense(Db.REGISTRATION);

    // Set the Registered label visibility
    mainUnregistered.setVisibility(Db.REGISTERED_OK ? View.GONE : View.VISIBLE);
  }


}
