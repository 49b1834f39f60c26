package com.welsaza.spodtronic;

import android.media.MediaPlayer;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.util.Log;

import com.welsaza.spodtronic.httpserver.StreamerServer;
import com.welsaza.spodtronic.shoutcaststream.IShoutcastListener;

import java.io.IOException;
import java.util.Map;

final class LiveStreamPlayer implements IShoutcastListener
	,MediaPlayer.OnErrorListener,MediaPlayer.OnBufferingUpdateListener,MediaPlayer.OnPreparedListener,MediaPlayer.OnCompletionListener,MediaPlayer.OnInfoListener {

    static final boolean doLog=false;
	    
	private final ILiveStreamPlayerListener uiCallBack;

	static final String LOG_TAG="SIC! LiveStreamPlayer";
	static final long PLAYER_RETRY_TIMEOUT=10*1000l;
						
	private final Thread radioThread;
	
	private Handler messageHandler;
	private volatile String streamUrl;
	private MediaPlayer mediaPlayer;
    private volatile int playerState;
	private StreamerServer proxyServer;
	private String lastUsedProxyUrl;
    private long timeLastTimeoutQueued;
	
	/**
	 * Returns only after the player thread has created messageHandler, so the public methods can
	 * post to it straight away.
	 */
	LiveStreamPlayer( ILiveStreamPlayerListener uiCallBack) {
		this.uiCallBack=uiCallBack;
		
		radioThread=new Thread("LiveStreamPlayer") {
			@Override
			public void run() {
				doThreadFunction();
			}
		};
		
		// The lock is held from start() until wait() releases it, so the thread's notify cannot
		// come before the wait.
		synchronized(radioThread) {
			radioThread.start();
			try {	
				radioThread.wait();
			} catch (InterruptedException e) {
				// no action needed
			}
		}			
	}
				
	private void doThreadFunction() {		
		try {
			// The Handler binds to the Looper of the thread that creates it, so that Looper has to
			// exist first.
			Looper.prepare();//must be called before handler
			messageHandler=new Handler() {
				@Override
				public void handleMessage(Message msg) {
				}				
			};
			// Wakes the constructor once messageHandler is set.
			synchronized(radioThread) {
				radioThread.notify();
			}
			Looper.loop();
		}
		finally {
			// Also wakes the constructor if the thread fails or its Looper quits, so it never
			// waits forever.
			synchronized(radioThread) {
				radioThread.notify();
			}			
		}				
	}
			
	//called by the shoutcast-client in the worker thread, NOT the player thread
	//just forwards the call to the UI to display the station name, etc
    @Override
	public void handleInitialMetaData(String shoutcastStreamName, String shoutcastStreamGenre, boolean hasPeriodicalMetadata, Map<String,String> additionalProperties) {
    	Log.d(LOG_TAG,"Initiale Metadaten: Name: "+shoutcastStreamName+" Genre: "+shoutcastStreamGenre+" Has-Periodical-Metadata:"+hasPeriodicalMetadata);
    	uiCallBack.handleStationName(shoutcastStreamName);
	}

    //called by the shoutcast-client in the worker thread, NOT the player thread
    //just forwards the call to the UI to display the title, etc
    @Override
	public void metadataReceived(String title, Map<String,String> additionalProperties) {
    	Log.d(LOG_TAG,"Periodische Metadaten Update - Title: "+title);        		    	
    	uiCallBack.handleNewTitle(title);
	}
    
    //called by the shoutcast-client in the worker thread, NOT the player thread
    @Override
	public void handleStreamPrepared(final String proxyUrl) {
        Log.i(LOG_TAG,"handleStreamPrepared proxyUrl="+proxyUrl);
		if(doCheckCancel()) return;
		
		messageHandler.post(new Runnable() {
			@Override
			public void run() {
				doHandleStreamPrepared(proxyUrl);
			}
		});			
	}
    
    //called by the shoutcast-client in the worker thread, NOT the player thread
    @Override
	public void handleStartStreaming() {
        Log.i(LOG_TAG, "handleStartStreaming()");

        if(doCheckCancel()) return;

        // Only the most recently queued timeout may act. onPrepared resets this to 0, which makes
        // any pending timeout stale.
        timeLastTimeoutQueued=System.currentTimeMillis();
        final long timeStamp=timeLastTimeoutQueued;
        messageHandler.postDelayed(new Runnable() {
            @Override
            public void run() {
                doHandleTimeout(timeStamp);
            }
        },PLAYER_RETRY_TIMEOUT);
    }

	//called by the activity in the gui thread !
	public void startPlayer(final String streamUrl) {
		// Written before posting, so doStartPlayer reads the new URL. stopPlayer and quit set it
		// to null, which cancels queued work.
		this.streamUrl=streamUrl;
		messageHandler.post(new Runnable() {
			@Override
			public void run() {
				doStartPlayer();
			}
		});
        // Set right away in the calling thread; the actual start happens later on the player
        // thread.
        doSetPlayerState(ILiveStreamPlayerListener.PLAYER_STATE_PREPARING);
	}

	//called by the activity in the gui thread !
	public void stopPlayer() {
		streamUrl=null;		
		messageHandler.post(new Runnable() {
			@Override
			public void run() {
				doStopPlayer();
			}
		});
        doSetPlayerState(ILiveStreamPlayerListener.PLAYER_STATE_STOPPED);
	}
	
	public void quit() {
		streamUrl=null;
		messageHandler.post(new Runnable() {
			@Override
			public void run() {
				doQuit();
			}
		});
	}
	
	public int getPlayerState() {
        return playerState;
	}
	
	/**
	 * Listeners are told only about real changes. This is called from both the GUI thread and the
	 * player thread.
	 */
	public synchronized void doSetPlayerState(int newState) {
		if(playerState==newState) return;
		uiCallBack.handlePlayerStateChanged(newState);
		playerState=newState;
	}

    /**
     * Reuses the running server. Returns false if it could not be started.
     */
    private boolean doPrepareProxyServer() {
		if(proxyServer!=null) return true;
		
		try {
			StreamerServer httpProxyServer = new StreamerServer(this);
			httpProxyServer.startOnNextFreeLocalPort();
			proxyServer=httpProxyServer;
		} catch (IOException e1) {
			Log.w(LOG_TAG,"Lokalen HTTP-Server starten hat nicht geklappt"+e1);
		}
		return(proxyServer!=null);
    }
	
	//function gets called in player thread (worker thread)
    private void doStartPlayer() {
    	// Reads the volatile field once, so a later stopPlayer cannot change the value between the
    	// check and its use.
    	String url=streamUrl;
 		
 		if(url==null) return;
 		if(!doPrepareProxyServer()) return;

 		proxyServer.prepareStreamAsync(url);
	}
    
    //function gets called in player thread (worker thread)
    private void doHandleStreamPrepared(String proxyUrl) {
    	if(doCheckCancel()) return;
    	
        MediaPlayer newMediaPlayer=null;
		try {
			newMediaPlayer=new MediaPlayer();
			
			newMediaPlayer.setOnBufferingUpdateListener(this);
			newMediaPlayer.setOnErrorListener(this);
			newMediaPlayer.setOnPreparedListener(this);
			newMediaPlayer.setOnInfoListener(this);
			newMediaPlayer.setOnCompletionListener(this);
			    
			Log.w(LOG_TAG,"play real stream");					   
			newMediaPlayer.setDataSource(proxyUrl);
			// From here on mediaPlayer owns the instance, and a player left from an earlier stream
			// is released. Clearing the local stops the finally block from releasing it.
			if(mediaPlayer!=null) mediaPlayer.release();
			mediaPlayer=newMediaPlayer;
			newMediaPlayer=null;
					
		} catch(Exception e) {
			Log.w(LOG_TAG,"setDataSource failed"+e);
			return;
		} finally {
			// releases the new player if it was not taken over
			if(newMediaPlayer!=null) newMediaPlayer.release();
		}
		
		if(newMediaPlayer!=null) return;

		Log.i(LOG_TAG,"mMediaPlayer.prepareAsync()");

		// onPrepared is called later on this thread, which is the Looper that created the player.
		mediaPlayer.prepareAsync();
		lastUsedProxyUrl=proxyUrl;
    }

    //function gets called in player thread (worker thread)
    private void doHandleTimeout(long timeStamp) {
        // Queued stamps come from currentTimeMillis and are never 0, so a stamp differing from the
        // latest one is stale.
        boolean ignore=timeStamp!=timeLastTimeoutQueued && timeStamp!=0l;

        Log.i(LOG_TAG,"doHandleTimeout ignore="+ignore);

        if(ignore) return;

        if(doCheckCancel()) return;

        // Only a player still stuck preparing is torn down and rebuilt from the last proxy URL.
        if(playerState!=ILiveStreamPlayerListener.PLAYER_STATE_PREPARING) return;

        Log.i(LOG_TAG,"doHandleTimeout try reconnect");
        doStopPlayer();
        doHandleStreamPrepared(lastUsedProxyUrl);
    }

    //function gets called in player thread (worker thread)
    private void doStopPlayer() {
    	if(proxyServer!=null) proxyServer.cancelPrepareStreamAsync();
		
		if(mediaPlayer!=null) {	
			mediaPlayer.release();
			mediaPlayer=null;
		}
		
		if(proxyServer!=null) proxyServer.doCancelSingleServerThread();
	}
	
    //function gets called in player thread (worker thread)
	private void doQuit() {
		// Cancels the prepare and releases the player.
		doStopPlayer();
		if(proxyServer!=null) {
			proxyServer.stop();
			proxyServer=null;	
		}
		Looper.myLooper().quit();
	}
    
	//callback-functions. should be called in player thread (worker thread)
    
    @Override
	public void onCompletion(MediaPlayer mp) {
    	doCheckThread();
		Log.i(LOG_TAG,"MediaPlayer-onCompletion()");
	}

	@Override
	public void onBufferingUpdate(MediaPlayer mp, int percent) {
		doCheckThread();
	}

	@Override
	public void onPrepared(MediaPlayer mp) {
		
		doCheckThread();
		Log.i(LOG_TAG,"MediaPlayer-onPrepared() Player is now prepared and ready to play");

        // Cleared before the cancel check, so a pending timeout is ignored even when playback was
        // cancelled.
        timeLastTimeoutQueued=0l;

		if(doCheckCancel()) return;

		mediaPlayer.start();
        doSetPlayerState(ILiveStreamPlayerListener.PLAYER_STATE_PLAYING);

		if(proxyServer!=null) proxyServer.stopBuffering();
	}
	
    @Override
	public boolean onInfo(MediaPlayer mp,int what,int extra){
		doCheckThread();
		Log.i(LOG_TAG,"MediaPlayer-onInfo() called what="+what+", extra="+extra);
		return false;
	}		

	@Override
	public boolean onError(MediaPlayer mp, int what, int extra) {
		doCheckThread();
		Log.e(LOG_TAG,"MediaPlayer-onError() called what:"+what+" extra:"+extra);
		
		// With false, MediaPlayer goes on to call onCompletion.
		return false;
	}

	
	private void doCheckThread() {
        // Throws an Error, not an exception, so a callback on the wrong thread is not silently
        // caught.
        if(Thread.currentThread()!=radioThread) throw new Error("call back called in wrong thread");
	}
	
	private boolean doCheckCancel() {
		// A null URL means stopPlayer or quit has been called.
		boolean isCanceled=(streamUrl==null);
		if(isCanceled) Log.e(LOG_TAG,"isCanceled");
		return isCanceled;
	}
}
