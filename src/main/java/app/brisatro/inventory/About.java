/*
 * Shows a read-only about screen. onCreate fills the layout's text views once from static values
 * held on Db: version, device, OS and identifiers. It shows or hides the unregistered notice from
 * Db.REGISTERED_OK, and the floating button closes the activity.
 */
package app.brisatro.inventory;

import android.os.Bundle;
import android.support.design.widget.FloatingActionButton;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.text.method.LinkMovementMethod;
import android.view.View;
import android.widget.TextView;

public class About extends AppCompatActivity {

  private TextView aboutVersion;
  private TextView aboutAuthorization;
  private TextView aboutDevice;
  private TextView aboutOS;
  private TextView aboutUID;
  private TextView aboutSerial;
  private TextView aboutUnregistered;

  @Override
  protected void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    setContentView(R.layout.about);
    Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
    setSupportActionBar(toolbar);

    aboutVersion      = (TextView) findViewById(R.id.About_Version);
    aboutAuthorization= (TextView) findViewById(R.id.About_Authorization);
    aboutDevice       = (TextView) findViewById(R.id.About_Device);
    aboutOS           = (TextView) findViewById(R.id.About_OS);
    aboutUID          = (TextView) findViewById(R.id.About_UID);
    aboutSerial       = (TextView) findViewById(R.id.About_Serial);
    aboutUnregistered = (TextView) findViewById(R.id.About_Unregistered);
    aboutVersion.setText(String.format("%s %s", getString(R.string.version), Db.APP_VERSION_FULL));
    aboutDevice.setText(Db.DEVICE);
    aboutOS.setText(Db.OS);
    aboutUID.setText(Db.ANDROID_ID);
    aboutSerial.setText(Db.SERIAL_NUMBER);
    // The link movement method makes links inside the authorization text respond to taps; without
    // it they would display but do nothing when touched.
    aboutAuthorization.setMovementMethod(LinkMovementMethod.getInstance());
    // GONE rather than INVISIBLE, so a registered install leaves no blank gap where the notice
    // would sit.
    aboutUnregistered.setVisibility(Db.REGISTERED_OK ? View.GONE : View.VISIBLE);

    FloatingActionButton fab;
    fab = (FloatingActionButton) findViewById(R.id.fab);
    // Closes the screen without setting any result for the caller.
    fab.setOnClickListener(new View.OnClickListener() {
      @Override public void onClick(View view) {
        finish();
      }
    });
    getSupportActionBar().setDisplayHomeAsUpEnabled(true);
  }

}
