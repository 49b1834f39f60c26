/*
 * Feeds Settings and MainActivity a Settings.plist written by each test, through an AssetManager
 * shadow that replaces that one asset. plist() wraps dict entries in a plist document and stores
 * the result in a static field the shadow reads. settings() then parses it with a fresh Settings
 * object. After each test the field is reset to null, so the shipped file is read again.
 */
package com.welsaza.spodtronic;

import static java.nio.charset.StandardCharsets.UTF_8;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.res.AssetManager;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.List;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadows.ShadowArscAssetManager14;
import org.robolectric.shadows.ShadowToast;

/** Settings.plist as other assets would give it. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = SettingsTest.PlistAssets.class)
public class SettingsTest {

    /**
     * Assets whose Settings.plist is the test's text, when one is set. A second try at missing.png
     * fails the test, where a stuck loop would try it for ever.
     */
    @Implements(AssetManager.class)
    public static class PlistAssets extends ShadowArscAssetManager14 {
        /**
         * Null means the shipped Settings.plist is opened.
         */
        static String plist;
        /**
         * Never reset, so across all tests only the first open of missing.png passes: the check
         * sees 0, then the count becomes 1, and the next open throws.
         */
        static int missingOpened;
        @RealObject AssetManager real;

        @Implementation
        protected InputStream open(String fileName) throws IOException {
            // The test's text is returned as UTF-8 bytes in place of the asset.
            if (plist != null && fileName.equals("Settings.plist")) return new ByteArrayInputStream(plist.getBytes(UTF_8));
            if (fileName.equals("missing.png") && missingOpened++ > 0) throw new AssertionError("missing.png is tried again");
            // Every other name, and missing.png's first try, goes to the real asset manager as a
            // streaming open.
            return real.open(fileName, AssetManager.ACCESS_STREAMING);
        }
    }

    private static void plist(String dictEntries) {
        PlistAssets.plist = "<?xml version=\"1.0\"?><plist version=\"1.0\"><dict>" + dictEntries + "</dict></plist>";
    }

    private static Settings settings(String dictEntries) {
        plist(dictEntries);
        return new Settings(RuntimeEnvironment.getApplication().getAssets());
    }

    @After
    public void shippedPlist() {
        PlistAssets.plist = null;
    }

    @Test
    public void unparseableSettingsOrAMissingTabIconShowTheMessageAndFinish() throws IOException {
        // "often" is not an integer, so parsing fails. The activity must finish with the
        // parsing-error toast rather than run on.
        plist("<key>Banner Interval Seconds</key><integer>often</integer>");
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        assertTrue(activity.isFinishing());
        assertTrue(ShadowToast.getTextOfLatestToast().startsWith("There are some Settings.plist parsing-erros."));

        // The shipped plist with one off-icon renamed to an absent file must end the same way,
        // with one attempt at that file.
        PlistAssets.plist = Files.readString(Paths.get("src/main/assets/Settings.plist")).replace("tab2_off.png", "missing.png");
        ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class).setup();
        assertTrue(controller.get().isFinishing());
        assertTrue(ShadowToast.getTextOfLatestToast().startsWith("There are some Settings.plist parsing-erros."));
        controller.pause().stop().destroy();
    }

    @Test
    public void viewListsStayMatchedWhateverTheKeyOrder() {
        // The second view dict lists its keys in another order, yet each list must keep view B's
        // values at the same index.
        Settings settings = settings("<key>Views</key><array>"
                + "<dict><key>Title</key><string>A</string><key>Content</key><string>local:player</string>"
                + "<key>Button Icon On</key><string>a_on</string><key>Button Icon Off</key><string>a_off</string></dict>"
                + "<dict><key>Button Icon Off</key><string>b_off</string><key>Content</key><string>http://b.example/</string>"
                + "<key>Title</key><string>B</string><key>Button Icon On</key><string>b_on</string></dict>"
                + "</array><key>Channel Name</key><array><string>One</string><string>Two</string></array>"
                + "<key>Enable Amazon</key><true/>");
        assertFalse(settings.hadParsingErrors());
        assertEquals(2, settings.getViewCount());
        assertEquals(List.of("A", "B"), settings.getViewTitles());
        assertEquals(List.of("local:player", "http://b.example/"), settings.getViewContents());
        assertEquals(List.of("a_on", "b_on"), settings.getViewTabIconsActive());
        assertEquals(List.of("a_off", "b_off"), settings.getViewTabIconsPassive());
        assertEquals(2, settings.getChannelCount());
        assertTrue(settings.getAmazonEnabledFlag());
    }

    @Test
    public void nonNumericIntervalMarksAnErrorAndKeepsWhatCameBefore() {
        // Parsing stops at the bad interval. The ID read before it is kept, the interval stays 0
        // and the banner URL after it stays null.
        Settings settings = settings("<key>Application ID</key><string>7</string>"
                + "<key>Banner Interval Seconds</key><integer>60s</integer>"
                + "<key>Banner URL Android</key><string>http://ads.example/</string>");
        assertTrue(settings.hadParsingErrors());
        assertEquals("7", settings.getApplicationID());
        assertEquals(0, settings.getAdBannerRefreshSeconds());
        assertNull(settings.getAdBannerURL());
    }
}
