/*
 * Calls systemInteraction's static helpers directly, after the launched activity has started,
 * covering preferences, bundled resources, date parsing and file paths.
 */
package commerce.kleegroup.com;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertThrows;

import commerce.kleegroup.com.iklib.systemInteraction;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Date;

import org.junit.Test;

public class SystemInteractionTest extends AppTest {
    @Test
    public void preferencesAreSetAndRead() {
        systemInteraction.setPreference("Server", "eu-1");
        assertEquals("eu-1", systemInteraction.getPreference("Server"));
        // An unset preference reads as an empty string, not null.
        assertEquals("", systemInteraction.getPreference("NeverSet"));
    }

    @Test
    public void kcResourcesAreListedAndRead() {
        // The resource root lists only settings.json, whose content is "{}" plus a newline.
        assertArrayEquals(new String[]{"settings.json"}, systemInteraction.getResourceList(""));
        assertEquals("{}\n", new String(systemInteraction.getResourceData("settings.json"), StandardCharsets.UTF_8));
        // A missing resource throws rather than returning empty data.
        assertThrows(RuntimeException.class, () -> systemInteraction.getResourceData("missing.json"));
    }

    @Test
    public void datesParseInTheLocaleShortFormatThenAsIso() throws Exception {
        DateFormat shortFormat = android.text.format.DateFormat.getDateFormat(activity);
        // Builds the expected text with the same locale short format, so the test holds under any
        // locale.
        String christmas = shortFormat.format(new SimpleDateFormat("yyyy-MM-dd").parse("2026-12-25"));
        assertEquals(shortFormat.parse(christmas).getTime(), systemInteraction.parseDateWithSystemLocale(christmas));
        // When the short format fails, the text is parsed as yyyy-MM-dd.
        assertEquals(new SimpleDateFormat("yyyy-MM-dd").parse("2026-12-25").getTime(),
                systemInteraction.parseDateWithSystemLocale("2026-12-25"));
        // Text neither format accepts gives 0.
        assertEquals(0, systemInteraction.parseDateWithSystemLocale("next tuesday"));
    }

    @Test
    public void filePathsPointIntoTheExternalFilesFolder() {
        File folder = activity.getExternalFilesDirs(null)[0];
        new File(folder, "exports").mkdirs();
        assertEquals(new File(folder, "orders.db").getAbsolutePath(), systemInteraction.getFilePathFromFileName("orders.db"));
        // Paths point into the first external files folder. A name that is an existing folder gets
        // a trailing slash, and a plain file name gets none.
        assertEquals(new File(folder, "exports").getAbsolutePath() + "/", systemInteraction.getFilePathFromFileName("exports"));
    }
}
