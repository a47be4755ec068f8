/*
 * Loads XML over HTTP and reads typed values out of it. downloadURL opens an HttpURLConnection,
 * sends params as the request body when they are non-empty, and hands back the response stream
 * only on HTTP 200. getXMLfromHTTP parses that stream into a DOM, writes it to text and parses it
 * again. getXMLvalue then finds the first element with a tag, takes its first text child through
 * getXMLelementValue, and normalises the text by field type in xmlValue. Errors are passed to
 * Db.appendError rather than thrown, so a failed call shows up as a null or default value.
 */
package app.brisatro.inventory;

import android.text.Html;
import android.text.TextUtils;
import android.util.Pair;

import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.StringReader;
import java.io.StringWriter;
import java.io.UnsupportedEncodingException;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.URLEncoder;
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
import org.w3c.dom.Node;
import org.xml.sax.InputSource;
import org.xml.sax.SAXException;

public class WS {

    public static Document getXMLfromHTTP(String url, String method, String params) {
        // Stays null when the download returns no stream or the first parse throws.
        Document doc = null;

        try {
            InputStream is = downloadURL(url, method, params);
            if (is != null) {
                DocumentBuilderFactory dbf = DocumentBuilderFactory.newInstance();
                DocumentBuilder db = dbf.newDocumentBuilder();
                doc = db.parse(is); }
        } catch (ParserConfigurationException | SAXException | IOException e) {
            Db.appendError(e.getMessage() );  }

        if (doc !=null)
        try {
            Transformer tf = TransformerFactory.newInstance().newTransformer();
            tf.setOutputProperty(OutputKeys.ENCODING, "ISO-8859-1");
            StringWriter writer = new StringWriter();
            tf.transform(new DOMSource(doc), new StreamResult(writer));
            String output = writer.getBuffer().toString();
            doc = DocumentBuilderFactory
                    .newInstance()
                    .newDocumentBuilder()
                    .parse(new InputSource(new StringReader(output)));
        } catch (TransformerConfigurationException e) {
                Db.appendError( e.getMessage());
        } catch (TransformerException e1) {
                Db.appendError( e1.getMessage());
            } catch (ParserConfigurationException e2) {
            Db.appendError(e2.getMessage() );
        } catch (SAXException e3) {
            Db.appendError(e3.getMessage() );
        } catch (IOException e4) {
            Db.appendError(e4.getMessage() );  }
        return doc; }

    public static InputStream downloadURL(String address, String method, String params) {
        InputStream res = null;
        HttpURLConnection httpConnection = null;
        // A null or empty params sends no body and leaves doOutput false.
        boolean writeData = !TextUtils.isEmpty(params);
        try {
            URL url = new URL(address);
            httpConnection = (HttpURLConnection) url.openConnection();
            httpConnection.setInstanceFollowRedirects(true);
            httpConnection.setReadTimeout(30000); //ms
            httpConnection.setConnectTimeout(15000); //ms
            httpConnection.setRequestMethod(method); //"POST", "GET", "PUT", "DELETE"
            httpConnection.setDoInput(true);
            httpConnection.setDoOutput(writeData);
            if (writeData) {
                // The XML content type is set only when the body contains "?xml", as in an <?xml
                // declaration.
                if (params.contains("?xml")){
                    httpConnection.setRequestProperty("Content-Type", "text/xml;charset=ISO-8859-1"); }
                DataOutputStream dataToServer = new DataOutputStream(httpConnection.getOutputStream());

                // writeBytes sends only the low eight bits of each char, so params must already be
                // single-byte text such as ISO-8859-1 or URL-encoded data.
                dataToServer.writeBytes(params);
                dataToServer.flush();
                dataToServer.close();
            }
            httpConnection.connect();
            // Any other status, including other 2xx codes, leaves res null, which getXMLfromHTTP
            // treats as no document.
            if (httpConnection.getResponseCode() == HttpURLConnection.HTTP_OK) {
                res = httpConnection.getInputStream(); }
        } catch (MalformedURLException e) {
            Db.appendError(e.getMessage() );
        } catch (IOException e) {
            Db.appendError(e.getMessage() );
        } finally {
            // The stream returned is read by the caller, so the connection is closed only on failure
            if (httpConnection != null && res == null)
                httpConnection.disconnect(); }
        return res;
    }

    /**
     * Returns the first TEXT_NODE child's value and ignores CDATA and later text. A null node
     * gives "", and so does an element whose children are not text. A childless element gives
     * getNodeValue(), which DOM defines as null for elements.
     */
    public static String getXMLelementValue( Node elem ) {
        String iValue="";
        if (elem!=null)
            if (elem.hasChildNodes()){
                Node child = elem.getFirstChild();
                while( child!=null ){
                    if (child.getNodeType() == Node.TEXT_NODE){
                        iValue=child.getNodeValue();
                        return iValue;
                    }
                    child = child.getNextSibling();
                } }
            else iValue= elem.getNodeValue();
        return iValue;
    }

    /**
     * Example: pairs (a, 1) and (b, x y) give "a=1&b=x+y", since URLEncoder writes a space as +.
     * Neither member of a pair may be null, because toString is called on both.
     */
    public static String setQueryString( List<? extends Pair> params ) throws UnsupportedEncodingException {
        StringBuilder result = new StringBuilder();
        boolean first = true;
        for (Pair pair : params)
        {
            if (first) {
                first = false;
            } else {
                result.append("&");
            }
            result.append(URLEncoder.encode(pair.first.toString(), "UTF-8"));
            result.append("=");
            result.append(URLEncoder.encode(pair.second.toString(), "UTF-8")); }
     return result.toString(); }

    public static String xmlValue(String value, String fieldType) {
        String strValue = value;
        boolean isBool = TextUtils.equals(fieldType, "Boolean") || TextUtils.equals(fieldType, "Bit");
        boolean isDate = TextUtils.equals(fieldType, "Date");
        boolean isLong = TextUtils.equals(fieldType, "Long") || TextUtils.equals(fieldType, "LongInt");
        boolean isInteger = TextUtils.equals(fieldType, "Integer") || TextUtils.equals(fieldType, "Int");
        boolean isNumber = TextUtils.equals(fieldType, "Number") || TextUtils.equals(fieldType, "Double");
        boolean isText = TextUtils.equals(fieldType, "Text") ||  TextUtils.equals(fieldType, "String");
        if (!TextUtils.isEmpty(strValue)) {
            // For Boolean, any non-digit text other than exactly "true" becomes "0", including
            // "-1". Digit values above 1 become "1", so "5" gives "1". For Integer, "12a" becomes
            // "0" and "-3" is kept.
            if (isBool || isInteger) {
                if (isBool && !TextUtils.isDigitsOnly(strValue))
                    if (strValue.equals("true")) strValue="1"; else strValue="0";
                try {
                    int iOut = Integer.valueOf(strValue);
                    if (isBool && iOut > 1) strValue="1";
                } catch (Exception ex) {
                    strValue="0"; }
            } else if (isDate) {
                try {
                    // Only a date that stringToDate accepts is kept, so "1899-12-30" and
                    // unparsable text become "".
                    if (Utils.stringToDate(strValue) == null) strValue="";
                } catch (Exception ex) {
                    strValue=""; }
            } else if (isLong) {
                try {
                    // Valid Long and Number values are returned as given, not reformatted; only
                    // invalid ones are replaced by "0".
                    long lOut = Long.valueOf(strValue);
                } catch (Exception ex) {
                    strValue="0"; }
            } else if (isNumber) {
                try {
                    double dOut = Double.valueOf(strValue);
                } catch (Exception ex) {
                    strValue="0"; }
            } else if (isText) {
                // HTML tags and entities are turned into plain text, e.g. "a &amp; b" becomes "a &
                // b". An unknown fieldType returns non-empty text unchanged.
                strValue = Html.fromHtml(strValue).toString();
            }
        } else if (isBool || isInteger || isLong || isNumber)
            strValue = "0";
        else
            strValue="";
        return strValue; }

    public static String getXMLvalue(Element elem, String tagName, String fieldType ) {
        // getElementsByTagName searches all descendants in document order. A missing tag gives a
        // null item, which ends up as "0" or "" depending on the field type.
        Node element = elem.getElementsByTagName(tagName).item(0);
        return xmlValue(getXMLelementValue(element), fieldType);
    }

}
