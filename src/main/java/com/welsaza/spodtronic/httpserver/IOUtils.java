/*
 * Reads and writes lines byte by byte for a small HTTP server, parses a request line into method,
 * path and minor version, and runs SAX over XML with external entities replaced by empty input.
 * The blocking loops call throwIfInterrupted, so a handler thread that is interrupted leaves with
 * an InterruptedIOException.
 */
package com.welsaza.spodtronic.httpserver;

import android.util.Log;

import java.io.EOFException;
import java.io.IOException;
import java.io.InputStream;
import java.io.InterruptedIOException;
import java.io.OutputStream;
import java.io.StringReader;

import javax.xml.parsers.ParserConfigurationException;
import javax.xml.parsers.SAXParserFactory;

import org.xml.sax.ContentHandler;
import org.xml.sax.EntityResolver;
import org.xml.sax.InputSource;
import org.xml.sax.SAXException;
import org.xml.sax.XMLReader;

public final class IOUtils {
	static final String LOG_TAG = "SIC! IOUtils";
	public static boolean doLog = false;

	/**
	 * version holds only the digit after "HTTP/1.", so it is 1 for HTTP/1.1.
	 */
	public static final class HttpRequest {
		public String method;
		public String requestPath;
		public byte version;
	}

	/**
	 * The stream is closed when parsing ends, even on failure. A parser configuration error is
	 * rethrown unchecked.
	 */
	public static void parseXML(InputStream in, ContentHandler handler) throws IOException, SAXException {

		@SuppressWarnings("deprecation")
		SAXParserFactory parser = SAXParserFactory.newInstance();
		parser.setValidating(false);
		parser.setNamespaceAware(true);
		final XMLReader reader;
		try {
			reader = parser.newSAXParser().getXMLReader();
		} catch (ParserConfigurationException e) {
			throw new RuntimeException(e);
		}
		reader.setContentHandler(handler);
		// never fetch external entities
		reader.setEntityResolver(new EntityResolver() {
			@Override
			public InputSource resolveEntity(String publicId, String systemId) {
				return new InputSource(new StringReader(""));
			}
		});
		try {

			final InputSource source = new InputSource(in);
			reader.parse(source);

		} finally {
			MiscUtils.closeQuietly(in);
		}

	}

	/**
	 * Each byte becomes one char. A '\r' is dropped wherever it appears and '\n' ends the line, so
	 * "ab\r\n" yields "ab". Null means the stream ended before any byte was read.
	 */
	public static String readLine(final InputStream in) throws IOException {
		final StringBuilder result = new StringBuilder();
		int charsRead = 0;
		while (true) {
			throwIfInterrupted();
			final int c = in.read();
			if (c < 0) {
				if (charsRead == 0) {
					return null;
				} else {
					return result.toString();
				}
			}
			charsRead++;
			switch (c) {
			case '\r':
				continue;
			case '\n':
				return result.toString();
			default:
				result.append((char) c);
			}
		}
	}

	/**
	 * Each char must be in 0..127 and is written as one byte, then CRLF follows. Any other char
	 * throws IllegalArgumentException.
	 */
	public static void writeLine(final String string, final OutputStream out) throws IOException {
		Log.e("WRITELINE", "Line: '" + string + "'");
		
		for (int i = 0; i < string.length(); i++) {
			throwIfInterrupted();
			final char c = string.charAt(i);
			if ((c >= 0) && (c <= 127)) {
				out.write(c);
			} else {
				throw new IllegalArgumentException("Non ascii characters found in " + string);
			}
		}
		out.write('\r');
		out.write('\n');
	}

	public static void writeEmptyLine(final OutputStream out) throws IOException {
		writeLine("", out);
	}

	/**
	 * Reads all b.length bytes to b
	 * 
	 * @return b.length
	 * @throws EOFException if the stream ends before b is full
	 * @throws IOException
	 */
	public static int readFully(final InputStream inStream, final byte[] b) throws IOException {
		int left = b.length;
		int offset = 0;
		// read may return fewer bytes than asked, so offset advances until b is full.
		while (left > 0) {
			final int numRead = inStream.read(b, offset, left);
			if (numRead < 0) {
				throw new EOFException();
			}
			throwIfInterrupted();
			left -= numRead;
			offset += numRead;
		}
		return b.length;
	}

	public static String removeTrailingSlash(final String name) {
		if (name.endsWith("/") || name.endsWith("\\")) {
			return name.substring(0, name.length() - 1);
		}
		return name;
	}

	/**
	 * Skips lines up to and including the first empty one. isEmpty also treats readLine's null
	 * end-of-stream result as empty, so the loop stops there too.
	 */
	public static void readRequest(final InputStream in)
			throws IOException {
		String line;
		do {
			line = readLine(in);
		} while (!MiscUtils.isEmpty(line));
	}

	/**
	 * "GET /a HTTP/1.1" splits on whitespace into method GET, path /a and version '1' - '0' = 1.
	 * Anything without exactly three parts, or whose protocol does not start with "HTTP/1.", is
	 * rejected.
	 */
	public static HttpRequest parseRequest(final String request) throws Exception {
		final String[] parts = request.split("\\s+");
		if (parts.length != 3) {
			throw new Exception("Invalid request: " + request);
		}
		final HttpRequest result = new HttpRequest();
		result.method = parts[0];
		result.requestPath = parts[1];
		if (parts[2].startsWith("HTTP/1.")) {
			result.version = (byte) (parts[2].charAt(7) - '0');
		} else {
			throw new Exception("Invalid HTTP: " + parts[2]);
		}
		return result;
	}

	/**
	 * Thread.interrupted clears the flag while testing it, so one interrupt raises one exception.
	 */
	static public void throwIfInterrupted() throws InterruptedIOException {
		if (Thread.interrupted()) {
			Log.v(LOG_TAG, "interrupted");
			throw new InterruptedIOException();
		}
	}

}
