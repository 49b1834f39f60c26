package com.welsaza.spodtronic;

import static org.robolectric.Shadows.shadowOf;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Gallery;
import android.widget.TextView;

import java.io.FileOutputStream;
import java.time.Duration;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowToast;

/**
 * Starts the app on this machine, not a test (plain mvn test skips it): the stand-in stations and
 * logging server (stubs/StandInServer.java), then MainActivity under Robolectric on the shipped
 * assets, with the device's media player (DevicePlayer). The main looper and the clock move in
 * step with real time for -Dlaunch.seconds (30 by default); -Dlaunch.channel=N plays channel N
 * instead of channel 0, as a user would with the wheel and the play/stop button. What the screen
 * shows is printed as it changes, and at the end target/launch.png shows the window.
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
public class Launcher {

    private static final String[] PLAYER_STATES = {"stopped", "preparing", "playing"};

    private final String[] shown = new String[4];

    @Test
    public void launch() throws Exception {
        TestServers.stations();
        DevicePlayer.install();
        ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class).setup();
        MainActivity activity = controller.get();
        TextView title = activity.findViewById(R.id.Title_TextView);
        TextView ticker = (TextView) ((ViewGroup) activity.findViewById(R.id.Ticker_RelativeLayout)).getChildAt(0);
        View busyIndicator = activity.findViewById(R.id.StreamBusyIndicator_ProgressBar);
        int channel = Integer.getInteger("launch.channel", 0);
        if (channel != 0) {
            // as a user would: turn the wheel to the channel, then stop and play
            Gallery wheel = TestServers.wheel(activity);
            wheel.setSelection(wheel.getSelectedItemPosition() + channel);
            activity.findViewById(R.id.StartStop_Button).performClick();
            activity.findViewById(R.id.StartStop_Button).performClick();
        }

        int toastsShown = 0;
        long end = System.currentTimeMillis() + Long.getLong("launch.seconds", 30) * 1000;
        while (System.currentTimeMillis() < end) {
            Thread.sleep(100);
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
            LiveStreamPlayer player = TestServers.player(activity);
            show(0, "title", title.getText());
            show(1, "ticker", ticker.getText());
            show(2, "player", player == null ? "none" : PLAYER_STATES[player.getPlayerState()]);
            show(3, "busy indicator", busyIndicator.getVisibility() == View.VISIBLE ? "shown" : "gone");
            if (ShadowToast.shownToastCount() > toastsShown) {
                toastsShown = ShadowToast.shownToastCount();
                System.out.println("toast: " + ShadowToast.getTextOfLatestToast());
            }
        }

        View window = activity.getWindow().getDecorView();
        Bitmap bitmap = Bitmap.createBitmap(window.getWidth(), window.getHeight(), Bitmap.Config.ARGB_8888);
        window.draw(new Canvas(bitmap));
        try (FileOutputStream out = new FileOutputStream("target/launch.png")) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("window: target/launch.png");
        controller.pause().stop().destroy();
        Thread.sleep(1000);
    }

    private void show(int index, String what, CharSequence text) {
        if (!text.toString().equals(shown[index])) {
            shown[index] = text.toString();
            System.out.println(what + ": " + text);
        }
    }
}
