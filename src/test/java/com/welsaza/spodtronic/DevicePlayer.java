package com.welsaza.spodtronic;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

/**
 * Stand-in for the device's media player, whose part Robolectric's MediaPlayer leaves out: it
 * gives a MediaInfo for any data source, reads the URL that the app hands to the player, as a
 * player would, and writes what arrives to target/received-N.mp3 (or .mp4 for audio/mp4),
 * printing the file's size when the stream ends.
 */
final class DevicePlayer {

    /** The files written so far, by the URL of their data source, each added once it is opened. */
    static final Map<String, File> received = new ConcurrentHashMap<>();

    /** The URL of the latest data source. */
    static volatile String lastUrl;

    /** Before the activity starts: Robolectric resets the media info between tests. */
    static void install() {
        lastUrl = null;
        ShadowMediaPlayer.setMediaInfoProvider(dataSource -> {
            read(urlOf(dataSource));
            return new ShadowMediaPlayer.MediaInfo(24 * 3600 * 1000, 0);
        });
    }

    static String urlOf(DataSource dataSource) {
        return TestServers.field(DataSource.class, "dataSource", dataSource);
    }

    static void read(final String url) {
        lastUrl = url;
        new Thread("DevicePlayer") {
            @Override
            public void run() {
                File file = null;
                try {
                    HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
                    String type = connection.getContentType();
                    file = new File("target/received-" + received.size() + ("audio/mp4".equals(type) ? ".mp4" : ".mp3"));
                    received.put(url, file);
                    System.out.println("player: reading " + url + " (" + type + ") into " + file);
                    try (InputStream in = connection.getInputStream(); OutputStream out = new FileOutputStream(file)) {
                        in.transferTo(out);
                    }
                } catch (IOException e) {
                    // the proxy has ended the stream
                }
                if (file != null) System.out.println("player: " + file + " holds " + file.length() + " bytes");
            }
        }.start();
    }
}
