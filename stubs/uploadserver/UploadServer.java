/*
 * Stand-in for the web site's upload handler, which is not part of this project: a small server on
 * 127.0.0.1 that takes the app's multipart/form-data POST, saves each file part into a folder,
 * prints the form fields, the Cookie header and the saved files, and answers 200, or 302 to a
 * given URL. Start it by hand with `java stubs/uploadserver/UploadServer.java PORT FOLDER [REDIRECT]`;
 * the tests start it in-process.
 */
package uploadserver;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public final class UploadServer implements HttpHandler {
    private static final byte[] HEADER_END = "\r\n\r\n".getBytes(StandardCharsets.ISO_8859_1);

    private final HttpServer mServer;
    private final File mFolder;
    private final String mRedirect;
    private final Map<String, String> mFields = new LinkedHashMap<String, String>();
    private final List<File> mFiles = new ArrayList<File>();
    private String mCookie;

    public UploadServer(int port, File folder, String redirect) throws IOException {
        mFolder = folder;
        mRedirect = redirect;
        mServer = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        mServer.createContext("/", this);
    }

    public static void main(String[] args) throws IOException {
        UploadServer server = new UploadServer(Integer.parseInt(args[0]), new File(args[1]),
                args.length > 2 ? args[2] : null);
        server.start();
        System.out.println("Listening on http://127.0.0.1:" + server.getPort() + "/upload");
    }

    public void start() {
        mServer.start();
    }

    public void stop() {
        mServer.stop(0);
    }

    public int getPort() {
        return mServer.getAddress().getPort();
    }

    /** The form fields of the last request. */
    public synchronized Map<String, String> getFields() {
        return new LinkedHashMap<String, String>(mFields);
    }

    /** The files saved from the last request. */
    public synchronized List<File> getFiles() {
        return new ArrayList<File>(mFiles);
    }

    /** The Cookie header of the last request, or null. */
    public synchronized String getCookie() {
        return mCookie;
    }

    @Override
    public synchronized void handle(HttpExchange exchange) throws IOException {
        mFields.clear();
        mFiles.clear();
        mCookie = exchange.getRequestHeaders().getFirst("Cookie");
        byte[] body = exchange.getRequestBody().readAllBytes();
        Matcher boundary = Pattern.compile("boundary=\"?([^\";]+)")
                .matcher(String.valueOf(exchange.getRequestHeaders().getFirst("Content-Type")));
        if (boundary.find()) {
            parse(body, ("--" + boundary.group(1)).getBytes(StandardCharsets.ISO_8859_1));
        }
        System.out.println(exchange.getRequestMethod() + " " + exchange.getRequestURI()
                + " from " + exchange.getRequestHeaders().getFirst("User-Agent"));
        System.out.println("  cookie: " + mCookie);
        for (Map.Entry<String, String> field : mFields.entrySet()) {
            System.out.println("  field " + field.getKey() + " = " + field.getValue());
        }
        for (File file : mFiles) {
            System.out.println("  file " + file + " (" + file.length() + " bytes)");
        }

        if (mRedirect != null) {
            exchange.getResponseHeaders().set("Location", mRedirect);
            exchange.sendResponseHeaders(302, -1);
        } else {
            byte[] answer = "OK".getBytes(StandardCharsets.US_ASCII);
            exchange.sendResponseHeaders(200, answer.length);
            OutputStream out = exchange.getResponseBody();
            out.write(answer);
        }
        exchange.close();
    }

    /** Each part runs from the end of its headers to the CRLF before the next delimiter. */
    private void parse(byte[] body, byte[] delimiter) throws IOException {
        int pos = indexOf(body, delimiter, 0);
        while (pos >= 0) {
            int headersStart = pos + delimiter.length + 2;
            int headersEnd = indexOf(body, HEADER_END, headersStart);
            int next = headersEnd < 0 ? -1 : indexOf(body, delimiter, headersEnd);
            if (next < 0) {
                break;
            }
            String headers = new String(body, headersStart, headersEnd - headersStart,
                    StandardCharsets.ISO_8859_1);
            int start = headersEnd + HEADER_END.length;
            int length = next - 2 - start;
            String name = attribute(headers, "name");
            String fileName = attribute(headers, "filename");
            if (fileName != null) {
                mFolder.mkdirs();
                File file = new File(mFolder, new File(fileName).getName());
                FileOutputStream out = new FileOutputStream(file);
                out.write(body, start, length);
                out.close();
                mFiles.add(file);
            } else if (name != null) {
                mFields.put(name, new String(body, start, length, StandardCharsets.UTF_8));
            }
            pos = next;
        }
    }

    private static String attribute(String headers, String key) {
        Matcher matcher = Pattern.compile(";\\s*" + key + "=\"([^\"]*)\"").matcher(headers);
        return matcher.find() ? matcher.group(1) : null;
    }

    private static int indexOf(byte[] data, byte[] pattern, int from) {
        for (int i = Math.max(from, 0); i <= data.length - pattern.length; i++) {
            int j = 0;
            while (j < pattern.length && data[i + j] == pattern[j]) {
                j++;
            }
            if (j == pattern.length) {
                return i;
            }
        }
        return -1;
    }
}
