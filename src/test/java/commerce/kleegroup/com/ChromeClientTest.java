package commerce.kleegroup.com;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.provider.MediaStore;
import android.view.View;
import android.webkit.PermissionRequest;
import android.webkit.WebChromeClient;
import android.webkit.WebView;
import android.widget.LinearLayout;

import commerce.kleegroup.com.kleecommerceefcore.R;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.shadows.ShadowActivity;

public class ChromeClientTest extends AppTest {
    private KleeWbchrmClient chrome;
    private Uri[] chosen;

    @Before
    public void chromeClient() {
        chrome = (KleeWbchrmClient) webView.getWebChromeClient();
    }

    /** Shows the chooser for these parameters and returns what it started. */
    private ShadowActivity.IntentForResult choose(boolean capture, String... acceptTypes) {
        chrome.onShowFileChooser(webView, uris -> chosen = uris, new WebChromeClient.FileChooserParams() {
            public int getMode() { return MODE_OPEN; }
            public String[] getAcceptTypes() { return acceptTypes; }
            public boolean isCaptureEnabled() { return capture; }
            public CharSequence getTitle() { return null; }
            public String getFilenameHint() { return null; }
            public Intent createIntent() { return null; }
        });
        return shadowOf(activity).getNextStartedActivityForResult();
    }

    @Test
    public void captureTakesAPhotoAndHandsItToThePage() {
        ShadowActivity.IntentForResult camera = choose(true, "image/*");
        assertEquals(MediaStore.ACTION_IMAGE_CAPTURE, camera.intent.getAction());
        Uri photo = camera.intent.getParcelableExtra(MediaStore.EXTRA_OUTPUT, Uri.class);
        assertEquals(KleeWbchrmClient.getTmpPhotoFilepath(activity), photo);

        shadowOf(activity).callOnActivityResult(camera.requestCode, Activity.RESULT_OK, null);
        assertArrayEquals(new Uri[]{photo}, chosen);
    }

    @Test
    public void mediaTypesArePickedAndOtherTypesChosen() {
        ShadowActivity.IntentForResult pick = choose(false, "image/png", "video/mp4");
        assertEquals(Intent.ACTION_PICK, pick.intent.getAction());
        Uri picture = Uri.parse("content://media/external/images/media/12");
        shadowOf(activity).callOnActivityResult(pick.requestCode, Activity.RESULT_OK, new Intent().setData(picture));
        assertArrayEquals(new Uri[]{picture}, chosen);

        ShadowActivity.IntentForResult other = choose(false, "image/png", "application/pdf");
        assertEquals(Intent.ACTION_CHOOSER, other.intent.getAction());
        shadowOf(activity).callOnActivityResult(other.requestCode, Activity.RESULT_CANCELED, null);
        assertArrayEquals(new Uri[]{}, chosen);
    }

    @Test
    public void onlyAVideoCaptureRequestIsGranted() {
        String[][] granted = new String[1][];
        for (String resource : new String[]{PermissionRequest.RESOURCE_AUDIO_CAPTURE, PermissionRequest.RESOURCE_VIDEO_CAPTURE}) {
            chrome.onPermissionRequest(new PermissionRequest() {
                public Uri getOrigin() { return Uri.parse("http://127.0.0.2/"); }
                public String[] getResources() { return new String[]{resource}; }
                public void grant(String[] resources) { granted[0] = resources; }
                public void deny() {}
            });
            if (resource.equals(PermissionRequest.RESOURCE_AUDIO_CAPTURE)) assertNull(granted[0]);
        }
        assertArrayEquals(new String[]{PermissionRequest.RESOURCE_VIDEO_CAPTURE}, granted[0]);
    }

    @Test
    public void popupWindowOpensInItsSlotAndCloses() {
        LinearLayout container = activity.findViewById(R.id.popupContainer);
        int slot = container.indexOfChild(activity.findViewById(R.id.popupWebview));
        WebView.WebViewTransport transport = webView.new WebViewTransport();
        chrome.onCreateWindow(webView, false, true, Message.obtain(new Handler(Looper.getMainLooper()), 0, transport));

        WebView popup = (WebView) container.getChildAt(slot);
        assertSame(popup, transport.getWebView());
        assertSame(popup, activity.findViewById(R.id.popupWebview));
        assertEquals("popup", popup.getTag());

        activity.findViewById(R.id.closePopup).performClick();
        assertEquals("about:blank", shadowOf(popup).getLastLoadedUrl());
        assertEquals(View.GONE, container.getVisibility());

        container.setVisibility(View.VISIBLE);
        popup.loadUrl("https://app.powerbi.com/");
        chrome.onCloseWindow(popup);
        assertEquals("about:blank", shadowOf(popup).getLastLoadedUrl());
        assertEquals(View.GONE, container.getVisibility());
    }
}
