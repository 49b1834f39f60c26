/*
 * Connects to a ShoutCast server over plain HTTP/1.0, asks for icy metadata and follows Location
 * and playlist redirects before the constructor returns. The status line and headers are parsed
 * and reported to the listener. As an InputStream it returns only audio bytes: when the server
 * sends icy-metaint, a metadata block is consumed after every metaint audio bytes and passed to
 * the listener. bytesToMetadata is shared state that counts down to the next block. Closing the
 * stream closes both the stream and its socket.
 */
package com.welsaza.spodtronic.shoutcaststream;

import android.util.Log;

import com.welsaza.spodtronic.httpserver.IOUtils;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.Socket;
import java.net.URL;
import java.util.HashMap;
import java.util.Map;

import javax.net.SocketFactory;

public class ShoutcastInputStream extends InputStream
{
	static final String LOG_TAG = "SIC! ShoutcastInputStream";
	
	private int totalBytesRead;
	/**
	 * Starts at -1 and is set from the headers. It holds the audio bytes left before the next
	 * metadata block.
	 */
	private int bytesToMetadata = -1;
	private Socket socket = null;
	private InputStream streamedData = null;
	private String mimeType;
	/**
	 * A value of 0 (no header) or -1 (value below 1) means reads pass through without looking for
	 * metadata.
	 */
	private int metaint;
	
	private final IShoutcastListener listener;
	
	public URL url;

	public ShoutcastInputStream(URL url, IShoutcastListener listener) throws IOException
	{
		this.url = url;
		this.listener = listener;
		// Follows redirects until a non-redirect response, closing the current connection before
		// each retry. The first URL and every redirect must be http.
		for (;;)
		{
			boolean isHttp = "http".equals(this.url.getProtocol());
			if (!isHttp)
				throw new IllegalArgumentException(this.url + " is not a http URL");
			streamedData = getServerStream();
			boolean doRedirect;
			try
			{
				doRedirect = readOpeningMetadata();
			}
			catch (IOException e)
			{
				// the constructor fails, so no caller can close the connection
				this.close();
				throw e;
			}
			if (!doRedirect)
				break;
			// The old connection closes before the loop connects to the redirect target.
			this.close();
		}
	}

	/**
	 * Liest einen In-Stream-Metadatenblock. Das erste Byte gibt an,
	 * in wie vielen 16-Byte-Bloecken die Metadaten stehen,
	 * z.B. "StreamTitle='...';".
	 */
    private void readInstreamMetadata() throws IOException
    {
		// naechster block MetaData ... byte count lesen
		bytesToMetadata = this.metaint;
    	
		// A value of -1 at end of stream also returns without reading a block.
		int metadataLength = streamedData.read();						
		// Wenn keine neuen Metadaten kommen, sendet der Server 0.
		// -> Dann hier nicht lesen
		if (metadataLength <= 0)
		{		        			
			return;
		}
		
		// Example: a length byte of 2 means a 32-byte block.
		metadataLength *= 16;
		
		byte[] metadataBytes = new byte[metadataLength];
					
		int bytes_read = 0;
		int bytes_offset = 0;

		// Daten holen
		while(bytes_offset < metadataLength)
		{
			bytes_read = streamedData.read(metadataBytes, bytes_offset, metadataLength-bytes_offset);
			if (bytes_read < 0) 
			{
				// Ende des Streams
				return;
			}				
			bytes_offset += bytes_read;
		}
					
		// nullen am ende ignorieren
		while (metadataLength > 0 && metadataBytes[metadataLength-1] == 0) 
		{
			metadataLength--;
		}
		String icystring = new String(metadataBytes, 0, metadataLength, "UTF-8");
			
		int i;
		String key;
			
		Map<String,String> metadata = new HashMap<String,String>();
			
		// Example: "StreamTitle='A - B';StreamUrl='';" gives StreamTitle "A - B" and an empty
		// StreamUrl. A key with no closing "';" stops parsing.
		while (icystring.length() > 0)
		{
			i = icystring.indexOf("='");
			if (i < 0) break;
			key = icystring.substring(0, i);
			icystring = icystring.substring(i + 2);
				
			i = icystring.indexOf("';");
			if (i < 0) break;
			metadata.put(key, icystring.substring(0, i));
			icystring = icystring.substring(i + 2);
		}
		
		if (metadata.isEmpty()) Log.v(LOG_TAG, "keine Metadaten, obwohl metadaten gesendet wurden");
		String streamTitle = metadata.get("StreamTitle");
		// The title is null when the block holds no StreamTitle key.
		listener.metadataReceived(streamTitle, metadata);
	}

	@Override
	public int read(byte[] b, int offset, int length) throws IOException
	{
		int bytesRead;
		if (metaint <= 0)
		{
			bytesRead = streamedData.read(b, offset, length);
			doCountBytesRead(bytesRead);
		}
		else if (bytesToMetadata > 0)
		{
			// Example: with 100 bytes left before metadata and a length of 2048, at most 100 bytes
			// are read, so metadata never reaches the caller as audio.
			int toRead = Math.min(bytesToMetadata, length);
			bytesRead = streamedData.read(b, offset, toRead);
			if (bytesRead > 0)
			{
				bytesToMetadata -= bytesRead;
				doCountBytesRead(bytesRead);
			}
		}
		else
		{
			readInstreamMetadata();
			// readInstreamMetadata has reset the counter to metaint, so this call takes the middle
			// branch.
			bytesRead = read(b, offset, length);
		}
		return bytesRead;
	}

	@Override
	public int read() throws IOException
	{
		int byteRead;
		if (metaint <= 0)
		{
			byteRead = streamedData.read();
			if (byteRead >= 0)
				doCountBytesRead(1);
		}
		else if (bytesToMetadata > 0)
		{
			byteRead = streamedData.read();
			if (byteRead >= 0)
			{
				bytesToMetadata--;
				doCountBytesRead(1);
			}
		}
		else
		{
			readInstreamMetadata();
			byteRead = read();
		}
		return byteRead;
	}

	@Override
	public int read(byte[] b) throws IOException
	{
		return read(b, 0, b.length);
	}

	private InputStream getServerStream() throws IOException
	{
		StringBuilder b = new StringBuilder();

		// Sender-Server-Remote-File
		b.append("GET ");
		// An empty path is sent as "/". getFile keeps any query string.
		if (url.getFile().length() == 0) b.append('/');
		else b.append(url.getFile());
		b.append(" HTTP/1.0\r\n");

		// Standard-Headers
		b.append("User-Agent: www.spodtronic.com\r\n");              
		// Asks the server to interleave metadata; the server gives the interval in icy-metaint.
		b.append("icy-metadata:1\r\n"); 
        b.append("\r\n");

        byte[] reqByte =  b.toString().getBytes("UTF-8");
		
		// Port 80 is used when the URL gives none.
		int port = url.getPort() >= 0 ? url.getPort() : 80;
		socket = SocketFactory.getDefault().createSocket(url.getHost(), port);
		OutputStream oStream = socket.getOutputStream(); 
		oStream.write(reqByte);
		return socket.getInputStream(); 
	}
	
	private String readLine() throws IOException
	{
		return IOUtils.readLine(streamedData);
	}

	private boolean readOpeningMetadata() throws IOException
	{
		String icyResponse = readLine();
		Log.v(LOG_TAG, "Shoutcast-Response First Line: "+ icyResponse);
		// Example: for "ICY 200 OK", pos1 is 4 and pos2 is 7, so the status is three characters
		// long and its category is '2'.
		int pos1 = icyResponse.indexOf(' ') + 1;
		int pos2 = icyResponse.indexOf(' ', pos1);
		if (pos2 - pos1 != 3)
		{
			// The failing status line reaches the listener as a title with a null map before the
			// exception.
			listener.metadataReceived(icyResponse, null);
			throw new IOException(icyResponse);
		}
		char statusCategory = icyResponse.charAt(pos1);
		if (statusCategory != '2' && statusCategory != '3')
		{
			listener.metadataReceived(icyResponse, null);
			throw new IOException(icyResponse);
		}
		
		Map<String, String> metadata = new HashMap<String, String>();
		// Headers are read up to the empty line. Names are lowercased so the lookups below ignore
		// case.
		for (String metadataRow = readLine(); metadataRow.length() != 0; metadataRow = readLine())
		{
			int i = metadataRow.indexOf(':');
			String mdName = metadataRow.substring(0, i);
			String mdValue = metadataRow.substring(i + 1, metadataRow.length());
			metadata.put(mdName.toLowerCase(), mdValue.trim());
			Log.v(LOG_TAG, "Shoutcast-Response Header-Metadata " + mdName + ":" + mdValue);
		}
		boolean redirect;
		if (statusCategory == '3')
		{
			String redirectURL = metadata.get("location");
			Log.v(LOG_TAG, "Redirect-URL: " + redirectURL);
			// The constructor loop reconnects to this URL.
			url = new URL(redirectURL);
			redirect = true;
		}
		else
		{
			mimeType = metadata.get("content-type");
			if (mimeType == null)
			{
				// Ohne Content-Type wird MPEG angenommen
				mimeType = "audio/mpeg";
				Log.v(LOG_TAG, "use default mimeType='audio/mpeg'");
			}
			if (mimeType.equals("audio/x-mpegurl"))
			{
				Log.v(LOG_TAG, "Redirect-Detected");
				// A playlist response is followed by taking its first body line that is not a
				// header or comment (#) as the new URL.
				String redirectURL = readLine();
				while (redirectURL.startsWith("#"))
					redirectURL = readLine();
				Log.v(LOG_TAG, "Redirect-URL: " + redirectURL);
				url = new URL(redirectURL);
				redirect = true;
			}
			else
			{
				String name = metadata.get("icy-name");
				String genre = metadata.get("icy-genre");
				String metaint = metadata.get("icy-metaint");
				listener.handleInitialMetaData(name, genre, metaint != null, metadata);
				if (metaint != null)
				{
					// Values below 1 become -1, which turns off inline metadata handling.
					this.metaint = Integer.parseInt(metaint.trim());
					if (this.metaint < 1)
					{
						this.metaint = -1;
					}
					bytesToMetadata = this.metaint;
				}
				redirect = false;
			}
		}
		return redirect;
	}

	@Override
	public void close() throws IOException
	{
		Log.d(LOG_TAG, "ShoutcastInputStream.close()");
		if (streamedData != null) streamedData.close();
		if (socket != null) socket.close();
	}

	public String getMimeType()
	{
		return mimeType;
	}

	/**
	 * Only positive counts are added, so end-of-stream results do not change the total.
	 */
	private void doCountBytesRead(int bytesRead)
	{
		if (bytesRead > 0)
		{
			totalBytesRead += bytesRead;
		}
	}
}
