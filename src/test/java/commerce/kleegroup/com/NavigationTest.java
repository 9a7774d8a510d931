/*
 * Calls the WebView client's shouldOverrideUrlLoading directly to see which URLs stay in the
 * WebView, become routes in the page, open the popup, or go to another app. false means the
 * WebView loads the URL itself, and true means the client took it.
 */
package commerce.kleegroup.com;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.webkit.WebView;

import commerce.kleegroup.com.iklib.jniInterface;
import commerce.kleegroup.com.kleecommerceefcore.R;

import org.json.JSONObject;
import org.junit.Test;

public class NavigationTest extends AppTest {
    private boolean override(WebView view, String url) {
        return client.shouldOverrideUrlLoading(view, request(url));
    }

    @Test
    public void localHostsStayInTheWebView() {
        assertFalse(override(webView, "http://127.0.0.2/orders"));
        assertFalse(override(webView, "kchttp://app/orders"));
        assertTrue(override(webView, "https://data.example.com/report"));

        // Setting DataSourceProvider to a host keeps that host's URLs in the WebView, so the same
        // URL flips from true to false.
        jniInterface.K_SetConfigVariable("DataSourceProvider", "data.example.com");
        assertFalse(override(webView, "https://data.example.com/report"));
    }

    @Test
    public void powerBiShowsThePopup() {
        WebView popup = activity.findViewById(R.id.popupWebview);
        // Set by hand, since onCreateWindow is not called here. The tag is what makes the client
        // treat this view as the popup.
        popup.setTag("popup");
        assertFalse(override(popup, "https://app.powerbi.com/view?r=1"));
        assertEquals(View.VISIBLE, activity.findViewById(R.id.popupContainer).getVisibility());
    }

    @Test
    public void kcScreenUrlIsPushedAsARoute() {
        // The path after the prefix up to MyConfig is pushed as a route with its query, giving
        // "/orders/list?id=4". The script is posted, hence the idle before reading it.
        assertTrue(override(webView, "http://localhost/kc/MyConfig/orders/list?id=4"));
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(shadowOf(webView).getLastEvaluatedJavascript()
                .startsWith("history.pushState({}, '', " + JSONObject.quote("/orders/list?id=4") + ");"));
    }

    @Test
    public void otherUrlsOpenOutside() {
        assertTrue(override(webView, "https://www.example.org/help"));
        // Other URLs start an ACTION_VIEW intent carrying the URL unchanged.
        Intent opened = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, opened.getAction());
        assertEquals("https://www.example.org/help", opened.getDataString());
    }
}
