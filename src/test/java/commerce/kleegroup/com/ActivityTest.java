/*
 * Drives MainActivity's system-facing callbacks (downloads, the back gesture, network changes) and
 * checks what reaches the page. Script sent to the page is read back as the shadow WebView's last
 * evaluated JavaScript, after idling the main looper, because the activity posts it instead of
 * running it at once.
 */
package commerce.kleegroup.com;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.DownloadManager;
import android.database.Cursor;
import android.net.ConnectivityManager;
import android.os.Looper;
import android.webkit.WebViewProvider;

import commerce.kleegroup.com.kleecommerceefcore.MainActivity;

import java.lang.reflect.Proxy;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.util.ReflectionHelpers;

public class ActivityTest extends AppTest {
    @Test
    public void blobDownloadsAreSavedByThePageAndOthersQueued() {
        // A blob URL can only be read by the page, so the file name is taken from the quoted
        // filename in the Content-Disposition and the page is asked to save the blob itself.
        activity.onDownloadStart("blob:http://127.0.0.2/5f1c", "", "attachment; filename=\"report.pdf\"", "application/pdf", 10);
        // Runs the posted evaluateJavascript call so the assertion below can see it.
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("javascript: window.SaveBlobToFile(" + JSONObject.quote("blob:http://127.0.0.2/5f1c") + ", \"report.pdf\", "
                        + JSONObject.quote("application/pdf") + ");",
                shadowOf(webView).getLastEvaluatedJavascript());

        // Any other URL goes to DownloadManager. With a null Content-Disposition the title falls
        // back to the URL's last path segment, here manual.pdf.
        activity.onDownloadStart("https://files.example.com/docs/manual.pdf", "", null, "application/pdf", 10);
        DownloadManager downloads = activity.getSystemService(DownloadManager.class);
        assertEquals(1, shadowOf(downloads).getRequestCount());
        Cursor queued = downloads.query(new DownloadManager.Query());
        queued.moveToFirst();
        assertEquals("manual.pdf", queued.getString(queued.getColumnIndex(DownloadManager.COLUMN_TITLE)));
    }

    @Test
    public void backGoesBackInThePage() {
        // This dispatcher only has a callback because AppTest enables OnBackInvokedCallback before
        // launch. Its top callback is the activity's, and it turns back into a history step in the
        // page.
        activity.getWindow().getDecorView().getViewRootImpl().getOnBackInvokedDispatcher().getTopCallback().onBackInvoked();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("history.back(-1);", shadowOf(webView).getLastEvaluatedJavascript());
    }

    @Test
    public void networkChangesReachTheWebView() {
        List<Object> told = new ArrayList<>();
        // Wraps the WebView's provider in a proxy that records each setNetworkAvailable argument
        // and forwards every call to the real provider, so the WebView keeps working.
        Object provider = ReflectionHelpers.getField(webView, "mProvider");
        ReflectionHelpers.setField(webView, "mProvider", Proxy.newProxyInstance(WebViewProvider.class.getClassLoader(),
                new Class<?>[]{WebViewProvider.class}, (proxy, method, args) -> {
                    if (method.getName().equals("setNetworkAvailable")) told.add(args[0]);
                    return method.invoke(provider, args);
                }));
        ConnectivityManager connectivity = RuntimeEnvironment.getApplication().getSystemService(ConnectivityManager.class);
        // With only the activity from launch registered, one available then one lost event should
        // yield exactly [true, false].
        for (ConnectivityManager.NetworkCallback callback : shadowOf(connectivity).getNetworkCallbacks()) {
            callback.onAvailable(connectivity.getActiveNetwork());
            callback.onLost(connectivity.getActiveNetwork());
        }
        // The WebView is told only once the main looper runs.
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(List.of(true, false), told);

        // A recreated activity, as on rotation, leaves only its own callback.
        Robolectric.buildActivity(MainActivity.class).setup().destroy();
        assertEquals(1, shadowOf(connectivity).getNetworkCallbacks().size());
    }
}
