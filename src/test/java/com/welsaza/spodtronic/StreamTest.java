package com.welsaza.spodtronic;

import static com.welsaza.spodtronic.TestServers.answer;
import static com.welsaza.spodtronic.TestServers.waitFor;
import static java.nio.charset.StandardCharsets.ISO_8859_1;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import com.welsaza.aac.AAC2Mp4InputStream;
import com.welsaza.spodtronic.httpserver.IOUtils;
import com.welsaza.spodtronic.httpserver.StreamerServer;
import com.welsaza.spodtronic.shoutcaststream.IShoutcastListener;
import com.welsaza.spodtronic.shoutcaststream.ShoutcastInputStream;

import android.media.MediaPlayer;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.URL;
import java.nio.file.Files;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Map;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowSystemClock;

/** The rules that streaming rests on: the ICY reader, the proxy, the AAC wrapper and the player's retry. */
@RunWith(RobolectricTestRunner.class)
public class StreamTest {

    private final List<String> titles = Collections.synchronizedList(new ArrayList<String>());
    private volatile String proxyUrl;

    private final IShoutcastListener listener = new IShoutcastListener() {
        @Override public void handleStartStreaming() { }
        @Override public void handleStreamPrepared(String url) { proxyUrl = url; }
        @Override public void handleInitialMetaData(String name, String genre, boolean icyMetaint, Map<String, String> metaData) { titles.add("name:" + name); }
        @Override public void metadataReceived(String title, Map<String, String> metaData) { titles.add(title); }
    };

    private static String readAll(InputStream in, int bufferSize) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buffer = new byte[bufferSize];
        for (int n; (n = in.read(buffer)) >= 0; ) out.write(buffer, 0, n);
        return out.toString(ISO_8859_1);
    }

    /** Sends a request to the proxy and gives what comes back until it hangs up, 40 KiB at most. */
    private String exchange(String method, String path) throws IOException {
        try (Socket socket = new Socket("localhost", new URL(proxyUrl).getPort())) {
            socket.setSoTimeout(5000);
            socket.getOutputStream().write((method + " " + path + " HTTP/1.0\r\n\r\n").getBytes(ISO_8859_1));
            return new String(socket.getInputStream().readNBytes(40 * 1024), ISO_8859_1);
        }
    }

    /** The stream that the proxy serves under its prepared path. */
    private static InputStream published(StreamerServer server) {
        return TestServers.field(StreamerServer.class, "preparedAudioStream", server);
    }

    /** A started proxy that has prepared the station of stubs/stations; proxyUrl is its URL. */
    private StreamerServer proxyFor(String station) throws Exception {
        StreamerServer server = new StreamerServer(listener);
        server.startOnNextFreeLocalPort();
        server.prepareStreamAsync(TestServers.station(station));
        waitFor("the prepared stream", () -> proxyUrl != null);
        return server;
    }

    @Test
    public void metadataNeverReachesTheReaderAndItsTitleIsParsed() throws IOException {
        String url = answer("ICY 200 OK\r\nicy-name: Station\r\nicy-metaint: 4\r\ncontent-type: audio/mpeg\r\n\r\n"
                + "abcd\u0002StreamTitle='Song';" + "\u0000".repeat(13) + "efgh\u0000ijkl\u0000");
        try (ShoutcastInputStream stream = new ShoutcastInputStream(new URL(url), listener)) {
            assertEquals("abcdefghijkl", readAll(stream, 3));
        }
        assertEquals(List.of("name:Station", "Song"), titles);
    }

    @Test
    public void locationAndPlaylistRedirectsAreFollowed() throws IOException {
        String station = answer("ICY 200 OK\r\ncontent-type: audio/aacp\r\n\r\n");
        String playlist = answer("HTTP/1.0 200 OK\r\nContent-Type: audio/x-mpegurl\r\n\r\n#EXTM3U\r\n#EXTINF:-1,Station\r\n" + station + "\r\n");
        String moved = answer("HTTP/1.0 302 Found\r\nLocation: " + playlist + "\r\n\r\n");
        try (ShoutcastInputStream stream = new ShoutcastInputStream(new URL(moved), listener)) {
            assertEquals("audio/aacp", stream.getMimeType());
            assertEquals(station, stream.url.toString());
        }
    }

    @Test
    public void refusedStreamsAreReportedAndThrown() throws IOException {
        URL missing = new URL(answer("HTTP/1.0 404 Not Found\r\n\r\n"));
        assertEquals("HTTP/1.0 404 Not Found", assertThrows(IOException.class, () -> new ShoutcastInputStream(missing, listener)).getMessage());
        assertEquals(List.of("HTTP/1.0 404 Not Found"), titles);
        assertThrows(IllegalArgumentException.class, () -> new ShoutcastInputStream(new URL("ftp://localhost/station"), listener));
        URL toHttps = new URL(answer("HTTP/1.0 302 Found\r\nLocation: https://localhost/station\r\n\r\n"));
        assertThrows(IllegalArgumentException.class, () -> new ShoutcastInputStream(toHttps, listener));
    }

    @Test
    public void readLineAndParseRequest() throws Exception {
        InputStream in = new ByteArrayInputStream("one\r\ntwo\nthree\r\r\nlast".getBytes(ISO_8859_1));
        for (String line : new String[] {"one", "two", "three", "last", null}) assertEquals(line, IOUtils.readLine(in));

        IOUtils.HttpRequest request = IOUtils.parseRequest("HEAD /id1.2 HTTP/1.1");
        assertEquals("HEAD", request.method);
        assertEquals("/id1.2", request.requestPath);
        assertEquals(1, request.version);
        for (String refused : new String[] {" GET / HTTP/1.0", "GET /", "GET / HTTP/2"}) {
            assertThrows(Exception.class, () -> IOUtils.parseRequest(refused));
        }
    }

    @Test
    public void proxyServesOnlyThePreparedPathAndHeadGivesHeadersAloneAndStopClosesTheStation() throws Exception {
        StreamerServer server = proxyFor("one.mp3");
        try {
            String path = new URL(proxyUrl).getPath();
            assertEquals("HTTP/1.0 200 OK\r\nContent-Type: audio/mpeg\r\nContent-Length: 2000000000\r\n\r\n", exchange("HEAD", path));
            assertEquals("", exchange("GET", path + "x"));
            assertEquals("", exchange("POST", path));
            InputStream station = published(server);
            server.stop();
            assertThrows(IOException.class, station::read);
        } finally {
            server.stop();
        }
    }

    @Test
    public void aPathIsReplayedWholeWithItsTypeWhileTheNextPreparesAndSupersededStreamsClose() throws Exception {
        StreamerServer server = proxyFor("one.mp3");
        try {
            String oldUrl = proxyUrl;
            String path = new URL(oldUrl).getPath();
            String played = exchange("GET", path);
            InputStream first = published(server);

            server.prepareStreamAsync(TestServers.station("two.aac"));
            Thread.sleep(300);
            assertEquals("HTTP/1.0 200 OK\r\nContent-Type: audio/mpeg\r\nContent-Length: 2000000000\r\n\r\n", exchange("HEAD", path));
            assertEquals(played, exchange("GET", path));

            waitFor("the next stream", () -> !proxyUrl.equals(oldUrl));
            assertThrows(IOException.class, first::read);
        } finally {
            server.stop();
        }
    }

    @Test
    public void aacStationGoesOutAsMp4WithoutLength() throws Exception {
        StreamerServer server = proxyFor("two.aac");
        try (Socket socket = new Socket()) {
            socket.connect(new java.net.InetSocketAddress("localhost", new URL(proxyUrl).getPort()));
            socket.setSoTimeout(5000);
            socket.getOutputStream().write(("GET " + new URL(proxyUrl).getPath() + " HTTP/1.0\r\n\r\n").getBytes(ISO_8859_1));
            InputStream in = socket.getInputStream();
            assertEquals("HTTP/1.0 200 OK", IOUtils.readLine(in));
            assertEquals("Content-Type: audio/mp4", IOUtils.readLine(in));
            assertEquals("", IOUtils.readLine(in));
            byte[] mp4 = in.readNBytes(584 + 2048);
            assertEquals("ftyp", new String(mp4, 4, 4, ISO_8859_1));
            byte[] aac = Files.readAllBytes(new File("stubs/stations/two.aac").toPath());
            int payload = (((aac[3] & 3) << 11) | ((aac[4] & 0xff) << 3) | ((aac[5] & 0xff) >> 5)) - 7;
            assertArrayEquals(Arrays.copyOfRange(aac, 7, 7 + payload), Arrays.copyOfRange(mp4, mp4.length - payload, mp4.length));
        } finally {
            server.stop();
        }
    }

    @Test
    public void busyPortMovesOnToTheNext() throws IOException {
        try (ServerSocket busy = new ServerSocket(0, 0, InetAddress.getLocalHost())) {
            StreamerServer server = new StreamerServer(listener);
            assertEquals(busy.getLocalPort() + 1, server.startOnNextFreePort(busy.getLocalPort(), InetAddress.getLocalHost()));
            server.stop();
        }
    }

    /** An ADTS frame without CRC: sampling frequency index, channel configuration, stated length. */
    private static byte[] adts(int frequencyIndex, int channels, int statedLength, byte[] payload) {
        byte[] frame = new byte[7 + payload.length];
        frame[0] = (byte) 0xff;
        frame[1] = (byte) 0xf9;
        frame[2] = (byte) (0x40 | frequencyIndex << 2 | channels >> 2);
        frame[3] = (byte) ((channels & 3) << 6 | statedLength >> 11);
        frame[4] = (byte) (statedLength >> 3);
        frame[5] = (byte) ((statedLength & 7) << 5 | 0x1f);
        frame[6] = (byte) 0xfc;
        System.arraycopy(payload, 0, frame, 7, payload.length);
        return frame;
    }

    private static byte[] frame(String payload) {
        return adts(3, 1, 7 + payload.length(), payload.getBytes(ISO_8859_1));
    }

    private static InputStream aacStream(byte[]... parts) {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        for (byte[] part : parts) out.writeBytes(part);
        return new AAC2Mp4InputStream(new ByteArrayInputStream(out.toByteArray()));
    }

    @Test
    public void mp4HeaderTakesSampleRateAndChannelsAndFramesArePaddedWithPayloadLastUpToTheEnd() throws IOException {
        String big = "b".repeat(1020);
        InputStream mp4 = aacStream(frame("first"), frame("second"), frame(big));
        byte[] header = mp4.readNBytes(584);
        byte[] rate48000 = {0, 0, (byte) 0xbb, (byte) 0x80};
        assertArrayEquals(rate48000, Arrays.copyOfRange(header, 52, 56));
        assertArrayEquals(rate48000, Arrays.copyOfRange(header, 268, 272));
        assertArrayEquals(new byte[] {0, 1}, Arrays.copyOfRange(header, 421, 423));
        assertArrayEquals(new byte[] {(byte) 0xbb, (byte) 0x80, 0, 0}, Arrays.copyOfRange(header, 429, 433));
        assertArrayEquals(new byte[] {0x11, (byte) 0x88}, Arrays.copyOfRange(header, 476, 478));
        assertArrayEquals(new byte[] {0, 0, 8, 0}, Arrays.copyOfRange(header, 520, 524));

        for (String payload : new String[] {"first", "second", big}) {
            String sample = new String(mp4.readNBytes(2048), ISO_8859_1);
            assertEquals(2048, sample.length());
            assertTrue(sample.endsWith(payload));
            assertEquals(0xc1, sample.charAt(0));
        }
        assertEquals(-1, mp4.read());
    }

    @Test
    public void lostSyncIsFoundAgainAndTooShortFramesAreRefused() throws IOException {
        InputStream mp4 = aacStream(frame("a1"), frame("a2"), "junk".getBytes(ISO_8859_1), frame("b1"), frame("b2"),
                adts(3, 1, 5, new byte[0]), frame("c"));
        mp4.readNBytes(584);
        for (String payload : new String[] {"a1", "a2", "b1", "b2"}) {
            assertTrue(new String(mp4.readNBytes(2048), ISO_8859_1).endsWith(payload));
        }
        assertEquals("invalid aac_frame_length=5", assertThrows(IOException.class, mp4::read).getMessage());
    }

    private final ILiveStreamPlayerListener playerListener = new ILiveStreamPlayerListener() {
        @Override public void handleStationName(String stationName) { }
        @Override public void handleNewTitle(String title) { }
        @Override public void handlePlayerStateChanged(int newState) { }
    };

    private static MediaPlayer mediaPlayer(LiveStreamPlayer player) {
        return TestServers.field(LiveStreamPlayer.class, "mediaPlayer", player);
    }

    @Test
    public void theNextStreamAndQuitReleaseThePlayerBefore() throws Exception {
        ShadowMediaPlayer.setMediaInfoProvider(dataSource -> new ShadowMediaPlayer.MediaInfo(1000, -1));
        LiveStreamPlayer player = new LiveStreamPlayer(playerListener);
        player.startPlayer(TestServers.station("one.mp3"));
        waitFor("the first player", () -> mediaPlayer(player) != null);
        MediaPlayer first = mediaPlayer(player);
        player.startPlayer(TestServers.station("three.mp3"));
        waitFor("the next player", () -> mediaPlayer(player) != first);
        assertEquals(ShadowMediaPlayer.State.END, shadowOf(first).getState());

        MediaPlayer next = mediaPlayer(player);
        player.quit();
        waitFor("the release", () -> shadowOf(next).getState() == ShadowMediaPlayer.State.END);
    }

    @Test
    public void timeoutWhilePreparingRetriesAndAStaleOneIsIgnored() throws Exception {
        List<String> dataSources = Collections.synchronizedList(new ArrayList<String>());
        ShadowMediaPlayer.setMediaInfoProvider(dataSource -> {
            dataSources.add(DevicePlayer.urlOf(dataSource));
            return new ShadowMediaPlayer.MediaInfo(1000, -1);
        });
        LiveStreamPlayer player = new LiveStreamPlayer(playerListener);
        try {
            player.startPlayer(TestServers.station("one.mp3"));
            waitFor("the player", () -> dataSources.size() == 1);
            player.handleStartStreaming();
            Thread.sleep(5);
            ShadowSystemClock.advanceBy(Duration.ofSeconds(5));
            player.handleStartStreaming();
            ShadowSystemClock.advanceBy(Duration.ofSeconds(6));
            Thread.sleep(500);
            assertEquals(1, dataSources.size());
            ShadowSystemClock.advanceBy(Duration.ofSeconds(5));
            waitFor("the retry", () -> dataSources.size() == 2);
            assertEquals(dataSources.get(0), dataSources.get(1));
            assertEquals(ILiveStreamPlayerListener.PLAYER_STATE_PREPARING, player.getPlayerState());
        } finally {
            player.quit();
        }
    }
}
