/*
 * Downloads the location and material item tables from the web service in the background and
 * stores each row through DbConn, while a ProgressDialog shows how far it has got. onPreExecute
 * shows the dialog on the UI thread. doInBackground runs getDataTables, which posts an XML request
 * that identifies the device, reads the XML reply, and writes the rows. The background thread
 * writes progress text into inCourse before each publishProgress call, and onProgressUpdate puts
 * that text in the dialog. Messages collect in Db's error buffer, and onPostExecute dismisses the
 * dialog and shows them.
 */
package app.brisatro.inventory;

import android.app.ProgressDialog;
import android.content.Context;
import android.os.AsyncTask;
import android.util.Xml;

import java.io.StringWriter;
import java.text.MessageFormat;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;
import org.xmlpull.v1.XmlSerializer;

public class Download extends AsyncTask<Void, Void, Void> {

    private Context context;
    /**
     * True only while doInBackground runs; active() and show() read it from outside the task.
     */
    private boolean isActive = false;
    /**
     * Set by stop(); it is read only when doInBackground and getDataTables start, not inside the
     * row loops.
     */
    private boolean mustStop = false;
    /**
     * Set when the service gives no response, when it returns Error elements, or when the outer
     * request fails; a failure on a single row does not set it.
     */
    private boolean hasError = false;
    /**
     * Progress text that the background thread writes before each publishProgress and that
     * onProgressUpdate copies into the dialog.
     */
    private String inCourse = "";
    private DbConn dbConn;
    ProgressDialog dialog;

    public Download(Context context, DbConn dbConn) {
        this.context = context;
        this.dbConn = dbConn;
    }

    @Override
    protected Void doInBackground(Void... params) {
        isActive = true;
        mustStop = false;
        hasError = false;
        // onPreExecute has already shown the dialog with the initial empty text, so this label
        // first appears at the publishProgress call at the start of getDataTables.
        inCourse = context.getResources().getString(R.string.downloading);
        if (!mustStop) getDataTables();
        isActive = false;
        return null;
    }

    @Override
    protected void onPreExecute() {
        // The dialog is created on the UI thread before any background work, so onProgressUpdate
        // and onPostExecute can always reach it.
        dialog = new ProgressDialog(context);
        dialog.setMessage(inCourse);
        if (!dialog.isShowing()) dialog.show();
    }

    @Override
    protected void onProgressUpdate(Void... values) {
        super.onProgressUpdate(values);
        try {
            dialog.setMessage(inCourse);
            if (!dialog.isShowing()) dialog.show();
        } catch (Exception e){
            Db.appendError(e.getMessage());
        }
    }

    @Override
    protected void onPostExecute(Void result) {
        super.onProgressUpdate(result);
        try {
            dialog.dismiss();
            // The completion message goes into the same buffer as the errors, so Db.toastError
            // shows it together with any per-row messages.
            if (!hasError) Db.appendError(context.getResources().getString(R.string.download_complete));
            Utils.playNotification(context);
            Db.toastError(context);
        } catch (Exception e){
            Db.appendError(e.getMessage());
        }
    }

    public boolean active() {
        return isActive;
    }

    public void show() {
        // Publishing again makes onProgressUpdate call show() if the dialog was closed; once the
        // task has finished, this does nothing.
        if (isActive) publishProgress();
    }

    public void stop () {
        mustStop = true;
    }

    private void getDataTables () {
        // Any request to stop made before this point skips the network call entirely.
        if (mustStop) return;
        publishProgress();
        XmlSerializer xmlSerializer = Xml.newSerializer();
        StringWriter writer = new StringWriter();
        try {
            xmlSerializer.setOutput(writer);
            // The request is one Inventory element whose attributes carry the device identifiers
            // from Db, with a Request child whose text is TABLES.
            xmlSerializer.startDocument(null, true);
            xmlSerializer.startTag("", "Inventory");
            xmlSerializer.attribute("", "SerialNumber", Db.SERIAL_NUMBER);
            xmlSerializer.attribute("", "Manufacturer", Db.MANUFACTURER);
            xmlSerializer.attribute("", "Device_Model", Db.DEVICE_MODEL);
            xmlSerializer.attribute("", "Android_Version", Db.ANDROID_VERSION);
            xmlSerializer.attribute("", "Android_Id", Db.ANDROID_ID);
            xmlSerializer.startTag("", "Request");
            xmlSerializer.text("TABLES");
            xmlSerializer.endTag("", "Request");
            xmlSerializer.endTag("", "Inventory");
            xmlSerializer.endDocument();
            String xml = writer.toString();
            // This is a blocking POST to the URL in the app_ws string, so it must run on this
            // background thread.
            Document doc = WS.getXMLfromHTTP(context.getResources().getString(R.string.app_ws), "POST", xml);
            if(doc == null) {
                Db.appendError(context.getResources().getString(R.string.no_response));
                hasError = true;
                return;
            }
            NodeList NodeERROR = doc.getElementsByTagName("Error");
            // Any Error element ends the download before a single row is stored; the text of each
            // Error is added to the buffer.
            if(NodeERROR.getLength() > 0) {
                for (int i = 0; i < NodeERROR.getLength(); i++) Db.appendError(WS.getXMLelementValue(NodeERROR.item(i)));
                hasError = true;
                return;
            }
            Element e;
            NodeList NodeItems;
            NodeList NodeLocations = doc.getElementsByTagName("Physical_Locations");
            if (NodeLocations.getLength() > 0){
                inCourse = context.getResources().getString(R.string.downloading) + "\n"
                        + context.getResources().getString(R.string.title_locations);
                for (int i = 0; i < NodeLocations.getLength(); i++) {
                    e = (Element) NodeLocations.item(i);
                    if (e != null) {
                        try {
                            String name = WS.getXMLvalue(e, "Name", "Text");
                            // The percentage changes only when postLocations returns true, so a
                            // row that is not stored leaves the previous text on screen.
                            if (dbConn.postLocations(name)) {
                                // The #% pattern multiplies by 100 and rounds to a whole percent;
                                // for example, index 0 of 4 rows gives 0.25, shown as 25%.
                                String percent = MessageFormat.format("{0,number,#%}", (i + 1.0) / NodeLocations.getLength());
                                inCourse = context.getResources().getString(R.string.downloading) + "\n"
                                        + context.getResources().getString(R.string.title_locations) + ": " + percent;
                                publishProgress();
                            }
                        } catch (Exception el) {
                            // A failure on one location is logged and the loop moves on to the
                            // next one; hasError stays as it was.
                            Db.appendError(el.getMessage());
                        }
                    }
                }
            }
            NodeItems = doc.getElementsByTagName("Material_Items");
            // A reply without Material_Items ends the task with no error, so the completion
            // message is still reported.
            if (NodeItems.getLength() <= 0) return;
            inCourse = context.getResources().getString(R.string.downloading) + "\n"
                    + context.getResources().getString(R.string.title_material_items);
            for (int i = 0; i < NodeItems.getLength(); i++) {
                e = (Element) NodeItems.item(i);
                if (e != null) {
                    try {
                        String part_number = WS.getXMLvalue(e, "Part_Number", "Text");
                        String description = WS.getXMLvalue(e, "Description", "Text");
                        // Price and Stock arrive as text and are converted by the Utils helpers
                        // before postItems stores them.
                        double price = Utils.stringToDouble(WS.getXMLvalue(e, "Price", "Double"));
                        long stock = Utils.stringToLong(WS.getXMLvalue(e, "Stock", "Long"));
                        if (dbConn.postItems(part_number, description, price, stock)) {
                            String percent = MessageFormat.format("{0,number,#%}", (i + 1.0) / NodeItems.getLength());
                            inCourse = context.getResources().getString(R.string.downloading) + "\n"
                                    + context.getResources().getString(R.string.title_material_items) + ": " + percent;
                            publishProgress();
                        }
                    } catch (Exception el) {
                        Db.appendError(el.getMessage());
                    }
                }
            }
        } catch (Exception e) {
            Db.appendError(e.getMessage());
            hasError = true;
        }
    }
}
