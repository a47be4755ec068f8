/*
 * Uploads the Physical_Counting table and its photos to the inventory web service as multipart
 * POSTs, in the background, with a progress dialog. doInBackground calls sendDataFile, which asks
 * DbConn for the table as XML, writes it to a private file, sends it with uploadFile and parses
 * the XML reply for Error elements. Only an error-free reply lets local data be removed: each
 * photo after its own upload, and the counting records after all uploads. inCourse and hasError
 * are shared between the worker and the UI callbacks. inCourse feeds the dialog text through
 * publishProgress, and hasError decides whether the completion notice is logged.
 */
package app.brisatro.inventory;

import android.app.ProgressDialog;
import android.content.Context;
import android.database.Cursor;
import android.os.AsyncTask;

import java.io.DataOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStreamWriter;
import java.io.StringReader;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;

import org.w3c.dom.Document;
import org.w3c.dom.NodeList;
import org.xml.sax.InputSource;
import org.xml.sax.SAXException;

import static app.brisatro.inventory.Db.SERIAL_NUMBER;
import static app.brisatro.inventory.Db.appendError;
import static app.brisatro.inventory.Db.toastError;
import static app.brisatro.inventory.Utils.playNotification;

public class Upload extends AsyncTask<Void, Void, Void> {

    /**
     * True only while doInBackground runs; show relies on it.
     */
    private boolean isActive = false;
    /**
     * Checked before the table upload and again after it. It is set by stop or by a failed upload,
     * and once set it also skips the photo step.
     */
    private boolean mustStop = false;
    private boolean hasError = false;
    /**
     * Dialog text, updated on the worker thread and displayed by onProgressUpdate.
     */
    private String inCourse = "";

    private Context context;
    private DbConn dbConn;
    ProgressDialog dialog;

    public Upload (Context c, DbConn conn) {
        super();
        context = c;
        dbConn = conn;
    }

    @Override
    protected Void doInBackground (Void... voids) {
        isActive = true;
        // Resetting mustStop here means a stop requested before the background work begins is
        // discarded.
        mustStop = false;
        hasError = false;
        inCourse = context.getResources().getString(R.string.uploading);

        // Only Physical_Counting is sent here, although sendDataFile also has cases for
        // Material_Items and Physical_Locations.
        if ( ! mustStop )
            sendDataFile("Physical_Counting");

        isActive = false;
        return null;
    }

    @Override
    protected void onPreExecute () {
        // The dialog is built on the UI thread before the work starts; onProgressUpdate replaces
        // its text once inCourse is filled in.
        dialog = new ProgressDialog(context);
        dialog.setMessage(inCourse);
        if ( ! dialog.isShowing() )
            dialog.show();
    }

    @Override
    protected void onProgressUpdate (Void... unused) {
        super.onProgressUpdate(unused);
        try {
            dialog.setMessage(inCourse);
            if ( ! dialog.isShowing() )
                dialog.show();
        }
        catch ( Exception e ) {
            appendError(e.getMessage());
        }
    }

    @Override
    protected void onPostExecute (Void unused) {
        super.onProgressUpdate(unused);
        try {
            dialog.dismiss();
            // upload_complete is logged only when no step set hasError; the notification sound and
            // the toast of the log happen either way.
            if ( ! hasError )
                appendError(context.getResources().getString(R.string.upload_complete));

            playNotification(context);
            toastError(context);
        }
        catch ( Exception e ) {
            appendError(e.getMessage());
        }
    }

    public boolean active () { return isActive; }

    /**
     * Lets the caller bring back a dismissed dialog while the upload runs; publishProgress routes
     * to onProgressUpdate on the UI thread.
     */
    public void show () { if ( isActive ) this.publishProgress(); }

    public void stop () { mustStop = true; }

    /**
     * Sends one file as a multipart/form-data POST with two parts, SerialNumber then DataFile, and
     * returns the raw response text. Names without a slash are resolved in the app's private files
     * directory, and other names are used as paths. A missing file or any I/O failure returns an
     * empty string.
     */
    private String uploadFile (String urlString, String fileName) {
        File f;
        if ( fileName.contains("/") )
            f = new File(fileName);
        else {
            File file_path = context.getFilesDir();
            f = new File(file_path, fileName);
        }

        String responseFromServerAsString = "";
        if ( f.exists() ) {
            try {
                FileInputStream fileInputStream = new FileInputStream(f);
                URL url = new URL(urlString);
                HttpURLConnection conn = (HttpURLConnection) url.openConnection();
                conn.setDoInput(true);
                conn.setDoOutput(true);
                conn.setUseCaches(false);
                conn.setRequestMethod("POST");
                conn.setRequestProperty("Connection", "Keep-Alive");

                // The same boundary is used in the header and in each delimiter line below; the
                // closing delimiter adds a trailing double dash.
                String boundaryString = "*****";
                conn.setRequestProperty("Content-Type", "multipart/form-data;boundary=" + boundaryString);
                DataOutputStream streamToServer = new DataOutputStream(conn.getOutputStream());

                streamToServer.writeBytes("--" + boundaryString + "\r\n");
                streamToServer.writeBytes("Content-Disposition: form-data; name=\"" + "SerialNumber" + "\"\r\n");
                streamToServer.writeBytes("\r\n");
                streamToServer.writeBytes(SERIAL_NUMBER);
                streamToServer.writeBytes("\r\n");

                streamToServer.writeBytes("--" + boundaryString + "\r\n");
                streamToServer.writeBytes("Content-Disposition: form-data; name=\"DataFile\";"
                        + "filename=\"" + f.getName() + "\"\r\n");
                streamToServer.writeBytes("\r\n");

                // create a buffer with maximum size = 1024 bytes
                int bytesAvailable = fileInputStream.available();
                int maxBufferSize = 1024;
                // Chunks are at most 1024 bytes, sized from available(). For example, a 2500-byte
                // file goes out as 1024, 1024 and then 452 bytes, and the loop ends when read
                // returns 0 or -1.
                int bufferSize = Math.min(bytesAvailable, maxBufferSize);
                byte[] buffer = new byte[bufferSize];

                // send file
                int bytesRead = fileInputStream.read(buffer, 0, bufferSize);
                while ( bytesRead > 0 ) {
                    streamToServer.write(buffer, 0, bufferSize);
                    bytesAvailable = fileInputStream.available();
                    bufferSize = Math.min(bytesAvailable, maxBufferSize);
                    bytesRead = fileInputStream.read(buffer, 0, bufferSize);
                }

                streamToServer.writeBytes("\r\n");
                streamToServer.writeBytes("--" + boundaryString + "--" + "\r\n");

                fileInputStream.close();
                streamToServer.flush();

                // Each response byte is appended as one char, so the text is decoded one byte per
                // character.
                InputStream responseFromServer = conn.getInputStream();
                StringBuffer sb = new StringBuffer();
                int ch;
                while ( (ch = responseFromServer.read()) != -1)
                    sb.append((char) ch);
                responseFromServerAsString = sb.toString();

                streamToServer.close();
            }
            catch ( FileNotFoundException e ) {
                appendError(e.getMessage());
            }
            catch ( MalformedURLException e ) {
                appendError(e.getMessage());
            }
            catch ( IOException e ) {
                appendError(e.getMessage());
            }
        }
        return responseFromServerAsString;
    }

    /**
     * Exports one table as XML, uploads it and, when the reply has no Error elements, clears the
     * matching local data. For Physical_Counting it then uploads each photo and deletes the
     * counting records if everything succeeded.
     */
    private void sendDataFile (String table) {
        if ( mustStop ) return;

        this.publishProgress();

        // Prepare XML file's content as string
        String fileString = table + ".xml";
        // noData is read from DbConn right after xmlTable, so it reflects this export; an empty
        // table is logged and nothing is uploaded, with hasError left false.
        String xmlString = dbConn.xmlTable(table);
        if ( dbConn.noData ) {
            appendError(context.getResources().getString(R.string.no_data));
            return;
        }

        DocumentBuilderFactory dbFactory = DocumentBuilderFactory.newInstance();
        DocumentBuilder dBuilder;

        try {
            // Write the string to the XML file
            OutputStreamWriter outputStreamWriter = new OutputStreamWriter(context.openFileOutput(fileString, Context.MODE_PRIVATE));
            outputStreamWriter.write(xmlString);
            outputStreamWriter.close();

            // Upload the XML file
            StringReader reader;
            // A table argument that is a SELECT statement is shown as Raw_Query in the progress
            // text.
            String tableName = table.startsWith("SELECT") ? "Raw_Query" : table;
            inCourse = context.getResources().getString(R.string.uploading) + " " + tableName;
            this.publishProgress();

            String fileReturned = uploadFile(context.getResources().getString(R.string.app_ws), fileString);
            reader = new StringReader(fileReturned);
            dBuilder = dbFactory.newDocumentBuilder();
            // The empty string returned when an upload fails cannot be parsed, so it lands in the
            // SAXException branch and marks an error.
            Document doc = dBuilder.parse(new InputSource(reader));

            if ( doc != null ) {
                NodeList errors = doc.getElementsByTagName("Error");
                if ( errors.getLength() > 0 ) {
                    for ( int x = 0; x < errors.getLength(); x++ )
                        appendError(WS.getXMLelementValue(errors.item(x)));
                    hasError = true;
                }
                else {
                    // Local rows are deleted here only for the item and location tables;
                    // Physical_Counting is cleared further down, after its photos.
                    switch ( table ) {
                        case "Material_Items":
                            dbConn.deleteAllItems();
                            break;

                        case "Physical_Locations":
                            dbConn.deleteAllLocations();
                            break;

                        default:
                            // Nothing to do
                    }
                }
            }
        }
        catch ( IOException e ) {
            appendError(e.getMessage());
            hasError = true;
        }
        catch ( ParserConfigurationException e ) {
            appendError(e.getMessage());
            hasError = true;
        }
        catch ( SAXException e ) {
            appendError(e.getMessage());
            hasError = true;
        }
        // Any error so far stops the later work, including the photo uploads below.
        mustStop = hasError;

        /*
          If the "Physical_Counting" table was uploaded without errors, upload each referenced photo
        */
        if ( ! mustStop && table.equals("Physical_Counting") ) {
            Cursor cursor = dbConn.fetchAllPhotos();
            if ( cursor != null ) {
                // Rows whose photo file no longer exists are skipped without marking an error.
                // Each photo that uploads cleanly is deleted from storage, so a retry sends only
                // what is left, and a failing photo does not stop the loop.
                if ( cursor.getCount() > 0 ) do {
                    String fileName = cursor.getString(cursor.getColumnIndex("Photo"));
                    File f = new File(fileName);
                    if ( f.exists() ) {
                        inCourse = context.getResources().getString(R.string.uploading) + " " + f.getName();
                        this.publishProgress();

                        String fileReturned = uploadFile(context.getResources().getString(R.string.app_ws), fileName);
                        StringReader reader = new StringReader(fileReturned);
                        try {
                            dBuilder = dbFactory.newDocumentBuilder();
                            Document doc = dBuilder.parse(new InputSource(reader));
                            if ( doc != null ) {
                                NodeList errors = doc.getElementsByTagName("Error");
                                if ( errors.getLength() > 0 ) {
                                    for ( int x = 0; x < errors.getLength(); x++ )
                                        appendError(WS.getXMLelementValue(errors.item(x)));
                                    hasError = true;
                                }
                                else {
                                    f.delete();     // Delete the photo's image.
                                }
                            }
                        }
                        catch ( ParserConfigurationException e ) {
                            appendError(e.getMessage());
                            hasError = true;
                        }
                        catch ( SAXException e ) {
                            appendError(e.getMessage());
                            hasError = true;
                        }
                        catch ( IOException e ) {
                            appendError(e.getMessage());
                            hasError = true;
                        }
                    }
                } while ( cursor.moveToNext() );
                cursor.close();
            }

            // Delete the uploaded counting records
            if ( ! hasError )
                dbConn.deleteAllCounting();

        }
    }

}
