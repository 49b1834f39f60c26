/*
 * Runs MainActivity under Robolectric on the shipped assets and checks what a user would see and
 * what the app sends out. Each test gets a fresh activity built by launch(), with DevicePlayer
 * installed first and the StandInServer's request log emptied. Tests reach app behaviour through
 * views and Robolectric shadows. They confirm network side effects by counting logged request
 * lines with logged(). Work on other threads is awaited with waitFor, which polls a condition. The
 * WebView shadow makes any page load from a thread other than the main looper's throw, so such a
 * load fails the test.
 */
package com.welsaza.spodtronic;

import static com.welsaza.spodtronic.TestServers.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.media.AudioManager;
import android.os.Looper;
import android.os.SystemClock;
import android.telephony.TelephonyManager;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Transformation;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Gallery;
import android.widget.ImageButton;
import android.widget.SeekBar;
import android.widget.TextView;

import java.io.File;
import java.io.IOException;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.URL;
import java.nio.file.Files;
import java.time.Duration;
import java.util.Set;
import java.util.stream.Collectors;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowSystemClock;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.ShadowWebView;

import stubs.StandInServer;

/** One test for each thing the app does, launched as MainActivity on the shipped assets. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = AppTest.UiThreadWebView.class)
public class AppTest {

    /** The device's WebView, which refuses calls from any thread but the UI thread. */
    @Implements(WebView.class)
    public static class UiThreadWebView extends ShadowWebView {
        /**
         * Throws unless the call runs on the main looper's thread, then hands the URL on to
         * ShadowWebView, which records it as the last loaded URL that the tests read back.
         */
        @Implementation
        protected void loadUrl(String url) {
            if (Looper.myLooper() != Looper.getMainLooper()) throw new IllegalStateException("WebView called on " + Thread.currentThread().getName());
            super.loadUrl(url);
        }
    }

    /**
     * Source of the request log that logged() counts.
     */
    private StandInServer stations;
    private ActivityController<MainActivity> controller;
    private MainActivity activity;

    @Before
    public void launch() throws IOException {
        // The log is cleared before each launch, so that counts such as one start of channel 0
        // belong to this test alone.
        stations = TestServers.stations();
        stations.logRequests.clear();
        // Installed before setup(), because the launch itself starts channel 0's stream and the
        // player needs its media info provider by then.
        DevicePlayer.install();
        controller = Robolectric.buildActivity(MainActivity.class).setup();
        activity = controller.get();
    }

    @After
    public void quit() {
        // The quit test destroys the activity itself, so this skips a second destroy in that case.
        if (!activity.isDestroyed()) controller.pause().stop().destroy();
    }

    /**
     * Counts logged request lines containing part; for example, "streamid=0&streamstart=1" counts
     * the starts of channel 0. It holds the list's lock while streaming over it.
     */
    private int logged(String part) {
        synchronized (stations.logRequests) {
            return (int) stations.logRequests.stream().filter(r -> r.contains(part)).count();
        }
    }

    private <T extends View> T view(int id) {
        return activity.findViewById(id);
    }

    private String text(int id) {
        return ((TextView) view(id)).getText().toString();
    }

    /**
     * Child page of the tab bar: page 0 holds five view tabs with ids 0 to 4 plus the next button,
     * and page 1 holds the back button and two more.
     */
    private ViewGroup tabPage(int page) {
        return (ViewGroup) ((ViewGroup) view(R.id.TabNavigation_LinearLayout)).getChildAt(page);
    }

    /**
     * Samples pixel (1,1) of the tab's bitmap. A yellow on icon has a red channel near 0xff, above
     * 0x80, while a dark grey off icon stays below it.
     */
    private boolean tabActive(int page, int slot) {
        ImageButton tab = (ImageButton) tabPage(page).getChildAt(slot);
        // the on icons are yellow, the off ones dark grey
        return Color.red(((BitmapDrawable) tab.getDrawable()).getBitmap().getPixel(1, 1)) > 0x80;
    }

    /**
     * Drawables loaded from the same resource share a constant state, so equal states tell which
     * resource the button currently shows.
     */
    private boolean shows(int buttonId, int drawableId) {
        return ((ImageButton) view(buttonId)).getDrawable().getConstantState() == activity.getDrawable(drawableId).getConstantState();
    }

    private int playerState() throws ReflectiveOperationException {
        return TestServers.player(activity).getPlayerState();
    }

    /**
     * Robolectric loads no pages, so this calls the app's own client as if the last loaded URL had
     * finished. That is the point where the app switches title and view.
     */
    private void pageFinished(WebView webView) {
        shadowOf(webView).getWebViewClient().onPageFinished(webView, shadowOf(webView).getLastLoadedUrl());
    }

    @Test
    public void launchShowsFirstViewTabPagesAndStreamsChannelZeroAndRegistersOnce() throws Exception {
        assertEquals("Radio", text(R.id.Title_TextView));
        assertEquals(View.VISIBLE, view(R.id.RadioSubscreen_RelativeLayout).getVisibility());
        assertEquals(2, ((ViewGroup) view(R.id.TabNavigation_LinearLayout)).getChildCount());
        assertEquals(6, tabPage(0).getChildCount());
        for (int i = 0; i < 5; i++) assertEquals(i, tabPage(0).getChildAt(i).getId());
        assertEquals(MainActivity.NAV_NEXTBUTTON, tabPage(0).getChildAt(5).getId());
        assertEquals(View.GONE, tabPage(1).getVisibility());
        assertEquals(3, tabPage(1).getChildCount());
        assertEquals(MainActivity.NAV_BACKBUTTON, tabPage(1).getChildAt(0).getId());
        assertTrue(tabActive(0, 0));
        assertFalse(tabActive(0, 1));
        assertEquals(View.VISIBLE, view(R.id.StreamBusyIndicator_ProgressBar).getVisibility());
        // The start request is sent off the UI thread, so its log entry is polled for.
        waitFor("channel 0's start", () -> logged("streamid=0&streamstart=1") == 1);

        // A second launch logs another stream start, but registration must still have been
        // requested only once in all.
        ActivityController<MainActivity> second = Robolectric.buildActivity(MainActivity.class).setup();
        waitFor("the second launch's start", () -> logged("streamid=0&streamstart=1") == 2);
        second.pause().stop().destroy();
        assertEquals(1, logged("firststart.php?appid=42&version=1.0"));
    }

    @Test
    public void playStopButtonStopsAndStartsTheWheelsChannel() throws Exception {
        // The launch already streams channel 0, so the first click stops it and the second starts
        // it again.
        view(R.id.StartStop_Button).performClick();
        assertTrue(shows(R.id.StartStop_Button, R.drawable.icon_play));
        assertEquals(ILiveStreamPlayerListener.PLAYER_STATE_STOPPED, playerState());
        waitFor("the stop's log", () -> logged("streamid=0&streamstart=0") == 1);

        view(R.id.StartStop_Button).performClick();
        assertTrue(shows(R.id.StartStop_Button, R.drawable.icon_stop));
        assertEquals("Tone One", ShadowToast.getTextOfLatestToast());
        assertEquals(ILiveStreamPlayerListener.PLAYER_STATE_PREPARING, playerState());
        waitFor("the start's log", () -> logged("streamid=0&streamstart=1") == 2);
    }

    @Test
    public void tappedLogoStreamsItsChannelOncePulseEnds() throws Exception {
        // Targets the logo right of the selected one. Gallery children are indexed from the first
        // visible item, so selected 3 with first visible 2 gives position 4 and child 2.
        Gallery wheel = TestServers.wheel(activity);
        int position = wheel.getSelectedItemPosition() + 1;
        View logo = wheel.getChildAt(position - wheel.getFirstVisiblePosition());
        waitFor("channel 0's start", () -> logged("streamid=0&streamstart=1") == 1);
        wheel.performItemClick(logo, position, position);
        // The click alone must not switch channels yet; the switch waits for the logo's pulse.
        assertEquals(0, logged("streamid=1"));

        // the renderer's part: the pulse runs to its end
        for (int frame = 0; frame < 4; frame++) {
            // Nothing draws under Robolectric, so the test drives the animation itself; four steps
            // 200 ms apart carry it past its end.
            logo.getAnimation().getTransformation(SystemClock.uptimeMillis(), new Transformation());
            ShadowSystemClock.advanceBy(Duration.ofMillis(200));
        }
        assertEquals("AAC Two", ShadowToast.getTextOfLatestToast());
        waitFor("channel 1's start", () -> logged("streamid=1&streamstart=1") == 1);
        // Switching also logs the stop of the channel that was playing.
        waitFor("channel 0's stop", () -> logged("streamid=0&streamstart=0") == 1);
    }

    @Test
    public void mp3StationReachesPlayerWithoutMetadataAndBusyIndicatorGoes() throws Exception {
        // The busy indicator hides once the player reports playing, so its disappearance marks
        // that state.
        waitFor("playing", () -> view(R.id.StreamBusyIndicator_ProgressBar).getVisibility() == View.GONE);
        assertEquals(ILiveStreamPlayerListener.PLAYER_STATE_PLAYING, playerState());
        String url = DevicePlayer.lastUrl;
        waitFor("the player's file", () -> DevicePlayer.received.containsKey(url));
        File file = DevicePlayer.received.get(url);
        // Waiting past 40000 bytes makes the comparison span places where in-band metadata blocks
        // would sit in the station's stream.
        waitFor("more than metadata blocks' distance", () -> file.length() > 40000);
        byte[] got = Files.readAllBytes(file.toPath());
        byte[] station = Files.readAllBytes(new File("stubs/stations/one.mp3").toPath());
        // The received bytes are compared with the station file repeated end to end (index modulo
        // its length), so any metadata byte left in the audio shows up as a mismatch.
        for (int i = 0; i < got.length; i++) if (got[i] != station[i % station.length]) throw new AssertionError("byte " + i);
    }

    @Test
    public void tickerShowsNowPlayingOrTheStationsNameScrollingLeft() throws Exception {
        TextView ticker = (TextView) ((ViewGroup) view(R.id.Ticker_RelativeLayout)).getChildAt(0);
        // Either a "Now Playing" title or, before one arrives, the station name is accepted.
        waitFor("a title", () -> ticker.getText().toString().matches("Now Playing: \\w+ Tone|Stand-in station one"));
        // A blank title makes the ticker fall back to the station name; idle() runs the work the
        // call posted to the main looper.
        activity.handleNewTitle("  ");
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("Stand-in station one", ticker.getText().toString());

        // a new text starts beyond the right edge and runs to the left
        ticker.computeScroll();
        // The ticker's scroller starts at minus the view's width, which puts the text just past
        // the right edge.
        assertEquals(-ticker.getWidth(), ticker.getScrollX());
        ShadowSystemClock.advanceBy(Duration.ofSeconds(1));
        // One second later the scroll offset has grown, which moves the text leftward.
        ticker.computeScroll();
        assertTrue(ticker.getScrollX() > -ticker.getWidth());
    }

    @Test
    public void tabsSwitchTitleIconAndViewAfterThePageFinished() throws Exception {
        WebView first = view(R.id.RadioWebSubscreen_WebView);
        // The news tab only starts loading: the title stays "Radio" and the WebView stays hidden
        // behind the busy indicator until the page finishes.
        tabPage(0).getChildAt(1).performClick();
        assertEquals("http://www.spodtronic.example/news.html", shadowOf(first).getLastLoadedUrl());
        assertEquals(View.VISIBLE, view(R.id.WebBusyIndicator_ProgressBar).getVisibility());
        assertEquals(View.GONE, first.getVisibility());
        assertEquals("Radio", text(R.id.Title_TextView));

        pageFinished(first);
        assertEquals("News", text(R.id.Title_TextView));
        assertEquals(View.VISIBLE, first.getVisibility());
        assertEquals(View.GONE, view(R.id.RadioSubscreen_RelativeLayout).getVisibility());
        assertEquals(View.GONE, view(R.id.WebBusyIndicator_ProgressBar).getVisibility());
        assertTrue(tabActive(0, 1));
        assertFalse(tabActive(0, 0));

        WebViewClient client = shadowOf(first).getWebViewClient();
        // The animation is cleared first, so the null check below tests only what the link's load
        // did.
        first.clearAnimation();
        // A link inside the page returns true, meaning the app loads it itself in the same
        // WebView. Finishing that page then starts no new animation.
        assertTrue(client.shouldOverrideUrlLoading(first, "http://www.spodtronic.example/story.html"));
        pageFinished(first);
        assertNull(first.getAnimation());

        tabPage(0).getChildAt(2).performClick();
        // The second view tab has its own WebView; showing it hides the first.
        WebView second = view(R.id.RadioWebSubscreen2_WebView);
        assertEquals("http://www.spodtronic.example/charts.html", shadowOf(second).getLastLoadedUrl());
        pageFinished(second);
        assertEquals(View.VISIBLE, second.getVisibility());
        assertEquals(View.GONE, first.getVisibility());

        tabPage(0).getChildAt(0).performClick();
        assertEquals("Radio", text(R.id.Title_TextView));
        assertEquals(View.VISIBLE, view(R.id.RadioSubscreen_RelativeLayout).getVisibility());
        assertEquals(View.GONE, second.getVisibility());
        assertTrue(tabActive(0, 0));
    }

    @Test
    public void moreAndBackSwitchTabPages() {
        // Child 5 is the next button.
        tabPage(0).getChildAt(5).performClick();
        assertEquals(View.GONE, tabPage(0).getVisibility());
        assertEquals(View.VISIBLE, tabPage(1).getVisibility());
        tabPage(1).getChildAt(0).performClick();
        assertEquals(View.VISIBLE, tabPage(0).getVisibility());
        assertEquals(View.GONE, tabPage(1).getVisibility());
    }

    @Test
    public void infoButtonShowsTheInfoPageWithNoTabActive() {
        // The info page opens in the first WebView, and afterwards none of the five tabs shows as
        // active.
        view(R.id.SpodtronicLink_Button).performClick();
        WebView page = view(R.id.RadioWebSubscreen_WebView);
        assertEquals("http://www.spodtronic.example/info.html", shadowOf(page).getLastLoadedUrl());
        pageFinished(page);
        assertEquals("Info", text(R.id.Title_TextView));
        assertEquals(View.VISIBLE, page.getVisibility());
        for (int i = 0; i < 5; i++) assertFalse(tabActive(0, i));
    }

    @Test
    public void volumeFollowsTheSeekBarFromTheStart() {
        AudioManager audio = activity.getSystemService(AudioManager.class);
        int max = audio.getStreamMaxVolume(AudioManager.STREAM_MUSIC);
        // The volume starts at half the maximum, using integer division; a maximum of 15 would
        // give 7.
        assertEquals(50 * max / 100, audio.getStreamVolume(AudioManager.STREAM_MUSIC));
        ((SeekBar) view(R.id.Volume_SeekBar)).setProgress(100);
        assertEquals(max, audio.getStreamVolume(AudioManager.STREAM_MUSIC));
    }

    @Test
    public void adBannerLoadsAndKeepsOnlyTheFirstLinkAfterARefresh() throws Exception {
        WebView banner = view(R.id.AdBanner_WebView);
        waitFor("the banner", () -> "http://ads.spodtronic.example/banner.html".equals(shadowOf(banner).getLastLoadedUrl()));
        WebViewClient client = shadowOf(banner).getWebViewClient();
        // The banner's first link loads inside the banner and starts no activity.
        assertTrue(client.shouldOverrideUrlLoading(banner, "http://ads.spodtronic.example/first.html"));
        assertEquals("http://ads.spodtronic.example/first.html", shadowOf(banner).getLastLoadedUrl());
        assertNull(shadowOf(activity).getNextStartedActivity());
        // A later link opens in the browser through ACTION_VIEW while the banner keeps showing the
        // first link.
        assertTrue(client.shouldOverrideUrlLoading(banner, "http://ads.spodtronic.example/next.html"));
        Intent intent = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, intent.getAction());
        assertEquals("http://ads.spodtronic.example/next.html", intent.getDataString());
        assertEquals("http://ads.spodtronic.example/first.html", shadowOf(banner).getLastLoadedUrl());
    }

    @Test
    public void ringingStopsTheStream() throws Exception {
        shadowOf(activity.getSystemService(TelephonyManager.class)).setCallState(TelephonyManager.CALL_STATE_RINGING);
        // Idling the main looper lets the phone state change reach the app.
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(shows(R.id.StartStop_Button, R.drawable.icon_play));
        assertEquals(ILiveStreamPlayerListener.PLAYER_STATE_STOPPED, playerState());
        waitFor("the stop's log", () -> logged("streamid=0&streamstart=0") == 1);
    }

    @Test
    public void quitLogsTheStopAndFreesTheProxyPortAndTimers() throws Exception {
        // Waiting for the URL and the start log means the proxy port is known and streaming has
        // begun.
        waitFor("the player's URL", () -> DevicePlayer.lastUrl != null && logged("streamstart=1") == 1);
        int port = new URL(DevicePlayer.lastUrl).getPort();
        // Timer threads present before destroy are collected here; every one of them must end
        // after quitting.
        Set<Thread> timers = Thread.getAllStackTraces().keySet().stream().filter(t -> t.getName().startsWith("Timer-")).collect(Collectors.toSet());
        controller.pause().stop().destroy();
        waitFor("the timers' end", () -> timers.stream().noneMatch(Thread::isAlive));
        waitFor("the stop's log", () -> logged("streamid=0&streamstart=0") == 1);
        // The port counts as free once a new ServerSocket can bind it on the local host address
        // again.
        waitFor("the free port", () -> {
            try (ServerSocket socket = new ServerSocket(port, 0, InetAddress.getLocalHost())) {
                return true;
            } catch (IOException e) {
                return false;
            }
        });
    }
}
