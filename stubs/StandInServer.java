/*
 * Stand-in for the outside servers that the app talks to, which can't be had on this machine.
 * It plays two parts on one port of this machine:
 * - The stations' Shoutcast servers: each audio file of a folder is a station at
 *   http://localhost:PORT/NAME, NAME being the file's name (.mp3 is sent as audio/mpeg, .aac in
 *   ADTS as audio/aacp). The file goes out round and round, paced at 128 kbit/s, the bitrate that
 *   the files are made with. A listener that asks for icy-metadata gets a metadata block every
 *   icy-metaint bytes; its StreamTitle comes from NAME-without-extension.txt beside the audio, one
 *   title a line, moving on every ten seconds. Without such a file the block is empty.
 * - The logging server (logs.example): the app's HTTP requests reach it through the JVM's proxy
 *   setting (-Dhttp.proxyHost=localhost -Dhttp.proxyPort=PORT). It prints each request's path and
 *   query and answers 200.
 *
 * Run: java stubs/StandInServer.java [PORT [FOLDER]]   (defaults: 18000 and stubs/stations)
 */
package stubs;

import static java.nio.charset.StandardCharsets.UTF_8;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.URI;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class StandInServer implements Runnable {

    static final int METAINT = 8192;
    static final int BYTES_PER_SECOND = 128000 / 8;
    static final long SECONDS_PER_TITLE = 10;

    /** Path and query of each log request, in the order they came. */
    public final List<String> logRequests = Collections.synchronizedList(new ArrayList<String>());

    private final ServerSocket serverSocket;
    private final File folder;
    private final long startMillis = System.currentTimeMillis();

    public static void main(String[] args) throws IOException {
        new StandInServer(args.length > 0 ? Integer.parseInt(args[0]) : 18000,
                new File(args.length > 1 ? args[1] : "stubs/stations"));
    }

    public StandInServer(int port, File folder) throws IOException {
        this.folder = folder;
        serverSocket = new ServerSocket(port, 50, InetAddress.getLoopbackAddress());
        new Thread(this, "StandInServer").start();
        System.out.println("stand-in: stations of " + folder + " and the logging server at localhost:" + port);
    }

    @Override
    public void run() {
        while (true) {
            try {
                final Socket socket = serverSocket.accept();
                new Thread(() -> serve(socket), "StandInServer-client").start();
            } catch (IOException e) {
                return;
            }
        }
    }

    private void serve(Socket socket) {
        try (socket) {
            InputStream in = socket.getInputStream();
            String[] request = readLine(in).split(" ");
            boolean wantsMetadata = false;
            for (String header = readLine(in); !header.isEmpty(); header = readLine(in)) {
                if (header.replace(" ", "").equalsIgnoreCase("icy-metadata:1")) wantsMetadata = true;
            }
            OutputStream out = socket.getOutputStream();
            if (request[1].startsWith("http://")) {
                // a request for another host, sent here as to a proxy: the logging server's part
                URI uri = URI.create(request[1]);
                String pathAndQuery = uri.getRawPath() + "?" + uri.getRawQuery();
                System.out.println("log request: " + pathAndQuery);
                logRequests.add(pathAndQuery);
                out.write("HTTP/1.0 200 OK\r\nContent-Length: 0\r\n\r\n".getBytes(UTF_8));
                return;
            }
            File audio = new File(folder, request[1].substring(1));
            if (!audio.isFile()) {
                out.write("HTTP/1.0 404 Not Found\r\n\r\n".getBytes(UTF_8));
                return;
            }
            sendStation(audio, wantsMetadata, out);
        } catch (IOException | InterruptedException e) {
            // the listener has gone
        }
    }

    private void sendStation(File audio, boolean withMetadata, OutputStream out) throws IOException, InterruptedException {
        String name = audio.getName();
        String baseName = name.substring(0, name.lastIndexOf('.'));
        byte[] data = Files.readAllBytes(audio.toPath());
        File titleFile = new File(folder, baseName + ".txt");
        List<String> titles = titleFile.isFile() ? Files.readAllLines(titleFile.toPath(), UTF_8) : List.of();

        out.write(("ICY 200 OK\r\n"
                + "icy-name: Stand-in station " + baseName + "\r\n"
                + "icy-genre: Test tone\r\n"
                + "content-type: " + (name.endsWith(".aac") ? "audio/aacp" : "audio/mpeg") + "\r\n"
                + (withMetadata ? "icy-metaint: " + METAINT + "\r\n" : "")
                + "\r\n").getBytes(UTF_8));

        long startNanos = System.nanoTime();
        long sent = 0;
        int position = 0;
        while (true) {
            int count = Math.min(1024, data.length - position);
            if (withMetadata) count = (int) Math.min(count, METAINT - sent % METAINT);
            out.write(data, position, count);
            position = (position + count) % data.length;
            sent += count;
            if (withMetadata && sent % METAINT == 0) out.write(metadataBlock(titles));
            long aheadMillis = (startNanos + sent * 1_000_000_000L / BYTES_PER_SECOND - System.nanoTime()) / 1_000_000;
            if (aheadMillis > 0) Thread.sleep(aheadMillis);
        }
    }

    /** A length byte counting 16-byte blocks, then StreamTitle='...'; padded with zeros. */
    private byte[] metadataBlock(List<String> titles) {
        if (titles.isEmpty()) return new byte[1];
        long titleIndex = (System.currentTimeMillis() - startMillis) / 1000 / SECONDS_PER_TITLE % titles.size();
        byte[] text = ("StreamTitle='" + titles.get((int) titleIndex) + "';").getBytes(UTF_8);
        int blocks = (text.length + 15) / 16;
        byte[] block = new byte[1 + blocks * 16];
        block[0] = (byte) blocks;
        System.arraycopy(text, 0, block, 1, text.length);
        return block;
    }

    /** One line without its CR LF; "" at the end of the stream. */
    private static String readLine(InputStream in) throws IOException {
        StringBuilder line = new StringBuilder();
        for (int c = in.read(); c >= 0 && c != '\n'; c = in.read()) {
            if (c != '\r') line.append((char) c);
        }
        return line.toString();
    }
}
