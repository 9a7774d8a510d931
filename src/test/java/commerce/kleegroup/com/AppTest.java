/*
 * Shared Robolectric base that launches the app before every test and gives subclasses direct
 * access to the main WebView and its client. Tests call the client's methods themselves instead of
 * going through a real WebView. The helpers build a fixed GET request, ask the client for a
 * response as the WebView would, and read a body as UTF-8 text.
 */
package commerce.kleegroup.com;

import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.net.Uri;
import android.webkit.WebResourceRequest;
import android.webkit.WebResourceResponse;
import android.webkit.WebView;

import commerce.kleegroup.com.kleecommerceefcore.MainActivity;
import commerce.kleegroup.com.kleecommerceefcore.R;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.Collections;
import java.util.Map;

import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowApplication;

/** Launches MainActivity as the app starts; every test class runs on this one configuration. */
@RunWith(RobolectricTestRunner.class)
public abstract class AppTest {
    /**
     * Set anew by launch before each test, so no state carries over between tests through these
     * fields.
     */
    MainActivity activity;
    WebView webView;
    KleeWbvwClient client;

    @Before
    public void launch() {
        // What android:enableOnBackInvokedCallback="true" sets (see AndroidManifest.xml).
        ShadowApplication.setEnableOnBackInvokedCallback(true);
        // Both permissions are held before the activity is built. Tests that need a refusal deny
        // CAMERA themselves.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.POST_NOTIFICATIONS, Manifest.permission.CAMERA);
        // setup runs the activity through creation to resume, so onCreate has already loaded the
        // entry page.
        activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        webView = activity.findViewById(R.id.webViewG);
        // Every test relies on the activity installing a KleeWbvwClient. Otherwise this cast
        // throws and every test fails here.
        client = (KleeWbvwClient) shadowOf(webView).getWebViewClient();
    }

    /** A GET of this URL, as the WebView hands it to its client. */
    static WebResourceRequest request(String url) {
        // Only the URL varies: always a main-frame GET with a gesture, no redirect and no headers.
        return new WebResourceRequest() {
            public Uri getUrl() { return Uri.parse(url); }
            public boolean isForMainFrame() { return true; }
            public boolean isRedirect() { return false; }
            public boolean hasGesture() { return true; }
            public String getMethod() { return "GET"; }
            public Map<String, String> getRequestHeaders() { return Collections.emptyMap(); }
        };
    }

    /** Asks the WebView's own client for a URL, as the WebView does for each GET it makes. */
    WebResourceResponse get(String url) {
        return client.shouldInterceptRequest(webView, request(url));
    }

    /**
     * Consumes the response stream, so call it once per response.
     */
    static String text(WebResourceResponse response) throws IOException {
        return new String(response.getData().readAllBytes(), StandardCharsets.UTF_8);
    }
}
