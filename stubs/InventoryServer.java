/*
 * Stand-in for the two servers the app talks to, which can't be had here: the inventory web
 * service (R.string.app_ws, path /inventory) and the registration server (R.string.app_reg, path
 * /registration). Plain JDK, no build step:
 *
 *   java stubs/InventoryServer.java [port] [tables file] [upload folder]
 *
 * defaults 8089, stubs/tables.csv and target/stub-uploads; it listens on loopback only.
 *  - /inventory, an XML request (an Inventory element with a Request child): TABLES answers with
 *    the locations and items of the tables file, read anew for each request; ERASE answers that
 *    the serial number is erased; anything else gets an Error element.
 *  - /inventory, multipart/form-data (fields SerialNumber and DataFile): the file is kept in the
 *    upload folder; an .xml file that does not parse is answered with an Error element.
 *  - /registration: a licence server; this stand-in always refuses (Registro ERRO).
 * Replies are Inventory documents, the element name the app's strings give (app_name).
 */
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.stream.StreamResult;

import org.w3c.dom.Document;
import org.w3c.dom.Element;

public class InventoryServer {

    static final String ROOT = "Inventory";
    static Path tables;
    static Path uploads;

    public static void main(String[] args) throws IOException {
        int port = args.length > 0 ? Integer.parseInt(args[0]) : 8089;
        tables = Paths.get(args.length > 1 ? args[1] : "stubs/tables.csv");
        uploads = Paths.get(args.length > 2 ? args[2] : "target/stub-uploads");
        Files.createDirectories(uploads);
        HttpServer server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        server.createContext("/inventory", InventoryServer::inventory);
        server.createContext("/registration", InventoryServer::registration);
        server.start();
        System.out.println("InventoryServer listening on port " + port);
    }

    static void inventory(HttpExchange exchange) throws IOException {
        byte[] body = exchange.getRequestBody().readAllBytes();
        String type = String.valueOf(exchange.getRequestHeaders().getFirst("Content-Type"));
        Element root = newReply();
        try {
            Matcher boundary = Pattern.compile("boundary=(.+)").matcher(type);
            if (type.startsWith("multipart/form-data") && boundary.find())
                upload(body, boundary.group(1).trim(), root);
            else
                request(body, root);
        } catch (Exception e) {
            add(root, "Error", String.valueOf(e.getMessage()));
        }
        send(exchange, root);
    }

    static void request(byte[] body, Element root) throws Exception {
        Element request = parse(body).getDocumentElement();
        String serial = request.getAttribute("SerialNumber");
        org.w3c.dom.Node asked = request.getElementsByTagName("Request").item(0);
        String what = asked == null ? "" : asked.getTextContent().trim();
        switch (what) {
            case "TABLES":
                for (String line : Files.readAllLines(tables, StandardCharsets.UTF_8)) {
                    String[] f = line.split(";", -1);
                    if (f[0].equals("Physical_Locations") && f.length >= 2) {
                        Element row = add(root, f[0], null);
                        add(row, "Name", f[1]);
                    } else if (f[0].equals("Material_Items") && f.length >= 5) {
                        Element row = add(root, f[0], null);
                        add(row, "Part_Number", f[1]);
                        add(row, "Description", f[2]);
                        add(row, "Price", f[3]);
                        add(row, "Stock", f[4]);
                    }
                }
                break;
            case "ERASE":
                add(root, "Erased", serial);
                break;
            default:
                add(root, "Error", "Unknown request: " + what);
        }
    }

    // Keeps the posted DataFile; an XML file must parse, and its records are counted
    static void upload(byte[] body, String boundary, Element root) throws Exception {
        String text = new String(body, StandardCharsets.ISO_8859_1);
        String serial = "";
        for (String part : text.split(Pattern.quote("--" + boundary))) {
            int split = part.indexOf("\r\n\r\n");
            if (split < 0) continue;
            String head = part.substring(0, split);
            String content = part.substring(split + 4);
            if (content.endsWith("\r\n")) content = content.substring(0, content.length() - 2);
            Matcher name = Pattern.compile("name=\"([^\"]*)\"").matcher(head);
            Matcher file = Pattern.compile("filename=\"([^\"]*)\"").matcher(head);
            if (!name.find()) continue;
            if (name.group(1).equals("SerialNumber")) serial = content;
            if (!name.group(1).equals("DataFile") || !file.find()) continue;
            byte[] data = content.getBytes(StandardCharsets.ISO_8859_1);
            String fileName = Paths.get(file.group(1)).getFileName().toString();
            Files.write(uploads.resolve(fileName), data);
            if (fileName.endsWith(".xml")) {
                String table = fileName.substring(0, fileName.length() - 4);
                add(root, "Records", Integer.toString(parse(data).getElementsByTagName(table).getLength()));
            }
            add(root, "Received", fileName);
        }
        root.setAttribute("SerialNumber", serial);
        if (root.getElementsByTagName("Received").getLength() == 0)
            add(root, "Error", "No DataFile received");
    }

    // The licence server refuses every registration
    static void registration(HttpExchange exchange) throws IOException {
        String query = new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
        Element root = newReply();
        add(root, "Registro", "ERRO");
        add(root, "Erro", "Registration refused (" + query.split("&").length + " fields received)");
        send(exchange, root);
    }

    static Document parse(byte[] xml) throws Exception {
        return DocumentBuilderFactory.newInstance().newDocumentBuilder().parse(new ByteArrayInputStream(xml));
    }

    // An empty reply: the Inventory element of a new document
    static Element newReply() {
        try {
            Document reply = DocumentBuilderFactory.newInstance().newDocumentBuilder().newDocument();
            return (Element) reply.appendChild(reply.createElement(ROOT));
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }

    static Element add(Element parent, String name, String text) {
        Element e = parent.getOwnerDocument().createElement(name);
        if (text != null) e.setTextContent(text);
        parent.appendChild(e);
        return e;
    }

    static void send(HttpExchange exchange, Element reply) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        try {
            TransformerFactory.newInstance().newTransformer().transform(new DOMSource(reply.getOwnerDocument()), new StreamResult(out));
        } catch (Exception e) {
            throw new IOException(e);
        }
        byte[] bytes = out.toByteArray();
        exchange.getResponseHeaders().set("Content-Type", "text/xml; charset=UTF-8");
        exchange.sendResponseHeaders(200, bytes.length);
        try (OutputStream os = exchange.getResponseBody()) {
            os.write(bytes);
        }
    }
}
