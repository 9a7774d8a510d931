/*
 * Gives static helpers for locale date parsing, string preferences, packaged assets and external
 * storage paths; none of them takes a Context argument. Every method reads the shared appContext
 * field, so it must be assigned before any of them runs. Date parsing tries the device's locale
 * short date format first, then a fixed year-month-day pattern. Asset paths are resolved under the
 * KCResources folder, and IO failures become unchecked exceptions.
 */
package commerce.kleegroup.com.iklib;

import android.content.Context;
import android.os.Environment;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;

public class systemInteraction {
    /**
     * Shared by every method below; if it is still null, each of them fails when it first uses it.
     */
    public static Context appContext;

    /**
     * Returns epoch milliseconds, or 0 when neither format parses; a locale parse that yields
     * exactly epoch zero is also taken as failure and retried as ISO.
     */
    public static long parseDateWithSystemLocale(String dateString) {
        long res = 0;
        java.text.DateFormat formatter = android.text.format.DateFormat.getDateFormat(systemInteraction.appContext);
        try {
            java.util.Date date = formatter.parse(dateString);
            if (date != null) {
                res = date.getTime();
            }
        } catch (Exception ignored) {
        }
        if (res == 0) {
            // Try ISO Date.
            java.text.DateFormat isoFormatter = new java.text.SimpleDateFormat("yyyy-MM-dd");
            try {
                java.util.Date date = isoFormatter.parse(dateString);
                if (date != null) {
                    res = date.getTime();
                }
            } catch (Exception ignored) {
            }
        }
        return res;
    }

    public static String getPreference(String key) {
        android.content.SharedPreferences sharedPreferences =
                androidx.preference.PreferenceManager.getDefaultSharedPreferences(appContext);
        // A key that was never set returns an empty string, never null.
        return sharedPreferences.getString(key, "");
    }

    public static void setPreference(String key, String value) {
        android.content.SharedPreferences sharedPreferences =
                androidx.preference.PreferenceManager.getDefaultSharedPreferences(appContext);
        // apply() updates the in-memory preferences at once and writes to disk in the background,
        // so a getPreference right after sees the new value.
        sharedPreferences.edit().putString(key, value).apply();
    }

    public static String[] getResourceList(String resourceName) {
        android.content.res.AssetManager am = systemInteraction.appContext.getAssets();
        // Callers pass a path relative to the KCResources asset folder, not the asset root.
        resourceName = "KCResources/" + resourceName;
        try {
            return am.list(resourceName);
        } catch (IOException e) {
            // The checked IOException is rethrown unchecked so that callers declare no exceptions.
            throw new RuntimeException(e);
        }
    }

    public static byte[] getResourceData(String resourceName) {
        android.content.res.AssetManager am = systemInteraction.appContext.getAssets();
        resourceName = "KCResources/" + resourceName;
        try (InputStream inputStream = am.open(resourceName);
             ByteArrayOutputStream bufferStream = new ByteArrayOutputStream()) {
            // Reads in 4096-byte chunks until read returns -1; a 10000-byte asset takes three
            // reads of 4096, 4096 and 1808 bytes.
            byte[] data = new byte[4096];
            int bytesRead;
            while ((bytesRead = inputStream.read(data, 0, data.length)) != -1) {
                bufferStream.write(data, 0, bytesRead);
            }
            return bufferStream.toByteArray();
        } catch (IOException e) {
            throw new RuntimeException(e);
        }
    }

    public static String getFilePathFromFileName(String fileName) {
        // Index 0 is the primary external files directory; later entries are secondary volumes and
        // may be null.
        File[] externalFilesDir = systemInteraction.appContext.getExternalFilesDirs(null);
        File file = new File(externalFilesDir[0], fileName);
        // The secondary volume is tried only when the file is missing from the primary one and
        // storage is mounted; if neither has it, the primary path is still returned.
        if (!file.exists() && Environment.getExternalStorageState().equals(Environment.MEDIA_MOUNTED)) {
            if (externalFilesDir.length > 1 && externalFilesDir[1] != null) {
                File secondFile = new File(externalFilesDir[1], fileName);
                if (secondFile.exists()) {
                    file = secondFile;
                }
            }
        }
        // Directories get a trailing '/', so callers can append a name straight to the result.
        return file.getAbsolutePath() + (file.isDirectory() ? '/' : "");
    }
}
