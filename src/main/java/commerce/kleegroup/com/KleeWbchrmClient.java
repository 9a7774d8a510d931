package commerce.kleegroup.com;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Environment;
import android.os.Message;
import android.provider.MediaStore;
import android.view.View;
import android.webkit.PermissionRequest;
import android.webkit.ValueCallback;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.widget.Button;
import android.widget.LinearLayout;

import androidx.core.content.FileProvider;

import commerce.kleegroup.com.kleecommerceefcore.R;

import java.io.File;

public class KleeWbchrmClient extends WebChromeClient {

    private final MainEFCoreActivity currentActivity;

    public KleeWbchrmClient(MainEFCoreActivity activity) {
        currentActivity = activity;
    }

    // Requests the permission if needed and waits up to 600 seconds for the user's answer. It blocks
    // the calling thread, so it is only called off the UI thread.
    private boolean waitingForPermission(String permname) {
        if (currentActivity.checkCallingOrSelfPermission(permname) != PackageManager.PERMISSION_GRANTED) {
            try {
                synchronized (currentActivity) {
                    // The request is posted while the lock is held, so the answer, which
                    // MainEFCoreActivity.onRequestPermissionsResult signals, can't come before the wait.
                    currentActivity.runOnUiThread(() -> currentActivity.requestPermissions(new String[]{permname}, 2));
                    currentActivity.wait(600 * 1000);
                }
            } catch (Exception e) {}
        }
        // Checked again after the wait, so a refusal, a timeout or an exception yields false.
        return (currentActivity.checkCallingOrSelfPermission(permname) == PackageManager.PERMISSION_GRANTED);
    }
    public static Uri getTmpPhotoFilepath(Activity activity) {
        File f = new File(activity.getExternalFilesDir(Environment.DIRECTORY_PICTURES), "KLEELastPhoto.jpg");
        // The authority must be the package name plus ".fileprovider". The file name is fixed, so
        // each capture overwrites the previous photo.
        return FileProvider.getUriForFile(activity, activity.getPackageName() + ".fileprovider", f);
    }


    private Intent getCameraIntent() {
        Intent i = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
        try {
            if (waitingForPermission(Manifest.permission.CAMERA)) {
                // The output location is only set when camera access is granted. Otherwise the
                // plain capture intent is still returned.
                i.putExtra(MediaStore.EXTRA_OUTPUT, getTmpPhotoFilepath(currentActivity));
            }
        } catch (Exception e) {}
        return i;

    }
    private Intent getChooserIntent() {
        Intent i = new Intent(Intent.ACTION_OPEN_DOCUMENT);
        i.addCategory(Intent.CATEGORY_OPENABLE);
        i.setType("*/*");
        Intent cameraIntent = getCameraIntent();
        Intent videoIntent = new Intent(MediaStore.ACTION_VIDEO_CAPTURE);
        Intent chooserIntent = Intent.createChooser(i, "");
        chooserIntent.putExtra(Intent.EXTRA_INITIAL_INTENTS, new Intent[]{cameraIntent, videoIntent});
        return chooserIntent;
    }
    @Override
    public boolean onShowFileChooser(WebView webView, ValueCallback<Uri[]> filePathCallback, FileChooserParams fileChooserParams)
    {
        // The camera intents may wait for the camera permission, so the intent is built off the UI
        // thread and started back on it.
        new Thread(() -> {
            Intent intent = null;
            if (fileChooserParams.isCaptureEnabled()) {
                intent = getCameraIntent();
            } else if (fileChooserParams.getAcceptTypes().length != 0) {
                boolean onlyMedias = true;
                boolean onlyVideos = true;
                String[] types = fileChooserParams.getAcceptTypes();
                for (String type : types) {
                    // Stays true only if every accepted type starts with image/ or video/. A single
                    // other type, an empty string included, falls back to the general chooser.
                    onlyMedias = (onlyMedias && (type.startsWith("image/") || type.startsWith("video/")));
                    onlyVideos = (onlyVideos && type.startsWith("video/"));
                }
                if (onlyMedias) {
                    intent = new Intent(Intent.ACTION_PICK, onlyVideos ? MediaStore.Video.Media.EXTERNAL_CONTENT_URI : MediaStore.Images.Media.EXTERNAL_CONTENT_URI);
                    intent.putExtra(Intent.EXTRA_MIME_TYPES, fileChooserParams.getAcceptTypes());
                }
            }
            if (intent == null) {
                intent = getChooserIntent();

            }
            final Intent chosenIntent = intent;
            currentActivity.runOnUiThread(() -> {
                try {
                    currentActivity.startActivityForResult(chosenIntent, currentActivity.SetFilepathCallback(filePathCallback));
                } catch (Exception e) {
                    // Nothing could be started, so the page is told that nothing was chosen.
                    filePathCallback.onReceiveValue(null);
                }
            });
        }).start();
        return true;
    }

    @Override
    public void onPermissionRequest(PermissionRequest request)
    {
        // Only a request for video capture alone is granted, once CAMERA is granted, which is awaited
        // off the UI thread. A refusal and any other request are denied.
        if (request.getResources().length == 1 && request.getResources()[0].equals(PermissionRequest.RESOURCE_VIDEO_CAPTURE)) {
            new Thread(() -> {
                boolean granted = waitingForPermission(Manifest.permission.CAMERA);
                currentActivity.runOnUiThread(() -> {
                    if (granted) {
                        request.grant(new String[]{PermissionRequest.RESOURCE_VIDEO_CAPTURE});
                    } else {
                        request.deny();
                    }
                });
            }).start();
        } else {
            request.deny();
        }
    }

    @Override
    public boolean onCreateWindow(WebView view, boolean isDialog, boolean isUserGesture, Message resultMsg) {

        // Retrieve all the views used by the popup
        final LinearLayout popupContainer = currentActivity.findViewById(R.id.popupContainer);
        final Button closeButton = currentActivity.findViewById(R.id.closePopup);
        WebView webView = currentActivity.findViewById(R.id.popupWebview);

        // Create new clean WebView
        WebView newWebView = new WebView(currentActivity);

        // The index is read before the old view is removed, so the new view takes the same slot
        // and layout params.
        int idx = popupContainer.indexOfChild(webView);
        newWebView.setLayoutParams(webView.getLayoutParams());
        // Remove old one, and free it unless it is the popup that opens this one
        popupContainer.removeView(webView);
        if (webView != view) webView.destroy();
        // Move new one at its original location
        popupContainer.addView(newWebView, idx);

        // The same id lets later findViewById calls, here and in onCloseWindow, reach this
        // replacement view.
        newWebView.setId(R.id.popupWebview);

        newWebView.setWebViewClient(new KleeWbvwClient());
        // Further pop-ups opened from this one are handled the same way
        newWebView.setWebChromeClient(new KleeWbchrmClient(currentActivity));
        newWebView.setTag("popup");

        newWebView.getSettings().setJavaScriptEnabled(true);
        newWebView.getSettings().setDomStorageEnabled(true);
        newWebView.getSettings().setAllowContentAccess(true);
        newWebView.getSettings().setAllowUniversalAccessFromFileURLs(false);
        newWebView.getSettings().setSupportMultipleWindows(true);
        newWebView.getSettings().setJavaScriptCanOpenWindowsAutomatically(true);
        newWebView.clearCache(true);
        newWebView.getSettings().setCacheMode(WebSettings.LOAD_NO_CACHE);
        // Set the download listener to handle downloads inside the popup
        newWebView.setDownloadListener(currentActivity);
        // The close button blanks the popup, hides it and closes the window in the page
        closeButton.setOnClickListener(v -> {
            newWebView.loadUrl("about:blank");
            popupContainer.setVisibility(View.GONE);
            // Posted so the page is closed after the blank load has been queued.
            newWebView.post(() -> {
                newWebView.evaluateJavascript("window.close()", null);
            });
        });
        popupContainer.setVisibility(View.INVISIBLE);
        // Hand the new WebView over to the requesting view
        WebView.WebViewTransport transport = (WebView.WebViewTransport) resultMsg.obj;
        transport.setWebView(newWebView);
        // Delivers the new WebView to the opener. The popup stays hidden but keeps its layout
        // space.
        resultMsg.sendToTarget();
        return true;
    }

    @Override
    public void onCloseWindow(WebView window)
    {
        final LinearLayout owner = currentActivity.findViewById(R.id.popupContainer);
        // Acts on whichever view currently holds the popup id, not on the window argument.
        WebView webView = currentActivity.findViewById(R.id.popupWebview);

        webView.loadUrl("about:blank");
        owner.setVisibility(View.GONE);
    }
}
