/*
 * Runs the embedded web app inside a WebView by answering its local requests in-process, steering
 * its navigation, and giving its pages a message channel to native functions. Loads over http to
 * the virtual host, or over any kchttp scheme, go first through dispatchKleeCommerceAppProxyPass,
 * which picks a KleeDisconnected offline handler from the first path segment; if no handler
 * applies, the request is served as a local file. After each local page finishes loading, a fresh
 * WebMessage channel is handed to it. Every message on that channel runs on its own thread and is
 * answered on the same port with a JSON object that echoes the caller's uid. SyncCallBackClass
 * later posts progress for long native operations on that same port.
 */
package commerce.kleegroup.com;

import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.ParcelFileDescriptor;
import android.preference.PreferenceManager;
import android.view.View;
import android.webkit.WebMessage;
import android.webkit.WebMessagePort;
import android.webkit.WebResourceRequest;
import android.webkit.WebResourceResponse;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.google.android.gms.tasks.Tasks;
import com.google.firebase.messaging.FirebaseMessaging;

import commerce.kleegroup.com.iklib.jniInterface;
import commerce.kleegroup.com.kleecommerceefcore.KleeDisconnected;

import java.io.FileOutputStream;
import java.util.Base64;
import java.util.List;
import java.util.concurrent.TimeUnit;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.json.JSONException;
import org.json.JSONObject;

public class KleeWbvwClient extends WebViewClient {
    /**
     * Matched case-insensitively below and used by MainEFCoreActivity to build the entry URL, so
     * interception only works while both agree on this value.
     */
    static final String WEBAPP_VHOST_NAME = "127.0.0.2";
    /**
     * Wraps the WebView request so intercepted loads and channel messages share one dispatch path.
     */
    WebResourceResponse dispatchKleeCommerceAppProxyPass(WebResourceRequest request) throws JSONException {
        return dispatchKleeCommerceAppProxyPass(new KleeDisconnected.KHttpRequest(request));
    }
    /**
     * Builds a POST from the url, headers and body strings carried by an AndroidPost channel
     * message.
     */
    WebResourceResponse dispatchKleeCommerceAppProxyPassPost(String urlPost, String headers, String body) throws JSONException {
        return dispatchKleeCommerceAppProxyPass(new KleeDisconnected.KHttpRequest("POST", urlPost, headers, body));
    }
    /**
     * The handler is chosen by the first path segment, compared without regard to case: "v1.1"
     * goes to the API services and "internal" to the internal services. Anything else returns null
     * so the caller can fall back; a path with no segments compares as "". For example,
     * /V1.1/orders is dispatched, while /v1/orders returns null here.
     */
    WebResourceResponse dispatchKleeCommerceAppProxyPass(KleeDisconnected.KHttpRequest request) throws JSONException {
        List<String> segmentsList = request.getUrl().getPathSegments();
        String proxyPathVersion = segmentsList.size() > 0 ? segmentsList.get(0) : "";
        if(proxyPathVersion.equalsIgnoreCase("v1.1"))
            return KleeDisconnected.DispatchOfflineServicesApiKleeCommerce(2L, request);
        else if(proxyPathVersion.equalsIgnoreCase("internal"))
            return KleeDisconnected.DispatchOfflineServicesInternal(2L, request);
        else
            return null;
    }
    @Override
    public WebResourceResponse shouldInterceptRequest(WebView view, WebResourceRequest request) {
        try {
            String scheme = request.getUrl().getScheme();
            String host = request.getUrl().getHost();
            if(scheme == null || host == null) return null;
            // Only http(s) loads for the virtual host, or loads over a kchttp scheme, are answered
            // here; returning null lets the WebView fetch every other request itself.
            if(!(scheme.startsWith("http") && host.equalsIgnoreCase(WEBAPP_VHOST_NAME)) && !scheme.startsWith("kchttp"))
                return null;
            WebResourceResponse webResourceResponse = dispatchKleeCommerceAppProxyPass(request);
            // A null from the proxy means the path is not an API route, so the request is served
            // as a local file through the view's context.
            if(webResourceResponse == null)
                webResourceResponse = KleeDisconnected.LocalFileCall(request, view.getContext());
            return webResourceResponse;
        } catch (Exception ignored) {
            // Any exception becomes an empty 500 response, so a failing local request is never
            // passed on to the network.
            return new WebResourceResponse(null, null, 500, "Internal Server Error", null, null);
        }
    }
    @Override
    public boolean shouldOverrideUrlLoading(WebView view, WebResourceRequest request) {
        SharedPreferences sharedPref = PreferenceManager.getDefaultSharedPreferences(view.getContext());
        // The host stored under DataSourceProvider may also load inside the view; the empty
        // default matches no URL host.
        String DataSourceProviderValue = sharedPref.getString("DataSourceProvider", "");
        try {
            String scheme = request.getUrl().getScheme();
            String host = request.getUrl().getHost();
            String path = request.getUrl().getPath();
            // A URL without a scheme is consumed and nothing is loaded.
            if(scheme == null) return true;
            else if (host != null && (host.equalsIgnoreCase(WEBAPP_VHOST_NAME)
                    || scheme.startsWith("kchttp")
                    || host.equalsIgnoreCase(DataSourceProviderValue)
            )) {
                // Returning false lets the WebView navigate itself for the app's own host, kchttp
                // URLs and the configured data source.
                return false;
            } else if (host != null && (host.equalsIgnoreCase("app.powerbi.com")
                    || host.equalsIgnoreCase("login.microsoftonline.com"))
            ) {
                // For these two hosts, a view tagged "popup" has its parent container made visible
                // before loading continues.
                if (view.getTag() != null && view.getTag().equals("popup")) ((View) view.getParent()).setVisibility(View.VISIBLE);
                return false;
            } else if (host != null && path != null && host.equalsIgnoreCase("localhost") && path.startsWith("/kc/MyConfig/")) {
                // Links to localhost under /kc/MyConfig/ are not loaded; the native remapper turns
                // the URL into a route, and the page is moved there by pushing history and firing
                // popstate. An empty remap leaves the page as it is. The URL is quoted as a
                // JavaScript string literal, and the work is posted to run on the view's thread.
                view.post(() -> {
                    String UrlPush = jniInterface.RemapKCScreenUrlToReactRoute(request.getUrl().toString());
                    if (!UrlPush.isEmpty()) {
                        String engineJsCall = "history.pushState({}, '', " + JSONObject.quote(UrlPush) + ");  window.dispatchEvent(new PopStateEvent('popstate'));";
                        view.evaluateJavascript(engineJsCall, null);
                    }
                });
                return true;
            } else {
                // Any other host leaves the view: a popup view closes its window, and the URL is
                // offered to whatever app handles ACTION_VIEW.
                if (view.getTag() != null && view.getTag().equals("popup"))
                    view.post(() -> view.evaluateJavascript("window.close()", null));
                Intent theIntent = new Intent(Intent.ACTION_VIEW, request.getUrl());
                theIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_GRANT_PERSISTABLE_URI_PERMISSION | Intent.FLAG_GRANT_READ_URI_PERMISSION);
                view.getContext().startActivity(theIntent);
                return true;
            }
        } catch (Exception ignored) { }
        // Any failure, such as no app able to open the URL, ends with the navigation blocked.
        return true;
    }

    @Override
    public void onPageFinished(WebView view, String url) {
        super.onPageFinished(view, url);
        Uri pageUri = url != null ? Uri.parse(url) : null;
        String pageScheme = pageUri != null ? pageUri.getScheme() : null;
        String pageHost = pageUri != null ? pageUri.getHost() : null;
        // Only pages loaded over a kchttp scheme or from the virtual host get a channel; every
        // other page returns here without a port.
        if (pageScheme == null) return;
        boolean localSchemePage = pageScheme.startsWith("kchttp");
        boolean vhostPage = pageScheme.startsWith("http") && pageHost != null && pageHost.equalsIgnoreCase(WEBAPP_VHOST_NAME);
        if (!localSchemePage && !vhostPage) return;
        Uri targetOrigin = vhostPage
                ? new Uri.Builder().scheme(pageScheme).encodedAuthority(pageUri.getEncodedAuthority()).build()
                : Uri.EMPTY;
        // ports[0] stays on the native side and ports[1] is transferred to the page by the
        // "channelinit" message at the end, so the callback is in place before the page can send
        // anything.
        WebMessagePort[] ports = view.createWebMessageChannel();                // (0) Create the message channel
        ports[0].setWebMessageCallback(new WebMessagePort.WebMessageCallback() {        // (1) message from web
            @Override
            public void onMessage(WebMessagePort port, WebMessage message) {
                super.onMessage(port, message);
                // Each message gets its own thread because handlers block on native calls, a
                // five-second wait or the token task. Replies can therefore arrive out of order,
                // and the page has to match them by uid.
                new Thread(() -> {
                    try {
                        JSONObject rcvCmd = new JSONObject(message.getData());
                        JSONObject msgToWeb = new JSONObject();
                        // A message missing uid, function or any field that its case reads throws,
                        // and the sender receives the plain string "rejected".
                        msgToWeb.put("uid", rcvCmd.get("uid"));
                        switch (rcvCmd.getString("function")) {
                            case "PostData":
                            case "GetData":
                                // All four fields must be present, even for GetData, or the
                                // message is rejected.
                                KleeDisconnected.KHttpRequest apiRequest = new KleeDisconnected.KHttpRequest(rcvCmd.getString("function").equals("PostData") ? "POST" : "GET", rcvCmd.getString("url"), rcvCmd.getString("headers"), rcvCmd.getString("body"));
                                WebResourceResponse apiResponse;
                                try {
                                    String path = apiRequest.getUrl().getPath();
                                    // Only /v1/, /v2/ and /v1.1/ paths are dispatched here, unlike
                                    // the proxy above. Any other path, a null response or a read
                                    // failure leaves the reply without "data" instead of rejecting
                                    // it.
                                    if (path != null && (path.startsWith("/v1/") || path.startsWith("/v2/") || path.startsWith("/v1.1/"))) {
                                        apiResponse = KleeDisconnected.DispatchOfflineServicesApiKleeCommerce(2L, apiRequest);
                                        if(apiResponse != null) {
                                            byte[] responseBody = new byte[apiResponse.getData().available()];
                                            apiResponse.getData().read(responseBody);
                                            msgToWeb.put("data", new String(responseBody, "UTF-8"));
                                        }
                                    }
                                } catch (Exception ignored) {
                                }
                                break;
                            case "IsAutoSyncEnabled":
                                msgToWeb.put("data", jniInterface.K_IsAutoSyncEnabled());
                                break;
                            case "IsAutoSyncConnected":
                                msgToWeb.put("data", jniInterface.K_IsAutoSyncConnected());
                                break;
                            case "GetVariable":
                                Thread.sleep(5L * 1000L);
                                msgToWeb.put("data", jniInterface.K_GetConfigVariable(rcvCmd.getString("varName")));
                                break;
                            case "SetVariable":
                                jniInterface.K_SetConfigVariable(rcvCmd.getString("varName"), rcvCmd.getString("varValue"));
                                msgToWeb.put("data", true);
                                break;
                            case "GetVersion":
                                msgToWeb.put("data", jniInterface.K_GetVersion());
                                break;
                            case "Install":
                                // The reply true only confirms that the install was started. The
                                // native side receives this object and the method name
                                // syncCallback, and later progress arrives through it tagged with
                                // the same uid.
                                jniInterface.K_InstallDB(rcvCmd.getString("user"), rcvCmd.getString("password"), new SyncCallBackClass(rcvCmd.getString("uid"), port), "syncCallback");
                                msgToWeb.put("data", true);
                                break;
                            case "Synchronise":
                                jniInterface.K_Replicate(new SyncCallBackClass(rcvCmd.getString("uid"), port), "syncCallback");
                                msgToWeb.put("data", true);
                                break;
                            case "CancelSync":
                                jniInterface.K_CancelSync();
                                msgToWeb.put("data", true);
                                break;
                            case "GetFirebaseToken":
                                // Read only so that a message lacking subscriberId is rejected;
                                // its value is not used.
                                rcvCmd.getString("subscriberId");
                                // Blocks this worker thread for up to 20 seconds; a timeout
                                // throws, and the reply becomes "rejected".
                                String token = Tasks.await(FirebaseMessaging.getInstance().getToken(),20L,TimeUnit.SECONDS);
                                msgToWeb.put("data", token);
                                break;
                            case "AndroidPost":
                                // Reply shape: { status, headers, body (base64) }
                                WebResourceResponse wbrResp = dispatchKleeCommerceAppProxyPassPost(rcvCmd.getString("url"), rcvCmd.getString("headers"), rcvCmd.getString("body"));
                                // A null dispatch, meaning the path is neither v1.1 nor internal,
                                // is reported as status 404 with an empty body and no headers
                                // object.
                                if (wbrResp != null) {
                                    JSONObject dataResult = new JSONObject();
                                    dataResult.put("status", wbrResp.getStatusCode());

                                    JSONObject headersResult = new JSONObject();
                                    if (wbrResp.getResponseHeaders() != null)
                                        for (String headerName : wbrResp.getResponseHeaders().keySet())
                                            headersResult.put(headerName, wbrResp.getResponseHeaders().get(headerName));

                                    dataResult.put("headers", headersResult);

                                    // The buffer is sized from available() before reading, and the
                                    // bytes are Base64-encoded so that binary content can travel
                                    // inside the JSON reply.
                                    byte[] fileBytes = new byte[wbrResp.getData().available()];
                                    wbrResp.getData().read(fileBytes);
                                    dataResult.put("body", Base64.getEncoder().encodeToString(fileBytes));
                                    msgToWeb.put("data", dataResult);
                                } else {
                                    JSONObject dataResult = new JSONObject();
                                    dataResult.put("status", 404);
                                    dataResult.put("body", "");
                                    msgToWeb.put("data", dataResult);
                                }
                                break;
                            case "SaveBlobToFile":
                                // Opens the system save dialog. The reply, holding only the uid,
                                // is posted before the user chooses; the Base64 content is written
                                // later, and only if a document was picked.
                                Intent saveIntent = new Intent(Intent.ACTION_CREATE_DOCUMENT);
                                saveIntent.addCategory(Intent.CATEGORY_OPENABLE);
                                saveIntent.setType(rcvCmd.getString("mimetype"));
                                saveIntent.putExtra(Intent.EXTRA_TITLE, rcvCmd.getString("filename"));
                                ((MainEFCoreActivity) view.getContext()).startActivityForResult(saveIntent, ((MainEFCoreActivity) view.getContext()).SetFilepathCallback(uri -> {
                                    // A cancelled dialog delivers an empty array, so nothing is
                                    // written; write failures are ignored.
                                    if (uri.length > 0) {
                                        try {
                                            ParcelFileDescriptor pFile = view.getContext().getContentResolver().openFileDescriptor(uri[0], "w");
                                            FileOutputStream fileOutputStream = new FileOutputStream(pFile.getFileDescriptor());
                                            fileOutputStream.write(Base64.getDecoder().decode(rcvCmd.getString("content")));
                                            fileOutputStream.close();
                                            pFile.close();
                                        } catch (Exception ignored) {
                                        }
                                    }
                                }));
                                break;
                            default:
                                // Unknown function names fall into the catch below and are
                                // answered with "rejected".
                                throw new Exception();
                        }
                        port.postMessage(new WebMessage(msgToWeb.toString()));
                    } catch (Exception e) {
                        port.postMessage(new WebMessage("rejected"));
                    }
                }).start();
            }
        });
        view.postWebMessage(new WebMessage("channelinit", new WebMessagePort[]{ports[1]}), targetOrigin);
    }
    /**
     * Turns tagged native progress strings into flat JSON objects, each posted on the originating
     * port with the request's uid.
     */
    private static class SyncCallBackClass {
        /**
         * Matches either a self-closing tag such as <done/>, whose name is group 1, or an element
         * such as <step>2</step>, whose name and text are groups 2 and 3. The input
         * "<step>2</step><done/>" therefore gives {"uid":…, "step":"2", "done":""}. A repeated
         * name keeps its last value, and closing tag names are not checked.
         */
        private static final Pattern repMsgRegex = Pattern.compile("<([^>]+)/>|<([^>]+)>([^>]*)</[^>]+>");
        private final String uid;
        private final WebMessagePort port;
        public SyncCallBackClass(String uid, WebMessagePort port) {
            super();
            this.uid = uid;
            this.port = port;
        }
        public void syncCallback(String message) {
            try {
                Thread.sleep(100);
                JSONObject std = new JSONObject();
                std.put("uid", this.uid);
                Matcher matcher = repMsgRegex.matcher(message);
                while (matcher.find()) {
                    if (matcher.groupCount() != 3) continue;
                    String key = matcher.group(1);
                    if (key == null || key.isEmpty())
                        key = matcher.group(2);
                    if (key == null || key.isEmpty())
                        continue;
                    String value = matcher.group(3);
                    if (value == null)
                        value = "";
                    std.put(key, value);
                }
                // Parse errors are only printed, so a failed callback posts nothing to the page.
                this.port.postMessage(new WebMessage(std.toString()));
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }
}
