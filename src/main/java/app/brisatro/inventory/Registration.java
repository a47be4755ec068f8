/*
 * Lets the user enter a registration code, confirm it, and register the device with a licensing
 * web service, or erase an existing registration. The screen reads and writes the shared static
 * license fields in Db (REGISTRATION, AUTHORIZATION, EFFECTIVE_ON, REGISTERED_OK) and copies them
 * into the local database through DbConn.postLicense. Registering runs on a worker thread. It
 * calls checkLicense first, then postData, which posts device details and applies the server's XML
 * verdict. Registering and erasing both end by finishing the activity, and their outcomes are
 * reported through appendError rather than on this screen.
 */
package app.brisatro.inventory;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.support.design.widget.FloatingActionButton;
import android.support.design.widget.Snackbar;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.text.TextUtils;
import android.util.Pair;
import android.util.Xml;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import java.io.IOException;
import java.io.InputStream;
import java.io.StringReader;
import java.io.StringWriter;
import java.io.UnsupportedEncodingException;
import java.util.ArrayList;
import java.util.List;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;
import javax.xml.transform.OutputKeys;
import javax.xml.transform.Transformer;
import javax.xml.transform.TransformerConfigurationException;
import javax.xml.transform.TransformerException;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.stream.StreamResult;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;
import org.xml.sax.InputSource;
import org.xml.sax.SAXException;
import org.xmlpull.v1.XmlSerializer;

import static app.brisatro.inventory.Db.ANDROID_ID;
import static app.brisatro.inventory.Db.AUTHORIZATION;
import static app.brisatro.inventory.Db.DEVICE;
import static app.brisatro.inventory.Db.EFFECTIVE_ON;
import static app.brisatro.inventory.Db.OS;
import static app.brisatro.inventory.Db.REGISTERED_OK;
import static app.brisatro.inventory.Db.REGISTRATION;
import static app.brisatro.inventory.Db.SERIAL_NUMBER;
import static app.brisatro.inventory.Db.appendError;
import static app.brisatro.inventory.Utils.getTimeStamp;
import static app.brisatro.inventory.WS.getXMLvalue;

public class Registration extends AppCompatActivity {

    /**
     * Holds the code the user types; it is read in the click handler and read again on the worker
     * thread in doRegister.
     */
    private EditText registration;

    /**
     * Opened in onCreate and closed in onDestroy; the worker threads use it for license checks and
     * writes, so it has to stay open until the activity is destroyed.
     */
    private DbConn dbConn;

    private ProgressDialog progress;
    /**
     * Set when registration starts and never cleared in this class, so from then on the fab and
     * the back button only bring the spinner back until the activity finishes.
     */
    private boolean isRunning = false;

    @Override
    protected void onCreate (Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.registration);

        final Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);

        dbConn = new DbConn(this);
        dbConn.open();

        TextView model = (TextView) findViewById(R.id.Register_Device_Model);
        TextView version = (TextView) findViewById(R.id.Register_Android_Version);
        TextView android_id = (TextView) findViewById(R.id.Register_Android_Id);
        registration = (EditText) findViewById(R.id.Register_Registration);

        // Device details and the current registration code are shown as they stand in the static
        // Db fields.
        model.setText(DEVICE);
        version.setText(OS);
        android_id.setText(ANDROID_ID);
        registration.setText(REGISTRATION);

        FloatingActionButton fab = (FloatingActionButton) findViewById(R.id.fab);
        fab.setOnClickListener(new View.OnClickListener () {
            @Override
            public void onClick (View view) {
                // There are three outcomes: an empty code shows a hint, a registration already
                // running only re-shows a dismissed spinner, and otherwise the user must confirm
                // before anything is sent.
                String register = registration.getText().toString();
                if ( TextUtils.isEmpty(register) ) {
                    Snackbar.make(view, getResources().getString(R.string.enter_register), Snackbar.LENGTH_LONG)
                            .setAction("Action", null).show();
                }
                else if ( isRunning ) {
                    if ( ! progress.isShowing() )
                        progress.show();
                }
                else {
                    actionConfirmation();
                }
            }
        });

        ActionBar ab = getSupportActionBar();
        ab.setDisplayHomeAsUpEnabled(true);

        // The dialog is created after the click listener is set, which works because clicks arrive
        // only after onCreate returns; onBackPressed and onDestroy also assume it is non-null.
        progress = new ProgressDialog(this);
        progress.setProgressStyle(ProgressDialog.STYLE_SPINNER);
        progress.setIndeterminate(true);

        // Once registered, the code can no longer be edited or resubmitted and only the erase
        // button is offered; an unregistered device gets an editable code, a visible fab and no
        // erase button.
        registration.setEnabled(! REGISTERED_OK);
        fab.setVisibility(REGISTERED_OK ? View.GONE : View.VISIBLE);
        ((Button)findViewById(R.id.Register_Erase)).setVisibility(! REGISTERED_OK ? View.GONE : View.VISIBLE);
    }

    @Override
    protected void onDestroy () {
        // Dismissing a showing dialog before the activity goes away avoids a leaked-window error.
        if ( progress.isShowing() )
            progress.dismiss();
        if ( dbConn != null )
            dbConn.close();
        super.onDestroy();
    }

    @Override
    public void onBackPressed () {
        // Back is swallowed while a registration is in flight, so the activity cannot close under
        // the worker thread; the spinner is shown again instead.
        if ( isRunning ) {
            if ( ! progress.isShowing() )
                progress.show();
        }
        else {
            super.onBackPressed();
        }
    }

    /**
     * Only Yes starts registration; No just closes the dialog and leaves the form as it was.
     */
    private void actionConfirmation () {
        new android.app.AlertDialog.Builder(this)
                .setMessage(R.string.confirm)
                .setPositiveButton(R.string.yes, new DialogInterface.OnClickListener () {
                    public void onClick(DialogInterface dialog, int whichButton) {
                        doRegister();
                    }
                })
                .setNegativeButton(R.string.no, new DialogInterface.OnClickListener () {
                    public void onClick(DialogInterface dialog, int whichButton) {
                    }
                })
                .show();
    }

    /**
     * Marks the screen busy and shows the spinner on the UI thread, then does the network and
     * database work on a plain thread.
     */
    private void doRegister () {
        isRunning = true;
        progress.setMessage(getString(R.string.registering));
        progress.show();
        Thread t = new Thread () {
            public void run () {
                String register = registration.getText().toString();

                // The result of checkLicense is stored in the shared Db.REGISTERED_OK flag, so
                // other code sees the new state. A valid code first saves the current static
                // license fields locally, then posts device data whose reply may overwrite them
                // again.
                REGISTERED_OK = dbConn.checkLicense(register);
                if ( Db.REGISTERED_OK ) {
                    dbConn.postLicense(Db.AUTHORIZATION, Db.REGISTRATION, Db.EFFECTIVE_ON);
                    postData();

                    // RESULT_OK is set only for a valid code; an invalid one keeps the default
                    // result and only logs invalid_register.
                    setResult(RESULT_OK);
                }
                else {
                    appendError(getString(R.string.invalid_register));
                }
                // finish is called from the worker thread in both cases; the message log is how
                // the outcome reaches the user.
                finish();
            }
        };
        t.start();
    }

    /**
     * Runs on the worker thread: builds a form query from app and device details, posts it to the
     * registration service, parses the XML reply and applies its verdict to the shared license
     * fields and the local database.
     */
    public void postData () {
        String app_version = String.format("%1$s (%2$s)", Db.APP_VERSION_NAME, Db.APP_VERSION_CODE);

        List<Pair<String, String>> parameters = new ArrayList<Pair<String, String>>();
        parameters.add(new Pair<>("App_Name", getString(R.string.app_name)));
        parameters.add(new Pair<>("App_Version", app_version));
        parameters.add(new Pair<>("Software","0258"));
        parameters.add(new Pair<>("License", Db.LICENSE));
        parameters.add(new Pair<>("Serial_Number",Db.SERIAL_NUMBER));
        parameters.add(new Pair<>("Authorization",Db.AUTHORIZATION));
        parameters.add(new Pair<>("Registration", Db.REGISTRATION));
        parameters.add(new Pair<>("Manufacturer", Db.MANUFACTURER));
        parameters.add(new Pair<>("Device_Model", Db.DEVICE_MODEL));
        parameters.add(new Pair<>("Android_Version", Db.ANDROID_VERSION));
        parameters.add(new Pair<>("Android_Id", Db.ANDROID_ID));
        parameters.add(new Pair<>("DB_Version", Integer.toString(1)));
        parameters.add(new Pair<>("Language", Db.LANG));

        // If encoding fails, the error is logged and the request is still sent with an empty
        // query.
        String query = "";
        try {
            query = WS.setQueryString(parameters);
        }
        catch ( UnsupportedEncodingException e ) {
            appendError(e.getMessage());
        }

        InputStream response = null;
        Document doc = null;
        try {
            // A null stream skips parsing and leaves doc null, which falls through to the
            // no_effective check at the end.
            response = WS.downloadURL(getString(R.string.app_reg), "POST", query);
            if ( response != null ) {
                DocumentBuilderFactory dbf = DocumentBuilderFactory.newInstance();
                try {
                    DocumentBuilder db = dbf.newDocumentBuilder();
                    try {
                        doc = db.parse(response);
                    }
                    catch ( SAXException e ) {
                        appendError(e.getMessage());
                    }
                }
                catch ( ParserConfigurationException e ) {
                    appendError(e.getMessage());
                }

                // The stream is closed after the parse attempt, whether or not parsing succeeded.
                try {
                    response.close();
                }
                catch ( IOException e ) {
                    appendError(e.getMessage());
                }
            }
        }
        catch ( IOException e ) {
            appendError(e.getMessage());
        }

        // The parsed reply is serialized with ISO-8859-1 as the output encoding and then parsed
        // again. doc is replaced only when every step succeeds, so any failure keeps the first
        // parse.
        if ( doc != null ) {
            try {
                Transformer transformer = TransformerFactory.newInstance().newTransformer();
                transformer.setOutputProperty(OutputKeys.ENCODING, "ISO-8859-1");
                StringWriter buffer = new StringWriter();
                transformer.transform(new DOMSource(doc), new StreamResult(buffer));
                String digestString = buffer.getBuffer().toString();

                DocumentBuilderFactory dbFactory = DocumentBuilderFactory.newInstance();
                DocumentBuilder dBuilder = dbFactory.newDocumentBuilder();
                Document doc2 = dBuilder.parse(new InputSource(new StringReader(digestString)));

                doc = doc2;
            }
            catch ( TransformerConfigurationException e ) {
                appendError(e.getMessage());
            }
            catch ( TransformerException e ) {
                appendError(e.getMessage());
            }
            catch ( ParserConfigurationException e ) {
                appendError(e.getMessage());
            }
            catch ( SAXException e ) {
                appendError(e.getMessage());
            }
            catch ( IOException e ) {
                appendError(e.getMessage());
            }
        }

        if ( doc != null ) {
            String tag = getString(R.string.app_name);
            // Only the first element named after the app_name string is read; a reply without such
            // an element changes nothing and logs nothing.
            NodeList elements = doc.getElementsByTagName(tag);
            if ( elements.getLength() > 0 ) {
                Element node = (Element) elements.item(0);

                // The three values drive three separate if checks, not an else-if chain, but their
                // conditions do not overlap, so at most one applies; for example Registro OK with
                // Media ERRO is treated as a duplicate registration.
                String registro = getXMLvalue(node, "Registro", "Text");
                String media = getXMLvalue(node, "Media", "Text");
                String efetivo = getXMLvalue(node, "Efetivo", "Text");

                // A rejected registration clears the code and the effective date but keeps
                // AUTHORIZATION, both in memory and in the database.
                if ( registro.equals("ERRO") ) {
                    appendError(getString(R.string.error_register));
                    REGISTRATION = "";
                    EFFECTIVE_ON = "";
                    try {
                        dbConn.postLicense(AUTHORIZATION, null, null);
                    }
                    catch ( Exception e ) {
                        appendError(e.getMessage());
                    }
                }

                // An accepted code with a rejected Media logs the serial number and a duplicate
                // notice, then wipes all three license fields in memory and locally.
                if ( registro.equals("OK") && media.equals("ERRO") ) {
                    appendError(SERIAL_NUMBER);
                    appendError(getString(R.string.duplicate_register));
                    AUTHORIZATION = "";
                    REGISTRATION = "";
                    EFFECTIVE_ON = "";
                    try {
                        dbConn.postLicense(null, null, null);
                    }
                    catch ( Exception e ) {
                        appendError(e.getMessage());
                    }
                }

                if ( registro.equals("OK") && media.equals("OK") ) {
                    // With no Efetivo date from the server, the current timestamp becomes the
                    // effective date; a date that is given is stored as is. The success notice
                    // goes through appendError like every other message.
                    EFFECTIVE_ON = TextUtils.isEmpty(efetivo) ? getTimeStamp() : efetivo;
                    try {
                        dbConn.postLicense(AUTHORIZATION, REGISTRATION, EFFECTIVE_ON);
                        appendError(getString(R.string.ok_register));
                    }
                    catch ( Exception e ) {
                        appendError(e.getMessage());
                    }
                }

                // Server error and alert texts are logged whatever the verdict was.
                String msg = getXMLvalue(node, "Erro", "Text");
                if ( ! TextUtils.isEmpty(msg) )
                    appendError(msg);

                msg = getXMLvalue(node, "Alerta", "Text");
                if ( ! TextUtils.isEmpty(msg) )
                    appendError(msg);
            }
        }
        else if ( TextUtils.isEmpty(EFFECTIVE_ON) ) {
            appendError(getString(R.string.no_effective));
        }
    }

    /**
     * Asks for confirmation, then on a worker thread posts an XML ERASE request to the inventory
     * web service. The request has an Inventory root carrying the serial number as its
     * SerialNumber attribute and one Request child whose text is ERASE.
     */
    public void eraseRegister (View v) {
        new android.app.AlertDialog.Builder(this)
                .setTitle(R.string.erase)
                .setMessage(R.string.confirm)
                .setPositiveButton(R.string.yes, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        progress.setMessage(getString(R.string.erasing));
                        progress.show();
                        Thread t = new Thread() {
                            @Override
                            public void run() {
                                XmlSerializer xmlBody = Xml.newSerializer();
                                StringWriter buffer = new StringWriter();
                                try {
                                    xmlBody.setOutput(buffer);

                                    xmlBody.startDocument(null, true);
                                    xmlBody.startTag("", "Inventory");
                                    xmlBody.attribute("", "SerialNumber", SERIAL_NUMBER);

                                        xmlBody.startTag("", "Request");
                                            xmlBody.text("ERASE");
                                        xmlBody.endTag("", "Request");

                                    xmlBody.endTag("", "Inventory");
                                    xmlBody.endDocument();

                                    String query = buffer.toString();
                                    Document doc = WS.getXMLfromHTTP(getString(R.string.app_ws), "POST", query);
                                    // Any Error elements in the reply are logged and the license
                                    // is kept; only an error-free reply clears the static fields
                                    // and the stored license.
                                    if ( doc != null ) {
                                        NodeList elements = doc.getElementsByTagName("Error");
                                        if ( elements.getLength() > 0 ) {
                                            for ( int x = 0; x < elements.getLength(); x++ )
                                                appendError(WS.getXMLelementValue(elements.item(x)));
                                        }
                                        else {
                                            AUTHORIZATION = "";
                                            REGISTRATION = "";
                                            EFFECTIVE_ON = "";

                                            // Clear license data in local database
                                            try {
                                                dbConn.postLicense(null, null, null);
                                            }
                                            catch ( Exception e ) {
                                                appendError(e.getMessage());
                                            }
                                        }
                                    }
                                    else {
                                        // When there is no reply at all, the registration is left
                                        // untouched.
                                        appendError(getString(R.string.no_response));
                                    }
                                }
                                catch ( Exception e ) {
                                    appendError(e.getMessage());
                                }
                                // The activity finishes after every outcome, exceptions included,
                                // so results reach the user only through the message log.
                                finish();
                            }
                        };
                        t.start();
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
