/*
 * Checks the state after launch: the default notification channel, the chrome client, JavaScript,
 * and the local entry page.
 */
package commerce.kleegroup.com;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.NotificationManager;
import android.webkit.WebResourceResponse;

import org.junit.Test;

public class StartTest extends AppTest {
    @Test
    public void startLoadsTheEntryPageThatTheClientServes() throws Exception {
        assertNotNull(activity.getSystemService(NotificationManager.class).getNotificationChannel("default"));
        assertTrue(webView.getWebChromeClient() instanceof KleeWbchrmClient);
        assertTrue(webView.getSettings().getJavaScriptEnabled());
        assertEquals("http://127.0.0.2/index.html", shadowOf(webView).getLastLoadedUrl());

        // The URL the WebView loaded is answered by its own client with the page that includes
        // index.js.
        WebResourceResponse page = get(shadowOf(webView).getLastLoadedUrl());
        assertEquals(200, page.getStatusCode());
        assertTrue(text(page).contains("<script src=\"index.js\"></script>"));
    }
}
