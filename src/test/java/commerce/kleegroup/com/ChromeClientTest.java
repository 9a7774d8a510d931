/*
 * Exercises the WebView's chrome client: file choosers, camera capture, page permission requests
 * and popup windows. The client waits on its own thread for permission answers and starts
 * activities for results. So the helpers keep idling the main looper until the expected start
 * appears, and answers are fed back through the shadow activity. chosen holds what the client last
 * handed to the file chooser's callback.
 */
package commerce.kleegroup.com;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageManager;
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

import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;

public class ChromeClientTest extends AppTest {
    /**
     * The WebView's own chrome client, cast to reach getTmpPhotoFilepath and the window callbacks.
     */
    private KleeWbchrmClient chrome;
    private Uri[] chosen;

    @Before
    public void chromeClient() {
        chrome = (KleeWbchrmClient) webView.getWebChromeClient();
    }

    /** Runs the UI thread until this holds, while the client works on its own thread. */
    private static void awaitMain(BooleanSupplier done) throws InterruptedException {
        // Loops forever if the condition never holds. The tests using it carry a 10 s timeout.
        while (!done.getAsBoolean()) {
            // idle runs UI work the client posted. The sleep lets the client's thread move on.
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(10);
        }
    }

    /** The user answers the CAMERA dialog that the client shows next. */
    private void answerCamera(boolean grant) throws InterruptedException {
        ShadowActivity.IntentForResult dialog = started();
        assertEquals(PackageManager.ACTION_REQUEST_PERMISSIONS, dialog.intent.getAction());
        String[] asked = dialog.intent.getStringArrayExtra(PackageManager.EXTRA_REQUEST_PERMISSIONS_NAMES);
        assertArrayEquals(new String[]{Manifest.permission.CAMERA}, asked);
        // Granting changes the permission state before the result arrives. A refusal instead sets
        // the rationale flag, as after a real refusal.
        if (grant) shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.CAMERA);
        else shadowOf(activity.getPackageManager()).setShouldShowRequestPermissionRationale(Manifest.permission.CAMERA, true);
        // The result must match the dialog's intent. Its extras carry the names asked and one
        // result code per name.
        shadowOf(activity).receiveResult(dialog.intent, Activity.RESULT_OK, new Intent()
                .putExtra(PackageManager.EXTRA_REQUEST_PERMISSIONS_NAMES, asked)
                .putExtra(PackageManager.EXTRA_REQUEST_PERMISSIONS_RESULTS,
                        new int[]{grant ? PackageManager.PERMISSION_GRANTED : PackageManager.PERMISSION_DENIED}));
    }

    /** Shows the chooser for these parameters; started() gives what it starts. */
    private void choose(boolean capture, String... acceptTypes) {
        // onShowFileChooser must return true to take the request. createIntent gives null, so the
        // client builds its own intents from the accept types and the capture flag.
        assertTrue(chrome.onShowFileChooser(webView, uris -> chosen = uris, new WebChromeClient.FileChooserParams() {
            public int getMode() { return MODE_OPEN; }
            public String[] getAcceptTypes() { return acceptTypes; }
            public boolean isCaptureEnabled() { return capture; }
            public CharSequence getTitle() { return null; }
            public String getFilenameHint() { return null; }
            public Intent createIntent() { return null; }
        }));
    }

    private ShadowActivity.IntentForResult started() throws InterruptedException {
        ShadowActivity.IntentForResult[] started = new ShadowActivity.IntentForResult[1];
        // getNextStartedActivityForResult consumes the entry, so each call returns the next start
        // in order.
        awaitMain(() -> (started[0] = shadowOf(activity).getNextStartedActivityForResult()) != null);
        return started[0];
    }

    @Test(timeout = 10000)
    public void captureTakesAPhotoAndHandsItToThePage() throws Exception {
        // CAMERA is asked for first; the UI thread runs on until the user answers.
        shadowOf(RuntimeEnvironment.getApplication()).denyPermissions(Manifest.permission.CAMERA);
        // CAMERA is denied, so the dialog comes first, and the camera intent starts only after
        // answerCamera grants it.
        choose(true, "image/*");
        answerCamera(true);
        ShadowActivity.IntentForResult camera = started();
        assertEquals(MediaStore.ACTION_IMAGE_CAPTURE, camera.intent.getAction());
        Uri photo = camera.intent.getParcelableExtra(MediaStore.EXTRA_OUTPUT, Uri.class);
        // The capture writes to the same URI the client later hands to the page.
        assertEquals(KleeWbchrmClient.getTmpPhotoFilepath(activity), photo);

        // Camera results come with null data. The client answers with the EXTRA_OUTPUT URI it
        // chose.
        shadowOf(activity).callOnActivityResult(camera.requestCode, Activity.RESULT_OK, null);
        assertArrayEquals(new Uri[]{photo}, chosen);
    }

    @Test(timeout = 10000)
    public void mediaTypesArePickedAndOtherTypesChosen() throws Exception {
        // Accept types that are all image or video give ACTION_PICK, and the picked item's URI
        // goes to the page.
        choose(false, "image/png", "video/mp4");
        ShadowActivity.IntentForResult pick = started();
        assertEquals(Intent.ACTION_PICK, pick.intent.getAction());
        Uri picture = Uri.parse("content://media/external/images/media/12");
        shadowOf(activity).callOnActivityResult(pick.requestCode, Activity.RESULT_OK, new Intent().setData(picture));
        assertArrayEquals(new Uri[]{picture}, chosen);

        choose(false, "video/mp4");
        // With only video types, the pick targets the external video collection.
        assertEquals(MediaStore.Video.Media.EXTERNAL_CONTENT_URI, started().intent.getData());

        // A non-media type alongside media gives ACTION_CHOOSER instead.
        choose(false, "image/png", "application/pdf");
        ShadowActivity.IntentForResult other = started();
        assertEquals(Intent.ACTION_CHOOSER, other.intent.getAction());
        shadowOf(activity).callOnActivityResult(other.requestCode, Activity.RESULT_CANCELED, null);
        // Cancelling answers with an empty array, not null, so the page's callback is still
        // answered.
        assertArrayEquals(new Uri[]{}, chosen);
    }

    /** Asks for this resource as a page does; answers gets the resource granted, or "denied". */
    private void askFor(String resource, List<Object> answers) {
        chrome.onPermissionRequest(new PermissionRequest() {
            public Uri getOrigin() { return Uri.parse("http://127.0.0.2/"); }
            public String[] getResources() { return new String[]{resource}; }
            // Records only the first resource granted, matching the single resource asked for.
            public void grant(String[] resources) { answers.add(resources[0]); }
            public void deny() { answers.add("denied"); }
        });
    }

    @Test(timeout = 10000)
    public void onlyAVideoCaptureRequestIsGrantedOnceTheCameraIs() throws Exception {
        List<Object> answers = new ArrayList<>();
        askFor(PermissionRequest.RESOURCE_AUDIO_CAPTURE, answers);
        // Audio is refused at once: the list is checked without waiting.
        assertEquals(List.of("denied"), answers);
        askFor(PermissionRequest.RESOURCE_VIDEO_CAPTURE, answers);
        // Video is answered through the client's thread, so the test waits. CAMERA was granted at
        // launch, so no dialog shows.
        awaitMain(() -> answers.size() == 2);
        assertEquals(PermissionRequest.RESOURCE_VIDEO_CAPTURE, answers.get(1));

        // Refused once, then asked again: each answer is awaited, whatever the rationale flag says.
        shadowOf(RuntimeEnvironment.getApplication()).denyPermissions(Manifest.permission.CAMERA);
        askFor(PermissionRequest.RESOURCE_VIDEO_CAPTURE, answers);
        // The dialog shows, and a refusal answers the page with deny.
        answerCamera(false);
        awaitMain(() -> answers.size() == 3);
        askFor(PermissionRequest.RESOURCE_VIDEO_CAPTURE, answers);
        // Leaves the dialog unanswered for about 1.5 s with the UI thread running. The client must
        // still be waiting when CAMERA is finally granted, so the fourth answer is a grant.
        long answerAt = System.currentTimeMillis() + 1500;
        awaitMain(() -> System.currentTimeMillis() > answerAt);
        answerCamera(true);
        awaitMain(() -> answers.size() == 4);
        assertEquals(List.of("denied", PermissionRequest.RESOURCE_VIDEO_CAPTURE, "denied", PermissionRequest.RESOURCE_VIDEO_CAPTURE), answers);
    }

    @Test
    public void popupWindowOpensInItsSlotAndCloses() {
        LinearLayout container = activity.findViewById(R.id.popupContainer);
        // The slot index is read before the call, so the view that replaces popupWebview is found
        // at the same position.
        int slot = container.indexOfChild(activity.findViewById(R.id.popupWebview));
        WebView.WebViewTransport transport = webView.new WebViewTransport();
        // The message targets the main looper. onCreateWindow puts a new WebView in the slot and
        // passes it back through the transport.
        chrome.onCreateWindow(webView, false, true, Message.obtain(new Handler(Looper.getMainLooper()), 0, transport));

        WebView popup = (WebView) container.getChildAt(slot);
        assertSame(popup, transport.getWebView());
        assertSame(popup, activity.findViewById(R.id.popupWebview));
        // The tag is what marks a WebView as the popup.
        assertEquals("popup", popup.getTag());

        // The close button blanks the popup and hides its container.
        activity.findViewById(R.id.closePopup).performClick();
        assertEquals("about:blank", shadowOf(popup).getLastLoadedUrl());
        assertEquals(View.GONE, container.getVisibility());

        container.setVisibility(View.VISIBLE);
        popup.loadUrl("https://app.powerbi.com/");
        // A page closing its window goes the same way: blank page, hidden container.
        chrome.onCloseWindow(popup);
        assertEquals("about:blank", shadowOf(popup).getLastLoadedUrl());
        assertEquals(View.GONE, container.getVisibility());
    }
}
