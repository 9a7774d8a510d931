/*
 * Checks how the WebView client serves local files: from the app's assets by default, or from the
 * folder in KleeDisconnected.webPath when that is set. webPath is static, so it is reset after
 * each test to keep later tests on assets. served() also checks that Content-Length equals the
 * body's UTF-8 byte count.
 */
package commerce.kleegroup.com;

import static org.junit.Assert.assertEquals;

import android.webkit.WebResourceResponse;

import commerce.kleegroup.com.kleecommerceefcore.KleeDisconnected;

import java.io.File;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

import org.junit.After;
import org.junit.Test;

public class LocalFilesTest extends AppTest {
    @After
    public void backToAssets() {
        KleeDisconnected.webPath = null;
    }

    private String asset(String name) throws Exception {
        try (InputStream input = activity.getAssets().open(name)) {
            return new String(input.readAllBytes(), StandardCharsets.UTF_8);
        }
    }

    private static String served(WebResourceResponse response) throws Exception {
        String body = text(response);
        // Content-Length counts bytes, not chars: a two-byte character such as é adds 2.
        assertEquals(String.valueOf(body.getBytes(StandardCharsets.UTF_8).length), response.getResponseHeaders().get("Content-Length"));
        return body;
    }

    @Test
    public void assetsAreServedWithTheirTypeAndIndexScriptsWithTheHelpers() throws Exception {
        WebResourceResponse page = get("http://127.0.0.2/index.html");
        assertEquals("text/html", page.getMimeType());
        assertEquals(asset("index.html"), served(page));

        WebResourceResponse root = get("http://127.0.0.2/");
        // The root path answers index.html with status 200.
        assertEquals(200, root.getStatusCode());
        assertEquals("text/html", root.getMimeType());
        assertEquals(asset("index.html"), served(root));

        WebResourceResponse script = get("http://127.0.0.2/index.js");
        assertEquals("text/javascript", script.getMimeType());
        // A request for index.js is answered with three assets joined by blank lines, the two
        // helper scripts first and index.js last.
        assertEquals(asset("KCInterface.js") + "\n\n" + asset("kleeXhrRequest.js") + "\n\n" + asset("index.js"), served(script));

        assertEquals(404, get("http://127.0.0.2/missing.css").getStatusCode());
        // Messages that a response can't carry as its reason still give a 404.
        assertEquals(404, get("http://127.0.0.2/r%C3%A9sum%C3%A9.pdf").getStatusCode());
        // A bare dot path under the other scheme also gives 404 rather than failing.
        assertEquals(404, get("kchttp://app/.").getStatusCode());
    }

    @Test
    public void webPathServesOnlyItsOwnFiles() throws Exception {
        File web = new File(activity.getFilesDir(), "web");
        web.mkdirs();
        Files.writeString(new File(web, "site.css").toPath(), "body {}");
        Files.writeString(new File(activity.getFilesDir(), "secret.css").toPath(), "secret");
        KleeDisconnected.webPath = web.getPath();

        WebResourceResponse style = get("http://127.0.0.2/site.css");
        assertEquals("text/css", style.getMimeType());
        assertEquals("body {}", served(style));
        // The ".." segments climb out of webPath. The file exists one level up, yet the answer is
        // 404, so only files inside the folder are served.
        assertEquals(404, get("http://127.0.0.2/sub/../../secret.css").getStatusCode());
    }
}
