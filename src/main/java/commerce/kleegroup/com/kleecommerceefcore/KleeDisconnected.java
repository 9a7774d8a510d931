/*
 * Answers WebView resource requests without a network connection, in two ways. The two dispatch
 * methods flatten a KHttpRequest into URL, method, JSON header text and body, hand them to the
 * native library, and turn the returned response handle into a WebResourceResponse, freeing the
 * handle in every case. LocalFileCall serves static files from APK assets, or from disk under
 * webPath when that is set, and prepends two asset scripts to index*.js files. KHttpRequest
 * carries request data, built either from a WebResourceRequest without a body or from strings with
 * JSON-encoded headers.
 */
package commerce.kleegroup.com.kleecommerceefcore;

import android.content.Context;
import android.net.Uri;
import android.webkit.WebResourceRequest;
import android.webkit.WebResourceResponse;

import commerce.kleegroup.com.iklib.jniInterface;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.InputStream;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Objects;

import org.json.JSONException;
import org.json.JSONObject;

public class KleeDisconnected {

    /**
     * While null, files come from APK assets; once set, it is the root folder on disk that
     * LocalFileCall may not leave.
     */
    public static String webPath;

    /**
     * Reads body, status, Content-Type and header block from the native response handle before
     * deleting it. The body is a Java byte array, so the stream built from it stays readable after
     * the handle is freed.
     */
    public static WebResourceResponse DispatchOfflineServicesApiKleeCommerce(long libHandle, KleeDisconnected.KHttpRequest kRequest) throws JSONException {
        String url = kRequest.getUrl().toString();
        String method = kRequest.getMethod();
        String headers = kRequest.getHeadersJson();
        String body = kRequest.getBody();
        // Starts at 0, so if the native dispatch throws, the finally block calls
        // K_HttpResponse_Delete with 0.
        long responseHandle = 0;
        try {
            responseHandle = jniInterface.K_DispatchOfflineServicesApiKleeCommerce(libHandle, url, method, body, headers);
            byte[] data = jniInterface.K_HttpResponse_GetBody(responseHandle);
            int statusCode = jniInterface.K_HttpResponse_GetStatus(responseHandle);
            // The native response gives no reason text, and WebResourceResponse rejects an empty
            // reason phrase, so a fixed placeholder is used.
            String reasonPhrase = "--";
            String contentType = jniInterface.K_HttpResponse_GetHeader(responseHandle, "Content-Type"); // MIME Type of the resource (Ej Text/HTML) - Required
            // Fixed to UTF-8 whatever charset the native Content-Type header names.
            String encoding = "UTF-8";
            String allHeaders = jniInterface.K_HttpResponse_GetFullHeadersString(responseHandle);
            Map<String, String> responseHeaders = new HashMap<>();
            if (!allHeaders.isEmpty()) {
                // Lines split at the first colon only, so "Content-Type: text/html; charset=utf-8"
                // gives key "Content-Type" and value "text/html; charset=utf-8". Lines with no
                // colon are dropped, a repeated name keeps its last value, and trim removes a
                // trailing "\r".
                for (String header : allHeaders.split("\n")) { // all headers
                    String[] parts = header.split(":", 2); // key:value
                    if (parts.length == 2) {
                        responseHeaders.put(parts[0].trim(), parts[1].trim());
                    }
                }
            }
            ByteArrayInputStream inputStream = new ByteArrayInputStream(data);
            return new WebResourceResponse(contentType, encoding, statusCode, reasonPhrase, responseHeaders, inputStream);
        } finally {
            jniInterface.K_HttpResponse_Delete(responseHandle);
        }
    }

    /**
     * Same conversion as DispatchOfflineServicesApiKleeCommerce; only the native dispatch call
     * differs, so a change to the header or body handling must be made in both.
     */
    public static WebResourceResponse DispatchOfflineServicesInternal(long libHandle, KleeDisconnected.KHttpRequest kRequest) throws JSONException {
        String url = kRequest.getUrl().toString();
        String method = kRequest.getMethod();
        String headers = kRequest.getHeadersJson();
        String body = kRequest.getBody();
        long responseHandle = 0;
        try {
            responseHandle = jniInterface.K_DispatchOfflineServicesInternal(libHandle, url, method, body, headers);
            byte[] data = jniInterface.K_HttpResponse_GetBody(responseHandle);
            int statusCode = jniInterface.K_HttpResponse_GetStatus(responseHandle);
            String reasonPhrase = "--";
            String contentType = jniInterface.K_HttpResponse_GetHeader(responseHandle, "Content-Type"); // MIME Type of the resource (Ej Text/HTML) - Required
            String encoding = "UTF-8";
            String allHeaders = jniInterface.K_HttpResponse_GetFullHeadersString(responseHandle);
            Map<String, String> responseHeaders = new HashMap<>();
            if (!allHeaders.isEmpty()) {
                for (String header : allHeaders.split("\n")) { // all headers
                    String[] parts = header.split(":", 2); // key:value
                    if (parts.length == 2) {
                        responseHeaders.put(parts[0].trim(), parts[1].trim());
                    }
                }
            }
            ByteArrayInputStream inputStream = new ByteArrayInputStream(data);
            return new WebResourceResponse(contentType, encoding, statusCode, reasonPhrase, responseHeaders, inputStream);
        } finally {
            jniInterface.K_HttpResponse_Delete(responseHandle);
        }
    }

    public static WebResourceResponse LocalFileCall(WebResourceRequest request, Context context) {
        try {
            // The leading '/' is cut off, so a request for "/" gives an empty name and falls back
            // to the entry point file; after that, one leading dot is removed.
            String webresFile = Objects.requireNonNull(request.getUrl().getPath()).substring(1);
            if (webresFile.isEmpty())
                webresFile = MainActivity.entryPointFilename;
            if (webresFile.startsWith("."))
                webresFile = webresFile.substring(1);
            List<String> pathSegments = request.getUrl().getPathSegments();
            // Only the last segment is used to recognise index*.js at any depth; a bare "/" has
            // none and uses the entry point file.
            final String file = pathSegments.isEmpty() ? webresFile : pathSegments.get(pathSegments.size() - 1);
            // For example "index.abc123.js" matches and gets the two scripts prepended, while
            // "main.js" does not.
            final boolean isJsIndex = file.startsWith("index") && file.endsWith(".js");
            InputStream input;
            if (webPath == null) {
                // Static app assets are packaged as Android APK assets.
                input = context.getAssets().open(webresFile);
            } else {
                // Both paths are made canonical, which resolves ".." and links, before the prefix
                // test; a request such as "../other/x" lands outside the base and is turned into a
                // 404 by the catch block.
                File baseDir = new File(webPath + "/");
                File target = new File(webPath + "/" + webresFile);
                String basePath = baseDir.getCanonicalPath();
                // The separator is added so that a base of "/data/web" does not also accept
                // "/data/web2/...".
                if (!basePath.endsWith(File.separator))
                    basePath = basePath + File.separator;
                if (!target.getCanonicalPath().startsWith(basePath))
                    throw new FileNotFoundException(webresFile);
                input = new FileInputStream(target);
            }
            // The stream's available() count is taken as the whole length, and the loop keeps
            // reading at offset length minus remaining. For 10 bytes read as 6 then 4, the second
            // read starts at offset 6 and the loop stops when remaining reaches 0.
            int size = input.available();
            byte[] buffer = new byte[size];
            do {
                size -= input.read(buffer, buffer.length - size, size);
            } while (size > 0);
            input.close();

            Map<String, String> headersResponse = new HashMap<>();

            // Any extension not tested below, or no extension at all as with the entry point file,
            // is served as HTML.
            String contentType = "text/html";

            // controlo el .js (index.js) para agregarle los validadores.
            if (webresFile.endsWith(".js")) {
                contentType = "text/javascript";

                ByteArrayOutputStream streamResult = new ByteArrayOutputStream();
                // The result order is KCInterface.js, a blank line, kleeXhrRequest.js, a blank
                // line, then the requested script. So both helper scripts run before the page's
                // own index code.
                if (isJsIndex) {
                    // prepend KCInterface.js
                    input = context.getAssets().open("KCInterface.js");
                    size = input.available();
                    byte[] addBuffer = new byte[size];
                    do {
                        size -= input.read(addBuffer, addBuffer.length - size, size);
                    } while (size > 0);
                    input.close();
                    streamResult.write(addBuffer);
                    streamResult.write("\n\n".getBytes());

                    // prepend kleeXhrRequest.js
                    input = context.getAssets().open("kleeXhrRequest.js");

                    size = input.available();
                    addBuffer = new byte[size];
                    do {
                        size -= input.read(addBuffer, addBuffer.length - size, size);
                    } while (size > 0);
                    input.close();

                    streamResult.write(addBuffer);
                    streamResult.write("\n\n".getBytes());
                }

                streamResult.write(buffer);
                // The buffer is replaced so that Content-Length below counts the prepended scripts
                // too.
                buffer = streamResult.toByteArray();
            } else if (webresFile.endsWith(".css")) {
                contentType = "text/css";
            } else if (webresFile.endsWith(".png")) {
                contentType = "image/png";
            } else if (webresFile.endsWith(".svg")) {
                contentType = "image/svg+xml";
            }

            headersResponse.put("Content-Length", Integer.toString(buffer.length));
            ByteArrayInputStream inputStream = new ByteArrayInputStream(buffer);
            // An empty encoding string is passed whatever the content type.
            return new WebResourceResponse(contentType, "", 200, "OK", headersResponse, inputStream);
        } catch (Exception e) {
            // Any failure, including a missing file or a path outside webPath, becomes a 404 with
            // the exception message as its reason. WebResourceResponse takes only a non-blank ASCII
            // reason, so any other message gives "Not Found".
            String reasonPhrase = Objects.toString(e.getMessage(), "").trim();
            if (reasonPhrase.isEmpty() || !reasonPhrase.chars().allMatch(c -> c < 0x80))
                reasonPhrase = "Not Found";
            // The 404 carries no headers and no body stream.
            return new WebResourceResponse("", "", 404, reasonPhrase, null, null);
        }
    }

    /**
     * Holds one request in the shape the native dispatch expects; all four fields are set only in
     * the constructors.
     */
    public static class KHttpRequest {
        String method;
        Uri url;
        Map<String, String> headers;
        String body;

        /**
         * WebResourceRequest gives no access to the request body, so body stays null for requests
         * built this way.
         */
        public KHttpRequest(WebResourceRequest request) {
            method = request.getMethod();
            url = request.getUrl();
            headers = request.getRequestHeaders();
            body = null;
        }

        public KHttpRequest(String method, String url, String headers, String body) throws JSONException {
            this.method = method;
            this.url = Uri.parse(url);
            this.headers = new HashMap<String, String>();
            JSONObject json = new JSONObject(headers);
            for (Iterator<String> it = json.keys(); it.hasNext(); ) {
                String key = it.next();
                String value = json.getString(key);
                this.headers.put(key, value);
            }
            this.body = body;
        }

        public String getMethod() {
            return method;
        }

        public Uri getUrl() {
            return url;
        }

        /**
         * Turns the header map back into one JSON object string, the inverse of the string
         * constructor, because the native calls take headers as text.
         */
        public String getHeadersJson() throws JSONException {
            JSONObject json = new JSONObject();
            for (Map.Entry<String, String> entry : headers.entrySet()) {
                json.put(entry.getKey(), entry.getValue());
            }
            return json.toString();
        }

        public String getBody() {
            return body;
        }
    }
}
