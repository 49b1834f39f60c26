/*
 * Listens on the first bindable port from a given start and runs one accept loop in a pooled
 * daemon thread. That loop passes each accepted socket to the subclass's handleRequest, one
 * connection at a time. stop closes the server socket, which makes accept fail, and then clears
 * the field so the loop exits. While a connection is being handled, its thread is published in
 * singleServerThread so doCancelSingleServerThread can interrupt it. The handler ends early only
 * if it checks the flag, as the IOUtils loops do.
 */
package com.welsaza.spodtronic.httpserver;

import android.util.Log;

import java.io.Closeable;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.BindException;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.ThreadFactory;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.concurrent.locks.ReadWriteLock;
import java.util.concurrent.locks.ReentrantLock;
import java.util.concurrent.locks.ReentrantReadWriteLock;

import javax.net.ServerSocketFactory;

/**
 * Accepts connections on a background thread and handles them one at a time.
 */
public abstract class SocketServer implements ThreadFactory, Closeable {
	
	static final String LOG_TAG = "SIC! SocketServer";
	
  /**
   * The write lock is taken for start and stop, and the read lock for isStarted. A holder of the
   * write lock may also take the read lock, so start and stop can call isStarted.
   */
  private final ReadWriteLock serverStateLock = new ReentrantReadWriteLock();
  /**
   * Held by the accept loop while it blocks in accept(). doCancelSingleServerThread then fails
   * tryLock and leaves it alone.
   */
  private final ReentrantLock singleThreadServerCancelLock = new ReentrantLock();

  private ExecutorService executor;
  /**
   * Read by the accept loop without serverStateLock, hence volatile; null tells the loop to stop.
   */
  private volatile ServerSocket serverSocket; 
  private volatile Thread singleServerThread;
  private final AtomicInteger threadId = new AtomicInteger();

  public final boolean isStarted() {
    serverStateLock.readLock().lock();
    try {
      return executor != null;

    } finally {
      serverStateLock.readLock().unlock();
    }
  }

  /**
   * A BindException moves on to the next port. The failure at i = 1001, the 1002nd try, is
   * rethrown, and other IOExceptions are rethrown at once. If 8080 is busy and 8081 is free, 8081
   * is returned.
   */
  public int startOnNextFreePort(int port, final InetAddress bindTo) throws IOException {
    serverStateLock.writeLock().lock();
    try {
      if (isStarted()) {
        throw new IOException("already started");
      }

      final ServerSocketFactory factory = ServerSocketFactory.getDefault();

      for (int i = 0; true; i++) {
    		Log.v(LOG_TAG, "try listening at port port=" + port);
        try {
          serverSocket = factory.createServerSocket(port, 0, bindTo);

          break;

        } catch (final BindException e) {
          // try to find a free port starting with port parameter
          if (i > 1000) {
            throw e;
          }
          port++;
        }
      }

      // the accept loop runs in one of the executor's threads
      executor = Executors.newCachedThreadPool(this);
      executor.execute(new SingleThreadServer());

      return port;

    } finally {
      serverStateLock.writeLock().unlock();
    }
  }

  public final void stop() {
    serverStateLock.writeLock().lock();
    try {
      if (!isStarted()) {
        return;
      }

      // Closing first makes a pending accept throw. The loop ends once it then reads the field as
      // null.
      MiscUtils.closeQuietly(serverSocket);

      onStopping();

      serverSocket = null;
      executor.shutdownNow();
      executor = null;

    } finally {
      serverStateLock.writeLock().unlock();
    }
  }

  /**
   * Called while the write lock is held, after the server socket is closed and before the executor
   * shuts down.
   */
  protected void onStopping() {}

  public void close() {
  	stop();
  }

  /**
   * Names each thread after the subclass's simple name plus "-t-" and a counter from 0. Threads
   * are daemon so they do not keep the process alive.
   */
  public final Thread newThread(Runnable r) {
  	Log.v(LOG_TAG, "newThread()");
    Thread result = new Thread(r, getClass().getSimpleName() + "-t-" + threadId.getAndIncrement());
    result.setPriority(Thread.MIN_PRIORITY);
    result.setDaemon(true);
    return result;
  }

  private final class SingleThreadServer implements Runnable {
    public void run() {
        try {
            while (true) {
                final ServerSocket serverSocket;

                serverSocket = SocketServer.this.serverSocket;

                if (serverSocket == null) {
                  break;
                }
            	Socket socket = null;
                try {
                    
                	// Holding this lock across accept makes doCancelSingleServerThread's tryLock
                	// fail while no request is in progress.
                	singleThreadServerCancelLock.lock();
                	try {
                        Thread.interrupted(); // clean up possible remaining interrupted flag
                        Log.v(LOG_TAG, "wait accept");
                        socket = SocketServer.this.serverSocket.accept();
                        Log.v(LOG_TAG, "run()-accept() returns");
                        
                        // clean up possible late or unused interrupted flag
                        Thread.interrupted();
                        
                	} finally {
                		singleThreadServerCancelLock.unlock();
                	}
                	
                	// Published only after the lock is released, so a cancel that gets the lock
                	// can find the handler thread.
                	singleServerThread = Thread.currentThread();
                    handleRequest(socket);
                    
                } catch (final Exception e) {
                	// keep serving until the server socket is gone
                } finally {
                	singleServerThread = null;
                	MiscUtils.closeQuietly(socket);
                }
            }
            
        } finally {
        	Log.v(LOG_TAG, "SingleThreadServer-end");
        	singleServerThread = null;
        }
    }
  }

	public void doCancelSingleServerThread() {
		// kill the old thread first
		if (!singleThreadServerCancelLock.tryLock()) {
			Log.d(LOG_TAG, "nothing to kill");
			// just exit when we can not get the lock,
			// only if we own the lock we count it
		} else {
			try {
				
				int killCount = 0;
				Thread t;
				
				// Ends once the loop's finally clears singleServerThread. The loop then blocks on
				// the cancel lock until this method releases it, so no new accept starts
				// meanwhile.
				while ((t = singleServerThread) != null && t.isAlive()) {
					if (killCount == 0) {
						Log.d(LOG_TAG, "kill old thread");
					}

					t.interrupt(); // let's hope thread checks that
					Thread.yield();
					try {
						Thread.sleep(10);
						++killCount;
					} catch (final InterruptedException e) {
						// If interrupted while sleeping, it stops trying; the finally still
						// releases the lock.
						return;
					}
				}
				
				Log.d(LOG_TAG, "killCount=" + killCount);

			} finally {
				singleThreadServerCancelLock.unlock();
			}
		}
 
	}
	
	/**
	 * Errors from the subclass handler are logged, not rethrown, and both streams are closed
	 * either way. A failure to get a stream propagates to the accept loop, which ignores it.
	 */
	private void handleRequest(final Socket socket)
	        throws IOException, InterruptedException {
			final InputStream in = socket.getInputStream();
	    	final OutputStream out = socket.getOutputStream();
		    try {
		        handleRequest(socket, in, out);
	
		    } catch (final Exception ex) {
		    	Log.e(LOG_TAG, "HTTP error", ex);
		
		    } finally {
		    	MiscUtils.closeQuietly(out);
		    	MiscUtils.closeQuietly(in);
		    }
	}

	protected abstract void handleRequest(Socket socket, InputStream inStream, OutputStream outStream)
	              throws IOException, Exception;

}
