/*
 * Plays the page's side of the message channel. Each command is a JSON object with a uid and a
 * function name posted on the page's port, and the app answers on that port with messages carrying
 * the same uid. A reply is the message without a status field, and its data field is the result.
 * Progress messages carry status and optionally step. Replies are added while the test thread
 * sleeps, which is why received is synchronized and await polls it.
 */
package commerce.kleegroup.com;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.webkit.WebMessage;
import android.webkit.WebMessagePort;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Base64;
import java.util.Collections;
import java.util.List;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.robolectric.shadows.ShadowActivity;

/** Commands posted on the page's side of the channel that onPageFinished opens. */
public class BridgeTest extends AppTest {
    /**
     * The page's end of the channel. Replies addressed to the page arrive on its callback.
     */
    private WebMessagePort page;
    private final List<String> received = Collections.synchronizedList(new ArrayList<>());

    @Before
    public void openChannel() {
        client.onPageFinished(webView, "http://127.0.0.2/index.html");
        // The first channel created is the one from onPageFinished. Index 1 is the end handed to
        // the page, and the app listens on index 0.
        page = shadowOf(webView).getCreatedPorts().get(0)[1];
        page.setWebMessageCallback(new WebMessagePort.WebMessageCallback() {
            @Override
            public void onMessage(WebMessagePort port, WebMessage message) {
                // Every message is kept as a raw string, including plain-text ones such as
                // "rejected", which messages() skips.
                received.add(message.getData());
            }
        });
    }

    private void post(String uid, String function, String... fields) throws Exception {
        JSONObject command = new JSONObject().put("uid", uid).put("function", function);
        // Extra fields come as name/value pairs. For example, "varName", "Theme", "varValue",
        // "dark" adds two keys. An odd count throws ArrayIndexOutOfBoundsException.
        for (int i = 0; i < fields.length; i += 2) command.put(fields[i], fields[i + 1]);
        page.postMessage(new WebMessage(command.toString()));
    }

    /** The JSON messages with this uid received so far. */
    private List<JSONObject> messages(String uid) throws Exception {
        List<JSONObject> messages = new ArrayList<>();
        synchronized (received) {
            for (String message : received) {
                // Only strings starting with a brace are parsed. A JSON message without a uid
                // would throw from getString.
                JSONObject json = message.startsWith("{") ? new JSONObject(message) : null;
                if (json != null && json.getString("uid").equals(uid)) messages.add(json);
            }
        }
        return messages;
    }

    /** Waits for the message with this uid that matches: the reply (no status) or a progress message. */
    private JSONObject await(String uid, boolean progress) throws Exception {
        // 500 tries of 20 ms give a reply about 10 s before the test fails.
        for (int tries = 0; tries < 500; tries++) {
            for (JSONObject json : messages(uid))
                if (json.has("status") == progress) return json;
            Thread.sleep(20);
        }
        fail("no message for " + uid + " in " + received);
        // Never reached, because fail throws. It is there to satisfy the compiler.
        return null;
    }

    private Object call(String uid, String function, String... fields) throws Exception {
        post(uid, function, fields);
        // opt gives null when the reply has no data field, which then fails any equality check
        // below.
        return await(uid, false).opt("data");
    }

    /** The progress messages with this uid so far, as "step status". */
    private List<String> progress(String uid) throws Exception {
        List<String> progress = new ArrayList<>();
        for (JSONObject json : messages(uid))
            if (json.has("status")) progress.add((json.optString("step") + " " + json.getString("status")).trim());
        return progress;
    }

    @Test
    public void setVariableThenGetVariable() throws Exception {
        assertEquals(true, call("1", "SetVariable", "varName", "Theme", "varValue", "dark"));
        assertEquals("dark", call("2", "GetVariable", "varName", "Theme"));
    }

    @Test
    public void getVersion() throws Exception {
        assertEquals("iKlib stand-in 1.0", call("1", "GetVersion"));
    }

    @Test
    public void postDataThenGetDataAnswerTheBody() throws Exception {
        String url = "http://127.0.0.2/v1.1/bridge/item";
        // GetData to the same URL with an empty body answers what PostData stored there.
        assertEquals("{\"n\":5}", call("1", "PostData", "url", url, "headers", "{}", "body", "{\"n\":5}"));
        assertEquals("{\"n\":5}", call("2", "GetData", "url", url, "headers", "{}", "body", ""));
    }

    @Test
    public void androidPostAnswersStatusHeadersAndBase64Body() throws Exception {
        // The reply is an object with status, headers and a base64 body. Decoding as UTF-8 shows
        // the non-ASCII text comes back byte for byte.
        JSONObject saved = (JSONObject) call("1", "AndroidPost", "url", "http://127.0.0.2/internal/bridge/note", "headers", "{}", "body", "héllo");
        assertEquals(200, saved.getInt("status"));
        assertEquals("application/json", saved.getJSONObject("headers").getString("Content-Type"));
        assertEquals("héllo", new String(Base64.getDecoder().decode(saved.getString("body")), StandardCharsets.UTF_8));

        // A path outside internal answers 404 with an empty body rather than an error.
        JSONObject elsewhere = (JSONObject) call("2", "AndroidPost", "url", "http://127.0.0.2/assets/x", "headers", "{}", "body", "");
        assertEquals(404, elsewhere.getInt("status"));
        assertEquals("", elsewhere.getString("body"));
    }

    @Test
    public void installThenSynchroniseReportsEachStep() throws Exception {
        // By the time the reply arrives, Install has sent a single progress message, done, without
        // a step.
        assertEquals(true, call("1", "Install", "user", "anna", "password", "secret"));
        assertEquals(List.of("done"), progress("1"));
        assertEquals(true, call("2", "IsAutoSyncEnabled"));

        assertEquals(true, call("3", "Synchronise"));
        // A full run reports steps 1 to 5 as running and then done: six progress messages in this
        // order.
        assertEquals(List.of("1 running", "2 running", "3 running", "4 running", "5 running", "done"), progress("3"));
    }

    @Test
    public void cancelSyncStopsARunningSynchronise() throws Exception {
        call("1", "Install", "user", "anna", "password", "secret");
        // post, not call, so the test goes on without the reply. Awaiting the first progress
        // message makes sure the sync is running before it is checked and cancelled.
        post("2", "Synchronise");
        await("2", true);
        assertEquals(true, call("3", "IsAutoSyncConnected"));
        assertEquals(true, call("4", "CancelSync"));
        // Cancelling still yields a reply to 2. Ending on cancelled with fewer than the six
        // messages of a full run shows it stopped partway.
        await("2", false);
        List<String> progress = progress("2");
        assertEquals("cancelled", progress.get(progress.size() - 1));
        assertTrue(progress.size() < 6);
        assertEquals(false, call("5", "IsAutoSyncConnected"));
    }

    @Test
    public void firebaseTokenIsTheSameEachTime() throws Exception {
        Object token = call("1", "GetFirebaseToken", "subscriberId", "anna");
        // The token is non-empty and repeats for the same subscriberId.
        assertNotEquals("", token);
        assertEquals(token, call("2", "GetFirebaseToken", "subscriberId", "anna"));
    }

    @Test
    public void unknownFunctionsAndMissingFieldsAreRejected() throws Exception {
        post("1", "Teleport");
        post("2", "Install", "user", "anna");
        // Rejections are plain text without a uid, so the test waits on the count and compares the
        // whole list. Install without password counts as a missing field.
        for (int tries = 0; tries < 500 && received.size() < 2; tries++) Thread.sleep(20);
        assertEquals(List.of("rejected", "rejected"), received);
    }

    @Test
    public void saveBlobToFileWritesTheDecodedContentWhereTheUserChose() throws Exception {
        // The content travels base64-encoded, and the app writes the decoded bytes.
        post("1", "SaveBlobToFile", "filename", "report.csv", "mimetype", "text/csv",
                "content", Base64.getEncoder().encodeToString("a;b".getBytes(StandardCharsets.UTF_8)));
        ShadowActivity shadow = shadowOf(activity);
        // The create-document request is started asynchronously, so the test polls for up to about
        // 10 s.
        for (int tries = 0; tries < 500 && shadow.peekNextStartedActivityForResult() == null; tries++) Thread.sleep(20);
        ShadowActivity.IntentForResult asked = shadow.getNextStartedActivityForResult();
        assertEquals(Intent.ACTION_CREATE_DOCUMENT, asked.intent.getAction());
        assertEquals("report.csv", asked.intent.getStringExtra(Intent.EXTRA_TITLE));

        // The file must exist before the result hands its URI back as the user's choice.
        File chosen = new File(activity.getFilesDir(), "chosen.csv");
        chosen.createNewFile();
        // RESULT_OK with a data URI is what makes the app write the pending content there.
        shadow.callOnActivityResult(asked.requestCode, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(chosen)));
        assertArrayEquals("a;b".getBytes(StandardCharsets.UTF_8), Files.readAllBytes(chosen.toPath()));
    }
}
