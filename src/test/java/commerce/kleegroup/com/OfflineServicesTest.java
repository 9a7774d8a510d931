/*
 * Checks that bodies posted through the client are served back as JSON on a later GET of the same
 * api or internal URL, under either scheme.
 */
package commerce.kleegroup.com;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import android.webkit.WebResourceResponse;

import org.junit.Test;

public class OfflineServicesTest extends AppTest {
    @Test
    public void apiAndInternalPathsAreAnsweredByTheLibrary() throws Exception {
        for (String url : new String[]{"http://127.0.0.2/v1.1/orders/7", "kchttp://127.0.0.2/internal/settings"}) {
            client.dispatchKleeCommerceAppProxyPassPost(url, "{}", "{\"qty\":3}");
            WebResourceResponse saved = get(url);
            assertEquals(200, saved.getStatusCode());
            assertEquals("application/json", saved.getMimeType());
            assertEquals("{\"qty\":3}", text(saved));
        }
        assertEquals(404, get("http://127.0.0.2/v1.1/orders/never-saved").getStatusCode());
        // A URL on another host gets null, which leaves the request to the WebView's own network
        // loading.
        assertNull(get("https://example.com/v1.1/orders/7"));
    }
}
