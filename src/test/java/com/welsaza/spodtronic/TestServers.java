package com.welsaza.spodtronic;

import static java.nio.charset.StandardCharsets.ISO_8859_1;

import android.view.ViewGroup;
import android.widget.Gallery;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.lang.reflect.Field;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.function.BooleanSupplier;

import com.welsaza.spodtronic.httpserver.IOUtils;

import stubs.StandInServer;

/**
 * The servers that the tests own on this machine, waiting for what other threads do, and the app's
 * parts that its screen doesn't name.
 */
final class TestServers {

    private static StandInServer stations;

    /** The stations of stubs/stations and the logging server, at the port that the proxy setting names. */
    static synchronized StandInServer stations() throws IOException {
        if (stations == null) stations = new StandInServer(Integer.getInteger("http.proxyPort"), new File("stubs/stations"));
        return stations;
    }

    /** The URL of a station of stubs/stations, once the stand-in runs. */
    static String station(String name) throws IOException {
        stations();
        return "http://localhost:" + Integer.getInteger("http.proxyPort") + "/" + name;
    }

    /** The value of a private field of the app's or the host's parts. */
    @SuppressWarnings("unchecked")
    static <T> T field(Class<?> owner, String name, Object of) {
        try {
            Field field = owner.getDeclaredField(name);
            field.setAccessible(true);
            return (T) field.get(of);
        } catch (ReflectiveOperationException e) {
            throw new AssertionError(e);
        }
    }

    static LiveStreamPlayer player(MainActivity activity) {
        return field(MainActivity.class, "liveStreamPlayer", activity);
    }

    static Gallery wheel(MainActivity activity) {
        ViewGroup radio = activity.findViewById(R.id.RadioSubscreen_RelativeLayout);
        for (int i = 0; i < radio.getChildCount(); i++) if (radio.getChildAt(i) instanceof Gallery) return (Gallery) radio.getChildAt(i);
        return null;
    }

    /** A one-time server that reads one request and answers with the given bytes; returns its URL. */
    static String answer(String response) throws IOException {
        final ServerSocket server = new ServerSocket(0, 1, InetAddress.getLoopbackAddress());
        new Thread(() -> {
            try (ServerSocket s = server; Socket socket = s.accept()) {
                InputStream in = socket.getInputStream();
                while (!IOUtils.readLine(in).isEmpty()) { }
                socket.getOutputStream().write(response.getBytes(ISO_8859_1));
            } catch (IOException e) {
                // the client has gone
            }
        }).start();
        return "http://localhost:" + server.getLocalPort() + "/";
    }

    static void waitFor(String what, BooleanSupplier condition) throws InterruptedException {
        long end = System.currentTimeMillis() + 15000;
        while (!condition.getAsBoolean()) {
            if (System.currentTimeMillis() > end) throw new AssertionError("waited in vain for " + what);
            Thread.sleep(20);
            org.robolectric.Shadows.shadowOf(android.os.Looper.getMainLooper()).idle();
        }
    }
}
