/*
 * Starts the app's activity: after the base activity's own creation it loads the entry page
 * index.html.
 */
package commerce.kleegroup.com.kleecommerceefcore;

import android.os.Bundle;

import commerce.kleegroup.com.MainEFCoreActivity;

public class MainActivity extends MainEFCoreActivity {
    public static final String entryPointFilename = "index.html";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        LoadEntryPoint(entryPointFilename);
    }
}
