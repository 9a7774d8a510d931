/*
 * Hosts the single WebView that runs the web app and brokers system services for it. onCreate sets
 * up notifications, system-bar margins, KleeWbvwClient and KleeWbchrmClient, network-state
 * reporting and back handling, and LoadEntryPoint then points the view at the virtual host.
 * Pickers started with a code from SetFilepathCallback are resolved in onActivityResult, and
 * permission answers wake any thread waiting on this activity's monitor. Downloads go to
 * DownloadManager, except blob URLs, which are handed back to the page's window.SaveBlobToFile.
 */
package commerce.kleegroup.com;

import android.Manifest;
import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.DownloadManager;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.ConnectivityManager;
import android.net.Network;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.view.KeyEvent;
import android.view.ViewGroup;
import android.webkit.DownloadListener;
import android.webkit.URLUtil;
import android.webkit.ValueCallback;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.window.OnBackInvokedCallback;
import android.window.OnBackInvokedDispatcher;

import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;
import androidx.core.graphics.Insets;
import androidx.core.view.ViewCompat;
import androidx.core.view.WindowInsetsCompat;

import commerce.kleegroup.com.iklib.systemInteraction;
import commerce.kleegroup.com.kleecommerceefcore.R;

import java.util.HashMap;
import java.util.Objects;

import kotlin.random.Random;

import org.json.JSONObject;

public class MainEFCoreActivity extends Activity implements DownloadListener {
    /**
     * Pending picker and save callbacks keyed by request code; each entry is removed once its
     * result is delivered.
     */
    private final HashMap<Integer, ValueCallback<Uri[]>> pFilePathCallback = new HashMap<>();
    /**
     * Kept so that onDestroy unregisters the same instance it registered.
     */
    private ConnectivityManager.NetworkCallback networkCallback;
    protected void LoadEntryPoint(String indexEntry){
        WebView myWebView = findViewById(R.id.webViewG);
        myWebView.loadUrl("http://" + KleeWbvwClient.WEBAPP_VHOST_NAME + "/" + indexEntry);
    }
    @SuppressLint("SetJavaScriptEnabled")
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // The notification permission is requested without waiting for the answer, and the channel
        // is created either way.
        if (ContextCompat.checkSelfPermission(this, Manifest.permission.POST_NOTIFICATIONS) != PackageManager.PERMISSION_GRANTED)
            ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.POST_NOTIFICATIONS}, 101);

        NotificationChannel channel = new NotificationChannel("default", "Notifications Générales", NotificationManager.IMPORTANCE_HIGH);
        NotificationManager manager = getSystemService(NotificationManager.class);
        manager.createNotificationChannel(channel);

        setContentView(R.layout.activity_main);
        systemInteraction.appContext = this.getApplicationContext();
        final WebView webView = findViewById(R.id.webViewG);
        // Margins equal to the system-bar insets keep the page clear of the status and navigation
        // bars, and CONSUMED stops the insets from reaching child views.
        ViewCompat.setOnApplyWindowInsetsListener(webView, (v, insets) -> {
            Insets mInset = insets.getInsets(WindowInsetsCompat.Type.systemBars());
            ViewGroup.MarginLayoutParams mlp = (ViewGroup.MarginLayoutParams) v.getLayoutParams();
            mlp.leftMargin = mInset.left;
            mlp.topMargin = mInset.top;
            mlp.rightMargin = mInset.right;
            mlp.bottomMargin = mInset.bottom;
            v.setLayoutParams(mlp);
            return WindowInsetsCompat.CONSUMED;
        });
        webView.setWebViewClient(new KleeWbvwClient());
        webView.setWebChromeClient(new KleeWbchrmClient(this));
        WebSettings webSettings = webView.getSettings();
        webSettings.setJavaScriptEnabled(true);
        webSettings.setDomStorageEnabled(true);
        webSettings.setAllowContentAccess(true);
        webSettings.setAllowUniversalAccessFromFileURLs(true);
        // With multiple windows supported, window.open is routed to the chrome client instead of
        // replacing the current page.
        webSettings.setSupportMultipleWindows(true);
        webSettings.setJavaScriptCanOpenWindowsAutomatically(true);
        // The cache is cleared and disabled, so every load goes back to interception or the
        // network.
        webView.clearCache(true);
        webView.destroyDrawingCache();
        webSettings.setCacheMode(WebSettings.LOAD_NO_CACHE);
        webView.setDownloadListener(this);
        ConnectivityManager cm = (ConnectivityManager) getApplicationContext().getSystemService(Context.CONNECTIVITY_SERVICE);
        // The callback runs off the UI thread, so each change is posted to the view, which updates
        // the page's online state.
        cm.registerDefaultNetworkCallback(networkCallback = new ConnectivityManager.NetworkCallback() {
            @Override
            public void onAvailable(Network network) {
                webView.post(() -> webView.setNetworkAvailable(true));
            }
            @Override
            public void onLost(Network network) {
                webView.post(() -> webView.setNetworkAvailable(false));
            }
        });
        // From Android 13 the back gesture arrives through this dispatcher, while older versions
        // use onKeyDown below; both step back in the page's history instead of finishing the
        // activity.
        if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU)
            getOnBackInvokedDispatcher().registerOnBackInvokedCallback(OnBackInvokedDispatcher.PRIORITY_DEFAULT, new OnBackInvokedCallback() {
                @Override
                public void onBackInvoked() {
                    final WebView webView = findViewById(R.id.webViewG);
                    webView.post(() -> webView.evaluateJavascript("history.back(-1);", null));
                }
            });
    }
    @Override
    protected void onDestroy() {
        // The callback holds this activity's WebView, so it goes with the activity.
        ((ConnectivityManager) getApplicationContext().getSystemService(Context.CONNECTIVITY_SERVICE)).unregisterNetworkCallback(networkCallback);
        super.onDestroy();
    }
    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        if(Build.VERSION.SDK_INT < Build.VERSION_CODES.TIRAMISU && keyCode == KeyEvent.KEYCODE_BACK) {
            final WebView webView = findViewById(R.id.webViewG);
            webView.post(() -> webView.evaluateJavascript("history.back(-1);", null));
            return true;
        } else return super.onKeyDown(keyCode, event);
    }
    public int SetFilepathCallback(ValueCallback<Uri[]> filePathCallback) {
        int rndValId;
        // Masking the sign bit keeps codes non-negative, as startActivityForResult needs for a
        // result; for example, -5 becomes 2147483643. Codes are redrawn until unused, so no two
        // pending callbacks share one.
        do rndValId = Random.Default.nextInt() & Integer.MAX_VALUE;
        while (this.pFilePathCallback.containsKey(rndValId));
        this.pFilePathCallback.put(rndValId, filePathCallback);
        return rndValId;
    }
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        try {
            // A cancelled or failed result delivers an empty array. A success without a data URI
            // falls back to the temporary photo path kept by KleeWbchrmClient.
            Uri[] results = new Uri[]{};
            if (resultCode == Activity.RESULT_OK) {
                Uri dataUri = data != null ? data.getData() : null;
                if (dataUri == null) dataUri = KleeWbchrmClient.getTmpPhotoFilepath(this);
                if (dataUri != null) results = new Uri[]{dataUri};
            }
            // Codes not registered through SetFilepathCallback are ignored; each callback fires
            // once and is then dropped.
            if(this.pFilePathCallback.containsKey(requestCode)) {
                Objects.requireNonNull(this.pFilePathCallback.get(requestCode)).onReceiveValue(results);
                this.pFilePathCallback.remove(requestCode);
            }
        } catch (Exception ignored) {}
    }
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        // Ends the wait in KleeWbchrmClient for the user's answer to a permission request.
        synchronized (this) {
            notifyAll();
        }
    }
    @Override
    public void onDownloadStart(String url, String userAgent, String contentDisposition, String mimetype, long contentLength) {
        // The request does not wait for the answer, and the download proceeds either way.
        if (checkCallingOrSelfPermission(Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED)
            ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, 2);
        String filename = URLUtil.guessFileName(url, contentDisposition, mimetype);
        // A blob: URL only exists inside the page, so DownloadManager cannot fetch it. The page is
        // asked to save it instead, with each argument quoted as a JavaScript string literal.
        if(url.startsWith("blob:")) {
            final WebView webView = findViewById(R.id.webViewG);
            webView.post(() -> {
                String javascriptBlobToBase = "javascript: window.SaveBlobToFile(" + JSONObject.quote(url) + ", " + JSONObject.quote(filename) + ", " + JSONObject.quote(mimetype) + ");";
                webView.evaluateJavascript(javascriptBlobToBase, null);
            });
        } else {
            // Other URLs are saved to public Downloads under the guessed filename, with a
            // notification shown on completion.
            DownloadManager.Request request = new DownloadManager.Request(Uri.parse(url));
            request.setTitle(filename);
            request.setNotificationVisibility(DownloadManager.Request.VISIBILITY_VISIBLE_NOTIFY_COMPLETED);
            request.setDestinationInExternalPublicDir(Environment.DIRECTORY_DOWNLOADS, filename);
            DownloadManager downloadManager = (DownloadManager) getSystemService(DOWNLOAD_SERVICE);
            downloadManager.enqueue(request);
        }
    }
}
