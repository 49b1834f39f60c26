/*
 * Runs a local HTTP proxy that serves one prepared ShoutCast stream as a plain HTTP stream.
 * prepareStreamAsync starts a thread that opens a ShoutcastInputStream and wraps AAC streams in
 * AAC2Mp4InputStream. The thread fills an initial buffer until a size limit is reached or five
 * seconds pass, then publishes the path, stream, MIME type and buffer in shared fields and hands
 * the localhost URL to the listener. handleRequest serves GET or HEAD only for that published
 * path: it sends a header, the buffered bytes, then live bytes. cancelPrepareStreamAsync
 * interrupts a running prepare, and onStopping closes the published stream.
 */
package com.welsaza.spodtronic.httpserver;

import android.util.Log;

import com.welsaza.aac.AAC2Mp4InputStream;
import com.welsaza.aac.Logger;
import com.welsaza.spodtronic.shoutcaststream.IShoutcastListener;
import com.welsaza.spodtronic.shoutcaststream.ShoutcastInputStream;

import java.io.ByteArrayOutputStream;
import java.io.EOFException;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.Socket;
import java.net.URL;

/**
 * Lokaler HTTP Server der ShoutCast-Streams als normale HTTP Streams
 * weitervermittelt. 
 */
public final class StreamerServer extends SocketServer
{
	static final String LOG_TAG = "SIC! StreamerServer";
	/**
	 * Copied into IOUtils and Logger only by the constructor, so it must be set before
	 * construction to reach them.
	 */
	static boolean doLog;
	private static final String MIME_AUDIO_MP4 = "audio/mp4"; 
	
	private final IShoutcastListener mShoutcastListener;
	/**
	 * The port is only written into the published URL; startOnNextFreeLocalPort replaces it with
	 * the port actually bound.
	 */
	private int proxyPort = 0; 
	/**
	 * The four prepared fields are written by the prepare thread and read by request handling on
	 * other threads.
	 */
	private String preparedProxyUrlPath;
	private String preparedMimeType;
	private InputStream preparedAudioStream;
	private ByteArrayOutputStream preparedInitialBuffer;	
	/**
	 * Volatile because stopBuffering sets it from another thread while the request loop samples
	 * it.
	 */
	private volatile boolean stopBufferingFlag;
	private Thread prepareThread;
	/**
	 * Checked after the initial buffer is filled, so a prepare canceled during buffering publishes
	 * nothing.
	 */
	private boolean prepareThreadCanceled;
	
	public StreamerServer(IShoutcastListener shoutcastListener)
	{
		proxyPort = 5420; 
		
		IOUtils.doLog = doLog;
		Logger.doLog = doLog;
		mShoutcastListener = shoutcastListener;
	}

	public final void stopBuffering()
	{
		stopBufferingFlag = true;
		Log.d(LOG_TAG, "stopBuffering totalBytesWritten=" + debug_totalBytesWritten); 
	}
	
	@Override
	protected void handleRequest(Socket clientSocket, InputStream clientSocketInStream, OutputStream clientSocketOutStream) throws IOException, Exception 
	{
		if (doLog) Log.v(LOG_TAG, "handleRequest()");
		try
		{
			// Only the request line is read and parsed here.
			String request = IOUtils.readLine(clientSocketInStream);
			// A null line becomes empty so parseRequest always gets a string.
			request = MiscUtils.emptyIfNull(request); 
			Log.v(LOG_TAG, "request = ('" +  request + "'");
			
			if (Thread.currentThread().isInterrupted()) return;
	    	
			IOUtils.HttpRequest req = IOUtils.parseRequest(request);  
			if (!req.method.equals("HEAD") && !req.method.equals("GET")) 
			{
				throw new IOException("Unsupported method: " + req.method); 					
			}
			
			String path = req.requestPath; 
			// Only the path of the latest successful prepare is served. Older URLs, or any request
			// before the first prepare, fail with an IOException that leaves this method, because
			// the catch below takes only RuntimeExceptions.
			if (!path.equals(preparedProxyUrlPath))
			{
				throw new IOException("stream not prefetched: " + path); 
			}
			else
			{
				doHandleRequestUsePreparedStream(req.method, clientSocketOutStream); 
			}
		}
		catch (RuntimeException e)
		{
			// Request abbrechen
			e.printStackTrace();
		}
		finally
		{
			Log.v(LOG_TAG, "handleRequest()-end");
		}
	}
		
	private volatile int debug_totalBytesWritten;
	private void doHandleRequestUsePreparedStream(String reqMethod, OutputStream clientSocketOutStream) throws IOException
	{
		// Taken once, so a later prepare's type, stream and buffer never mix into this request.
		String mimeType = preparedMimeType;
		// The identity comparison is true only when prepare stored the MIME_AUDIO_MP4 constant
		// itself, which happens only for AAC streams that were wrapped.
		boolean useAac2Mp4Wrapper = mimeType == MIME_AUDIO_MP4; 
		
		// A live stream has no known length, so a large fixed value is sent instead. It still fits
		// in an int, whose maximum is 2,147,483,647.
		int myContentLen = 2000 * 1000 * 1000;
		
		ByteArrayOutputStream initialBuffer = preparedInitialBuffer;
		InputStream audioStream = preparedAudioStream;
		
		//----------------------------
		// HTTP Header senden
		//----------------------------
		
		StringBuilder proxyHttpHeader = new StringBuilder(500);

		Log.i(LOG_TAG, "useAac2Mp4Wrapper = " + useAac2Mp4Wrapper);
		
		proxyHttpHeader.append("HTTP/1.0 200 OK\r\n");
        proxyHttpHeader.append("Content-Type: " + mimeType + "\r\n");  

        // Wrapped MP4 output carries no Content-Length, so an HTTP/1.0 client reads until the
        // connection closes.
        if (!useAac2Mp4Wrapper) 
        {
       		proxyHttpHeader.append("Content-Length: " + myContentLen + "\r\n");
        }
	       
        proxyHttpHeader.append("\r\n");
        String httpHeaderString = proxyHttpHeader.toString();
        byte[] httpHeaderBytes = httpHeaderString.getBytes();
        
        Log.i(LOG_TAG, httpHeaderString);
        clientSocketOutStream.write(httpHeaderBytes);          

	    //------------------------------------
	    // Stream weiterleiten
	    //------------------------------------
		
		if (!reqMethod.equals("HEAD")) 
		{
			boolean doBuffering = stopBufferingFlag; 

			debug_totalBytesWritten = 0;
										
			// Zuerst die gesammelten Bytes wegschreiben 
			int byteCount = initialBuffer.size(); 
			Log.d(LOG_TAG, "start write prefetchedBytes = " + byteCount);  
			
			// The whole buffer goes out first, so the client gets the bytes that prepare fetched
			// before the live data.
			initialBuffer.writeTo(clientSocketOutStream);
			
			debug_totalBytesWritten += byteCount;
			Log.d(LOG_TAG, "done write prefetchedBytes = " + byteCount);  	
			
			byte[] bytearray = new byte[2048];
					
			// The listener is told only after the prefetched bytes are written and before the
			// first live read.
			mShoutcastListener.handleStartStreaming();
			
			while (true)
			{						
				IOUtils.throwIfInterrupted();
					
				// Vom Shoutcast-Stream lesen und an den Client weiterleiten
				int size = audioStream.read(bytearray); 
				// End of the source stream ends the response normally. An interrupt ends it
				// through the exception above.
				if (size < 0) break;
				
				debug_totalBytesWritten += size;
				
				// Appending happens while doBuffering, which mirrors stopBufferingFlag, is false, so
				// every chunk from the first on is added to the initial buffer until
				// stopBuffering() is called. A later request for the same path then starts with
				// those bytes.
				if (!doBuffering)
				{
					initialBuffer.write(bytearray, 0, size);
				}
				
				clientSocketOutStream.write(bytearray, 0, size);
				
				// The flag is sampled only after each chunk. If stopBuffering runs during the read
				// of chunk n, chunk n is still appended and appending stops from chunk n+1.
				if (doBuffering != stopBufferingFlag)
				{ 
					doBuffering = stopBufferingFlag;
					if (doBuffering)
					{
						Log.v(LOG_TAG, "stopBufferingFlag = " + doBuffering + " bytes buffered= " + initialBuffer.size());
					}
				}
			}
		}
	}
	
	/**
	 * Stoppt den Prepare-Thread falls dieser laeuft.  
	 */		
	public synchronized void cancelPrepareStreamAsync()
	{
		// Set before the interrupt loop, so a prepare thread that has just finished buffering
		// discards its result.
		prepareThreadCanceled = true;
		
		// Alten Thread abschiessen. 
		if (prepareThread != null)
		{
			int killCount = 0;
			// Interrupts are repeated every 10 ms until the thread dies, because a single
			// interrupt may not end a blocking read.
			while (prepareThread.isAlive())
			{
				killCount++;
				if (killCount == 1)
				{
					Log.d(LOG_TAG, "kill old thread");					
				}

				prepareThread.interrupt();
				Thread.yield();
				
				// After about 100 ms the stack is logged from the outermost frame down to the
				// frame currently running.
				if  (killCount == 10) 
				{
					if (prepareThread.isAlive())
					{
						// Thread haengt immer noch -> StackTrace loggen
						StackTraceElement[] stackTrace = prepareThread.getStackTrace(); 
						for (int i = stackTrace.length; i > 0; i--)
						{
							Log.v(LOG_TAG, stackTrace[i-1].toString());
						}
					}							
				}

				// Gib mal Zeit zum sterben
				try { Thread.sleep(10); } catch (InterruptedException e) { return; }
			}
			prepareThread = null;
			
			if (killCount > 0) Log.d(LOG_TAG, "killCount=" + killCount);
		}
	}
	
	/**
	 * Synchronized with cancelPrepareStreamAsync, so the old thread is gone before a new one
	 * starts.
	 */
	public synchronized void prepareStreamAsync(final String url)
	{
		cancelPrepareStreamAsync(); 
	
		// Cleared after the cancel, so the new thread's result will be published.
		prepareThreadCanceled = false;
		
		prepareThread = new Thread("prepareStreamAsync")
		{
			@Override
			public void run() { doPrepareStreamAsync(url); }
		};
		prepareThread.start();
	}
	
	private void doPrepareStreamAsync(String urlString)
	{
		ShoutcastInputStream shoutcastStream = null;
        try
        {
    		Log.d(LOG_TAG, "doPrepareStreamAsync url=" + urlString); 

    		if (doLog) Log.v(LOG_TAG, "handleRequest()");
    		
    		URL url = new URL(urlString);
    		
    		// The constructor connects, follows redirects and reads the response headers, so it
    		// can throw before any buffering.
    		shoutcastStream = new ShoutcastInputStream(url, mShoutcastListener);
    		    		
    		// Published with the path only, so requests for the old path keep the old type.
    		String mimeType = shoutcastStream.getMimeType(); 
    		
    		boolean useAac2Mp4Wrapper = false;
    		InputStream audioStream = shoutcastStream;  
    		int initialBufferSize = 32 * 1024;

    		//-----------------------------
    		// Shoutcast-Stream decodieren
    		//-----------------------------
    		
    		Log.v(LOG_TAG, "mimeType = " + mimeType);
    	
    		// AAC streams get an eight times larger buffer, 256 KB instead of 32 KB, and are
    		// wrapped as MP4.
    		if (mimeType.equals("audio/aac") || mimeType.equals("audio/aacp")) 
    		{   		
            	initialBufferSize = 256 * 1024;
    			
    			useAac2Mp4Wrapper = true;
	    		mimeType = MIME_AUDIO_MP4; 
	    		
	    		Log.v(LOG_TAG, "wrap to mimeType = " + mimeType);
    		}

    		Log.i(LOG_TAG, "mimeType = " + mimeType);
    		
    		if (useAac2Mp4Wrapper) 
    		{
    			audioStream = new AAC2Mp4InputStream(audioStream); 
    		}
	        
	        //------------------------------------
	        // Initialen Puffer fuellen (bis Puffer voll oder Zeit abgelaufen)
	        //------------------------------------
	        
    		int totalBytesReadCount = 0;
    		
    		// A new buffer for each prepare, so the published one stays whole while this one fills.
    		ByteArrayOutputStream initialBuffer = new ByteArrayOutputStream(128 * 1024);
    		
    		int bytesToRead = initialBufferSize;
    		byte[] readBytes = new byte[1024];
    		
    		int oldPercent = 0;
    		final long MAXTIME = 5000;
    		// The deadline is checked only after each read returns, so a stalled read is not cut
    		// off by it.
    		final long ABORT_TIME = System.currentTimeMillis() + MAXTIME; 
    		final int MAX_BYTES = bytesToRead;
    		
    		while (bytesToRead > 0)
    		{
    			IOUtils.throwIfInterrupted();
    			
    			int byteCount = IOUtils.readFully(audioStream, readBytes);
    			// End of stream during buffering publishes nothing; the exception is logged below
    			// and the connection is closed in finally.
    			if (byteCount < 0) throw new EOFException("Fill initial buffer"); 
    			
    			initialBuffer.write(readBytes, 0, byteCount); 
    			
    			totalBytesReadCount += byteCount; 
    			bytesToRead -= byteCount; 
    			
    			final long TIMELEFT = ABORT_TIME - System.currentTimeMillis();
    			if (TIMELEFT <= 0) 
    			{
    				break;
    			}
    			
    			// Percent anzeigen
    			final int PROGRESS_PERCENT = ((MAX_BYTES - bytesToRead) * 100) / MAX_BYTES; 
    			final int TIME_PERCENT = (int)((((MAXTIME - TIMELEFT) * 100L)) / MAXTIME);   			
    			
    			final int percent = (Math.max(PROGRESS_PERCENT, TIME_PERCENT) / 10) * 10; 
				if (percent != oldPercent)
				{
					oldPercent = percent;
					Log.v(LOG_TAG, "initial buffer progress=" + percent + "% bytesRead=" + totalBytesReadCount);
				}
    		}

    		Log.i(LOG_TAG, "initial buffer bytesRead=" + totalBytesReadCount);
			
    		// Returning here lets the finally block close the unpublished connection.
    		if (prepareThreadCanceled)
    		{
    			return; 
    		}
			
    		//------------------------------------
    		// Kettenschluss
    		//------------------------------------
    		
    		preparedProxyUrlPath = "/id" +  Thread.currentThread().getId() + "." + Long.toString(System.currentTimeMillis());
    		String proxyUrl = "http://localhost:" + proxyPort + preparedProxyUrlPath;           
        	
    		// The superseded stream and its connection are closed.
    		MiscUtils.closeQuietly(preparedAudioStream);
    		preparedAudioStream = audioStream;  
    		preparedMimeType = mimeType;
    		preparedInitialBuffer = initialBuffer;
    		shoutcastStream = null; // Damit er im finally nicht geschlossen wird!
    		// Re-enables appending, so the first request for the new stream grows the initial
    		// buffer again.
    		stopBufferingFlag = false;

    		// The URL is handed out only after all prepared fields are set.
    		mShoutcastListener.handleStreamPrepared(proxyUrl); 
    	}        	
        catch (Exception e) 
        {
        	// Failures, including an interrupt from cancelPrepareStreamAsync, are only printed;
        	// the listener is not called.
        	e.printStackTrace();
		}
        finally 
        {
			MiscUtils.closeQuietly(shoutcastStream);    
		}
        
	}
	
	@Override
	protected void onStopping()
	{
		// The last published stream's connection ends with the server.
		MiscUtils.closeQuietly(preparedAudioStream);
	}

	public void startOnNextFreeLocalPort() throws IOException
	{
		// Searches from the current port and keeps the port actually bound, so later proxy URLs
		// use it.
		proxyPort = startOnNextFreePort(proxyPort, InetAddress.getLocalHost());
	}
}
