/*
 * Builds and runs a radio-streaming screen configured by a Settings object parsed from the app's
 * assets. The screen has a tab bar split into subscreens of up to six buttons, a main area that
 * shows either the local channel-wheel player or one of two alternating web views, an ad banner
 * reloaded on a timer, and a volume bar. onCreate wires everything in order and starts channel 0
 * at once. Clicks and wheel taps go through startStreaming and stopStreaming, which share
 * mCurrentStreamID, the player and a single 20-second timeout task. Tab pages load into the hidden
 * web view and slide in only from onPageFinished, and the player's callbacks are moved onto the UI
 * thread before they touch views.
 */
package com.welsaza.spodtronic;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.AssetManager;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.media.AudioManager;
import android.net.Uri;
import android.os.Bundle;
import android.telephony.PhoneStateListener;
import android.telephony.TelephonyManager;
import android.util.Log;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.Gallery;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import com.welsaza.customui.ScrollTextView;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Timer;
import java.util.TimerTask;

/**
 * The activity is its own listener for clicks, volume changes, wheel taps and player events.
 * onClick tells sources apart by view id: tab buttons carry their view index (0 and up), while the
 * more and back buttons carry the negative constants declared further down.
 */
public class MainActivity extends Activity implements View.OnClickListener, SeekBar.OnSeekBarChangeListener, AdapterView.OnItemClickListener, ILiveStreamPlayerListener {

    final static String LOG_TAG = "SIC! MainActivity";
    final static boolean doLog = false;
    
    private Settings mSettings;
    private LiveStreamPlayer liveStreamPlayer;
    
    private WebRequests mWebRequests;
    
    private WebView mAdWebview;
    private ImageButton mStartStopButton;
    private SeekBar mVolumeSeekBar;
    private Gallery mChannelWheel;
    private RelativeLayout mRadioSubscreen;
    private WebView mRadioWebviewSubscreen;
    private WebView mRadioWebviewSubscreen2;
    private ProgressBar mBusyIndicatorProgressBar;
    private ProgressBar mWebBusyIndicatorProgressBar;
    private TextView mTitleTextView;
    
    private ArrayList<LinearLayout> mNavigationSubscreens; 
    private ArrayList<ImageButton> mNavigationItems;
    /**
     * Index into mNavigationSubscreens of the visible button row; it starts at 0 and
     * applyNavigationViewTransition moves it by one per back or more click.
     */
    int mCurrentNavigationViewArrayIndex;
    private ImageButton mSpodtronicInfoButton;
    
    private ScrollTextView mMetaTitleUpdateTextView;
    
    private Timer mStreamTimeOutTimer;
    private Timer mAdBannerTimer;
    private PhoneStateListener mPhoneStateListener;
    private TimerTask mStreamTimeOutTimerTask;
    
    

    /**
     * Mirrors the start/stop icon: onClick toggles it, while onCreate and a finished wheel pulse
     * set it true, and a ringing call clears it.
     */
    private boolean mFlagStreamStarted;
    /**
     * Channel index as a string, non-null only between startStreaming and stopStreaming; clearing
     * it in stopStreaming means each started stream sends one stop log.
     */
    private String mCurrentStreamID;
    /**
     * Highlighted tab, either a view index or BOTTOMNAVIGATION_BUTTONID_INFO; it is compared with
     * mNextActiveTabButtonID to pick the slide direction.
     */
    int mCurrentActiveTabButtonID;
    int mNextActiveTabButtonID;      // if we only want to switch to the next main-view, without any navigation turns we start changing the STATE of the tab-button, and stor it here ...
    /**
     * Set by onClick and shown only when applyViewTransition runs, which for web content is after
     * the page finishes loading.
     */
    private String mNextTitle;
    /**
     * Station name reported by the player, shown in the ticker when a stream title is blank.
     */
    private String mRadioNamefromWeb;
    private boolean mFlagFirstWebviewIsActive;      // true while the first of the two webviews is the shown one, so the other one gets preloaded
    /**
     * Set only by preloadUrlOnTheInactiveWebview, so onPageFinished slides a view in for loads
     * started here and not for links followed inside a page.
     */
    private boolean mFlagWeTriggeredWebviewLoading;
    
    View mCurrentMainView;      // this can be the radio-layout or one of the two webviews for the various other tab-screens ...
    
    Animation mSlideMiddleToRightAnimation;
    Animation mSlideLeftToMiddleAnimation;
    Animation mSlideRightToMiddleAnimation;
    Animation mSlideMiddleToLeftAnimation;
    
    Animation mPulseAnimation;
    


    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Everything below depends on these parsed settings, so a parse failure skips the whole
        // setup.
        mSettings = new Settings(getAssets());
        
        if (mSettings.hadParsingErrors()) {
            
            // This ends the activity with every field left null; onDestroy still runs
            // stopStreaming, whose null checks on the progress bar and mCurrentStreamID keep it
            // from touching views or mWebRequests.
            fatalErrorOccured();
            
        } else {
            
            // 1. Set our UI ...
            setContentView(R.layout.main_layout);
            try {
                RelativeLayout rootRelativeLayout = findViewById(R.id.RootView_RelativeLayout);
                // Skin background comes from the asset skin_bg.jpg; if it can't be read, the
                // activity is finished.
                rootRelativeLayout.setBackgroundDrawable(new BitmapDrawable(getAssets().open("skin_bg.jpg")));
            } catch (Exception e) {
                e.printStackTrace();
                fatalErrorOccured();
            }
            mNavigationSubscreens = new ArrayList<LinearLayout>();
            mNavigationItems = new ArrayList<ImageButton>();
            LinearLayout navigationScreens = findViewById(R.id.TabNavigation_LinearLayout);
            // Must agree with the slot == 5 test below, which reserves the last slot of a row for
            // the more button.
            int itemsPerSubView = 6;
            int viewCount = mSettings.getViewCount();
            int viewIndex = 0;
            // Each pass builds one row of buttons and ends once every view has a tab button.
            while (viewIndex < viewCount) {
                
                // 1.1 Create next Subscreen ...
                LinearLayout nextNaviSubscreen = new LinearLayout(this);
                nextNaviSubscreen.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.FILL_PARENT, LinearLayout.LayoutParams.FILL_PARENT));
                int slot = 0;
                // Each subscreen holds at most six buttons. On every subscreen after the first,
                // slot 0 is a back button. Slot 5 is a more button only if views remain after this
                // one. Only real tabs advance viewIndex. With 8 views, the first subscreen holds
                // views 0-4 plus more, and the second holds back plus views 5-7. With exactly 6
                // views, slot 5 takes view 5, so no extra subscreen is made.
                while (slot < itemsPerSubView && viewIndex < viewCount) {
                
                    ImageButton nextImageButton = new ImageButton(this);
                    nextImageButton.setLayoutParams(new LinearLayout.LayoutParams(ViewGroup.LayoutParams.FILL_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT, 1.0f));
                    nextImageButton.setOnClickListener(this);
                    nextImageButton.setBackgroundResource(R.drawable.tab_states);
                    // we need a unique way of identifiying this tabs in the same way that they are also in the arraylist 'mNavigationItems'
                    try {
                        if (slot == 0 && mNavigationSubscreens.size() > 0) {      // first item in this not the first subscreen ...
                            nextImageButton.setId(NAV_BACKBUTTON);
                            nextImageButton.setImageResource(R.drawable.icon_moreback_off);
                        } else if (slot == 5 && viewIndex < viewCount-1) {
                            nextImageButton.setId(NAV_NEXTBUTTON);
                            nextImageButton.setImageResource(R.drawable.icon_more_off);
                        } else {
                            // The button id equals the view index, and buttons are added to
                            // mNavigationItems in index order, so onClick and
                            // setActiveTabButtonAndGetSlideDirection can use the id directly as an
                            // index into both mNavigationItems and the settings lists.
                            nextImageButton.setId(viewIndex);
                            nextImageButton.setImageDrawable(new BitmapDrawable(getAssets().open(mSettings.getViewTabIconsPassive().get(viewIndex))));
                            mNavigationItems.add(nextImageButton);              // Maybe we can improve this, by using a hash-map ...
                            viewIndex++;
                        }
                    } catch(IOException e) {
                        e.printStackTrace();
                        fatalErrorOccured();
                        viewIndex++;       // the view still counts, so the loops end
                    }
                    
                    nextNaviSubscreen.addView(nextImageButton);
                    slot++;
                }
                // Only the first row starts visible, which matches
                // mCurrentNavigationViewArrayIndex starting at 0.
                nextNaviSubscreen.setVisibility(mNavigationSubscreens.size() == 0 ? View.VISIBLE : View.GONE);
                mNavigationSubscreens.add(nextNaviSubscreen);
                navigationScreens.addView(nextNaviSubscreen);
            }
            
            // 1.5 Init web requests (first registration and stream logging)
            mWebRequests = new WebRequests(mSettings.getApplicationID(), mSettings.getApplicationVersion(), ((TelephonyManager)getSystemService(TELEPHONY_SERVICE)).getDeviceId());
            SharedPreferences prefs = getPreferences(MODE_PRIVATE);
            // The first-registration request is sent once per install: the private preference flag
            // is written straight after the call returns, so later launches skip it.
            if (prefs.getBoolean("FIRST_REGGED", false) == false) {
                mWebRequests.firstRegRequest();
                prefs.edit().putBoolean("FIRST_REGGED", true).commit();
            }
            
            // 2. AdBanner URL
            mAdWebview = findViewById(R.id.AdBanner_WebView);
            mAdWebview.getSettings().setJavaScriptEnabled(true);
            mAdWebview.setFocusable(false);
            // The first run is immediate (delay 0) and then repeats every
            // getAdBannerRefreshSeconds() * 1000 ms, e.g. 30 gives 30000 ms; the value must be
            // positive because Timer rejects a period of zero or less.
            mAdBannerTimer = new Timer();
            mAdBannerTimer.schedule(new TimerTask() {              // Load AdBanner URL ...
                
                @Override
                public void run() {
                    // WebView methods belong to the UI thread, so each refresh is posted there.
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            Log.d(LOG_TAG, "mAdWebview.setWebViewClient()");
                            // Each refresh installs a fresh client, so firstUrlLoadingLeft resets:
                            // the first navigation, such as a redirect, loads inside the banner,
                            // and every later one opens an external viewer through ACTION_VIEW.
                            mAdWebview.setWebViewClient(new WebViewClient() {
                                boolean firstUrlLoadingLeft;
                                public boolean shouldOverrideUrlLoading(WebView webview, String url) {
                                    if (!firstUrlLoadingLeft) {
                                        webview.loadUrl(url);
                                        firstUrlLoadingLeft = true;
                                    } else {
                                        startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(url)));
                                    }
                                    return true;
                                }
                            });
                            // With no banner URL, the banner keeps whatever it last showed.
                            if (mSettings.getAdBannerURL() != null) mAdWebview.loadUrl(mSettings.getAdBannerURL());
                        }
                    });
                }
            
            }, 0, mSettings.getAdBannerRefreshSeconds() * 1000);
            
            // 3. STREAMING ...
            mStreamTimeOutTimer = new Timer();
            mVolumeSeekBar = findViewById(R.id.Volume_SeekBar);
            mVolumeSeekBar.setOnSeekBarChangeListener(this);
            // The bar's progress from the layout is applied at once, so the system music volume
            // matches the bar from the start.
            int initialVolume = mVolumeSeekBar.getProgress();
            doSetVolume(initialVolume);
            mStartStopButton = findViewById(R.id.StartStop_Button);
            mStartStopButton.setOnClickListener(this);
            mSpodtronicInfoButton = findViewById(R.id.SpodtronicLink_Button);
            mSpodtronicInfoButton.setOnClickListener(this);
            
            // 4. Various prefetched layouts ...
            RelativeLayout.LayoutParams rlParams = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.FILL_PARENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
            rlParams.addRule(RelativeLayout.CENTER_IN_PARENT, RelativeLayout.TRUE);
            // Ticker for stream titles, centred in the ticker layout and filled by handleNewTitle.
            mMetaTitleUpdateTextView = new ScrollTextView(this);
            mMetaTitleUpdateTextView.setLayoutParams(rlParams);
            mMetaTitleUpdateTextView.setFocusable(false);
            mMetaTitleUpdateTextView.setTextColor(Color.WHITE);
            mMetaTitleUpdateTextView.startScroll();
            RelativeLayout tickerRelativeLayout = findViewById(R.id.Ticker_RelativeLayout);
            tickerRelativeLayout.addView(mMetaTitleUpdateTextView);
            mTitleTextView = findViewById(R.id.Title_TextView);
            
            mRadioSubscreen = findViewById(R.id.RadioSubscreen_RelativeLayout);
            mSlideMiddleToRightAnimation = AnimationUtils.loadAnimation(this, R.anim.slide_from_middle_to_right);
            mSlideLeftToMiddleAnimation = AnimationUtils.loadAnimation(this, R.anim.slide_from_left_to_middle);
            mSlideRightToMiddleAnimation = AnimationUtils.loadAnimation(this, R.anim.slide_from_right_to_middle);
            mSlideMiddleToLeftAnimation = AnimationUtils.loadAnimation(this, R.anim.slide_from_middle_to_left);
            mPulseAnimation = AnimationUtils.loadAnimation(this, R.anim.pulse);
            
            mRadioWebviewSubscreen = findViewById(R.id.RadioWebSubscreen_WebView);
            mRadioWebviewSubscreen.getSettings().setJavaScriptEnabled(true);
            mRadioWebviewSubscreen.setWebViewClient(mWebViewClient);
            
            mRadioWebviewSubscreen2 = findViewById(R.id.RadioWebSubscreen2_WebView);
            mRadioWebviewSubscreen2.getSettings().setJavaScriptEnabled(true);
            mRadioWebviewSubscreen2.setWebViewClient(mWebViewClient);
            
            // Channel wheel with a damped fling speed ...
            mChannelWheel = new Gallery(this) {
                @Override
                public boolean onFling(MotionEvent e1,  MotionEvent e2,  float velocityX,  float velocityY) {
                    return super.onFling(e1, e2, velocityX / 3, velocityY / 3);
                }
            };
            RelativeLayout.LayoutParams layoutParams = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.FILL_PARENT, RelativeLayout.LayoutParams.FILL_PARENT);
            layoutParams.addRule(RelativeLayout.ALIGN_PARENT_TOP, RelativeLayout.TRUE);
            layoutParams.addRule(RelativeLayout.ABOVE, R.id.Buffer_LinearLayout);
            mChannelWheel.setLayoutParams(layoutParams);

            // With one channel the adapter exposes a single item, so the wheel does not repeat
            // that logo.
            ChannelWheelImageAdapter ia = new ChannelWheelImageAdapter(mSettings.getChannelCount() == 1); 
            mChannelWheel.setAdapter(ia);
            mChannelWheel.setSpacing(5);
            mChannelWheel.setUnselectedAlpha(1.0f);
            // Starting in the middle of the long virtual list lets the wheel turn both ways. With
            // 4 channels the count is 40000 and the selection is 20000, and 20000 % 4 = 0, so the
            // centred item is channel 0, the same channel started below.
            mChannelWheel.setSelection(ia.getCount() / 2);
            mChannelWheel.setOnItemClickListener(this);
            mRadioSubscreen.addView(mChannelWheel);
            
            mBusyIndicatorProgressBar = findViewById(R.id.StreamBusyIndicator_ProgressBar);
            // Both indicators are brought to the front so they draw above the wheel that was just
            // added to the radio subscreen.
            mBusyIndicatorProgressBar.bringToFront();
            mWebBusyIndicatorProgressBar = findViewById(R.id.WebBusyIndicator_ProgressBar);
            mWebBusyIndicatorProgressBar.bringToFront();
            
            // STREAM WITH CHANNEL #1 STRAIGHT AWAY ...
            try {
                // View 0 is shown first: its title, its active icon, and its content, which is
                // either the local player or a URL loaded into the first web view.
                mTitleTextView.setText(mSettings.getViewTitles().get(0));
                mNavigationItems.get(0).setImageDrawable(new BitmapDrawable(getAssets().open(mSettings.getViewTabIconsActive().get(0))));
                mCurrentActiveTabButtonID = 0;
                mCurrentNavigationViewArrayIndex = 0;
                String triggeredContentSource = mSettings.getViewContents().get(0);
                if (triggeredContentSource.equals("local:player")) {
                    mRadioSubscreen.setVisibility(View.VISIBLE);
                    mCurrentMainView = mRadioSubscreen;
                } else {
                    mRadioWebviewSubscreen.setVisibility(View.VISIBLE);
                    mRadioWebviewSubscreen.loadUrl(triggeredContentSource);
                    // Marks the first web view as the shown one, so the next preload goes to the
                    // second.
                    mFlagFirstWebviewIsActive = true;
                    mCurrentMainView = mRadioWebviewSubscreen;
                }
            } catch (Exception e) {
                e.printStackTrace();
                fatalErrorOccured();
            }
            mStartStopButton.setImageResource(R.drawable.icon_stop);
            // Channel 0 streams at start whichever content view 0 shows.
            startStreaming("0");
            mFlagStreamStarted = true;
            
            // STOP Streaming on incoming call! And set proper buttonStates (could be, user started anoter streams in the meantime and we cant keep track of every STOP ...)
            TelephonyManager telephonyManager = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
            mPhoneStateListener = new PhoneStateListener() {
                public void onCallStateChanged(int state, String incomingNumber) {
                    // Only ringing stops the stream, and the button and flag are reset to match.
                    if (state == TelephonyManager.CALL_STATE_RINGING) {
                        stopStreaming();
                        mStartStopButton.setImageResource(R.drawable.icon_play);
                        mFlagStreamStarted = false;
                    }
                };
            };
            // The call listener is removed again in onDestroy.
            telephonyManager.listen(mPhoneStateListener, PhoneStateListener.LISTEN_CALL_STATE);
        }
    }
    
    void fatalErrorOccured() {
        // Called for any setup failure, not only a parse error; the toast is shown and the
        // activity finishes.
        Toast.makeText(this, "There are some Settings.plist parsing-erros.\nRead Log for more Info", Toast.LENGTH_LONG).show();
        finish();
    }
    
    @Override
    protected void onDestroy() {
        super.onDestroy();
        // stopStreaming runs before quit so the stop log is sent and the timeout task is cancelled
        // while the player still exists.
        stopStreaming();
        if (liveStreamPlayer != null) {
            liveStreamPlayer.quit();
            liveStreamPlayer = null;
        }
        // The timers' threads and the call listener go with the activity.
        if (mAdBannerTimer != null) mAdBannerTimer.cancel();
        if (mStreamTimeOutTimer != null) mStreamTimeOutTimer.cancel();
        if (mPhoneStateListener != null) ((TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE)).listen(mPhoneStateListener, PhoneStateListener.LISTEN_NONE);
    }

    @Override
    public void onClick(View inputView) {
        int clickedButtonID = inputView.getId();
        // Clicking the tab that is already active does nothing.
        if (mCurrentActiveTabButtonID == clickedButtonID) return;
        if (clickedButtonID == R.id.StartStop_Button) {
            // toggle streaming on/off
            if (mFlagStreamStarted == false) {
                // A wheel position maps to a channel by modulo; e.g. position 20003 with 4
                // channels gives channel 3.
                int channelIndex = mChannelWheel.getSelectedItemPosition() % mSettings.getChannelCount();
                Toast visToast = Toast.makeText(this, mSettings.getChannelNames().get(channelIndex), Toast.LENGTH_SHORT);
                visToast.setGravity(Gravity.CENTER_HORIZONTAL|Gravity.CENTER_VERTICAL, 0, 115);
                visToast.show();
                startStreaming(String.valueOf(channelIndex));
                mStartStopButton.setImageResource(R.drawable.icon_stop);
            } else {
                stopStreaming();
                mStartStopButton.setImageResource(R.drawable.icon_play);
            }
            // The flag flips after either branch, so it stays in step with the icon just set.
            mFlagStreamStarted = !mFlagStreamStarted;
        } else if (clickedButtonID == R.id.SpodtronicLink_Button) {
            // The info screen uses the id -3, which matches no tab, so no tab gets highlighted and
            // the slide goes right, because -3 is below every tab index.
            mNextActiveTabButtonID = BOTTOMNAVIGATION_BUTTONID_INFO;
            mNextTitle = getResources().getString(R.string.spodtronic_info_screentitle);
            preloadUrlOnTheInactiveWebview(getResources().getString(R.string.spodtronic_info_weburl));
        } else if (clickedButtonID >= 0 && clickedButtonID < mSettings.getViewCount()) {           // a tab button of a main-view ...
            mNextActiveTabButtonID = clickedButtonID;
            mNextTitle = mSettings.getViewTitles().get(clickedButtonID);
            String triggeredContentSource = mSettings.getViewContents().get(clickedButtonID);
            if (triggeredContentSource.equals("local:player")) {
                // The local player slides in at once; web content slides in only from
                // onPageFinished.
                applyViewTransition(mRadioSubscreen);
            } else {
                preloadUrlOnTheInactiveWebview(triggeredContentSource);
            }
        } else if (clickedButtonID < 0) {                   // more/back buttons of the tab navigation ...
            applyNavigationViewTransition(clickedButtonID);
        }
    }
    
    /**
     * Every step is guarded, so a call with nothing playing only hides the indicator, cancels the
     * timeout and clears the ticker; the stop log ("0") goes out once per started stream.
     */
    private void stopStreaming() {
        if (liveStreamPlayer != null) liveStreamPlayer.stopPlayer();
        if (mBusyIndicatorProgressBar != null) mBusyIndicatorProgressBar.setVisibility(View.GONE);
        stopTimeOutTimer();
        if (mCurrentStreamID != null) {
            mWebRequests.streamLogRequest(mCurrentStreamID, "0");
            mCurrentStreamID = null;
        }
        if (mMetaTitleUpdateTextView != null) mMetaTitleUpdateTextView.setText("");
    }
    
    /**
     * The order matters: stop any previous stream (which logs its stop), arm the timeout, log the
     * start ("1"), then parse the id as an index into the channel URLs. The player is created on
     * first use, and the busy indicator stays up until handlePlayerStateChanged reports playing.
     */
    private void startStreaming(String streamID) {
        stopStreaming();
        startNewTimeOutTimer();
        mCurrentStreamID = streamID;
        mWebRequests.streamLogRequest(mCurrentStreamID, "1");
        String streamURL = mSettings.getChannelURLs().get(Integer.parseInt(mCurrentStreamID));
        if (liveStreamPlayer == null) liveStreamPlayer = new LiveStreamPlayer(this);
        mBusyIndicatorProgressBar.setVisibility(View.VISIBLE);
        liveStreamPlayer.startPlayer(streamURL);
    }
    
    /**
     * These ids are negative so they never clash with tab ids, which run from 0 up.
     */
    static final int BOTTOMNAVIGATION_BUTTONID_INFO = -3; 
    static final int NAV_NEXTBUTTON = -1; 
    static final int NAV_BACKBUTTON = -2;
    
    /**
     * Holds the tapped wheel position; streaming starts only when the pulse animation ends, mapped
     * to a channel by modulo as in onClick.
     */
    private final class PulseAnimationListener implements Animation.AnimationListener {
        private int mPosition;
        PulseAnimationListener(int position) {
            mPosition = position;
        }
        public void onAnimationEnd(Animation animation) {
            mStartStopButton.setImageResource(R.drawable.icon_stop);
            int channelIndex = mPosition % mSettings.getChannelCount();
            startStreaming(String.valueOf(channelIndex));
            mFlagStreamStarted = true;
            Toast visToast = Toast.makeText(MainActivity.this, mSettings.getChannelNames().get(channelIndex), Toast.LENGTH_SHORT);
            visToast.setGravity(Gravity.CENTER_HORIZONTAL|Gravity.CENTER_VERTICAL, 0, 115);
            visToast.show();
        }
        public void onAnimationRepeat(Animation animation) {
        }
        public void onAnimationStart(Animation animation) {
        }
    };
    
    public void onItemClick(AdapterView<?> parent, View view, int clickedPosition, long id) {
        // The single shared pulse animation gets a fresh listener bound to this position on each
        // tap.
        mPulseAnimation.setAnimationListener(new PulseAnimationListener(clickedPosition));
        view.startAnimation(mPulseAnimation);
    }

    /**
     * Only stored here; handleNewTitle reads it later.
     */
    @Override public void handleStationName(String stationName) { mRadioNamefromWeb = stationName; }
    @Override
    public void handleNewTitle(final String streamTitle) {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                // A title made only of whitespace shows the station name instead of an empty "Now
                // Playing" line.
                if (streamTitle != null && streamTitle.trim().length() == 0) {
                    mMetaTitleUpdateTextView.setText(mRadioNamefromWeb);
                } else {
                    mMetaTitleUpdateTextView.setText("Now Playing: " + streamTitle);
                }
            }
        });
    }

    @Override
    public void handlePlayerStateChanged(final int playerState) {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                // Only the playing state acts on the UI: it cancels the timeout and hides the busy
                // indicator. Any other state leaves the timeout armed, so its toast can still
                // appear.
                if (playerState == PLAYER_STATE_PLAYING) {
                    stopTimeOutTimer();
                    mBusyIndicatorProgressBar.setVisibility(View.GONE);
                }
            }
        });
    }
    
    /**
     * Serves channelCount * 10000 virtual positions that cycle over the channel logos, so the
     * wheel seems endless.
     */
    public class ChannelWheelImageAdapter extends BaseAdapter {
        
        private ArrayList<BitmapDrawable> mIconDrawables;
        
        boolean mOnlyOneItem; 

        public ChannelWheelImageAdapter(boolean onlyOneItem) {
            mOnlyOneItem = onlyOneItem;
            mIconDrawables = new ArrayList<BitmapDrawable>();
            AssetManager mgr = getAssets();
            // Logos are loaded once, in the order the settings list them; a file that can't be
            // read finishes the activity and is left out of the list.
            for (String filename : mSettings.getChannelLogosFileName()) {
                try {
                    mIconDrawables.add(new BitmapDrawable(mgr.open(filename)));
                } catch (Exception e) {
                    e.printStackTrace();
                    fatalErrorOccured();
                }
            }
        }

        public int getCount() {
            return mOnlyOneItem ? 1 : mSettings.getChannelCount() * 10000;
        }

        public Object getItem(int position) {
            return position;
        }

        public long getItemId(int position) {
            return position;
        }

        public View getView(int position, View convertView, ViewGroup parent) {
            // A new ImageView is made on every call; getView wraps the position over the number of
            // loaded logos.
            ImageView i = new ImageView(MainActivity.this);
            i.setImageDrawable(mIconDrawables.get(mOnlyOneItem ? 0 : position % mIconDrawables.size()));
            return i;
        }
    }
    
    private void preloadUrlOnTheInactiveWebview(String url) {
        mWebBusyIndicatorProgressBar.setVisibility(View.VISIBLE);
        // The URL loads into the hidden web view: while the first one is shown, the second gets
        // it, and the other way round.
        if (!mFlagFirstWebviewIsActive) {
            mRadioWebviewSubscreen.loadUrl(url);
        } else {
            mRadioWebviewSubscreen2.loadUrl(url);
        }
        mFlagWeTriggeredWebviewLoading = true;
    }
    
    /**
     * Shared by both content web views.
     */
    WebViewClient mWebViewClient = new WebViewClient() {
    
        @Override
        public boolean shouldOverrideUrlLoading(WebView view, String url) {
            // Links inside these pages load in the same web view.
            view.loadUrl(url);
            return true;
        }
        
        @Override
        public void onPageFinished(WebView webView, String url) {
            mWebBusyIndicatorProgressBar.setVisibility(View.GONE);
            // The view slides in only for a load started here; clearing the flag afterwards keeps
            // in-page navigation from starting another transition.
            if (mFlagWeTriggeredWebviewLoading) applyViewTransition(webView);
            mFlagWeTriggeredWebviewLoading = false;
        }
        
    };

    /**
     * Resets every tab icon to passive, marks the next tab active (skipped for the info screen),
     * and returns 1 to slide right unless the next id is larger, which gives -1. E.g. going from
     * tab 2 to tab 4 returns -1, so the new view comes in from the right.
     */
    private int setActiveTabButtonAndGetSlideDirection() {
        try {
            for (int i1 = 0; i1 < mNavigationItems.size(); i1++) {
                mNavigationItems.get(i1).setImageDrawable(new BitmapDrawable(getAssets().open(mSettings.getViewTabIconsPassive().get(i1))));
            }
            if (mNextActiveTabButtonID != BOTTOMNAVIGATION_BUTTONID_INFO) mNavigationItems.get(mNextActiveTabButtonID).setImageDrawable(new BitmapDrawable(getAssets().open(mSettings.getViewTabIconsActive().get(mNextActiveTabButtonID))));
        } catch(Exception e) {
            e.printStackTrace();
            fatalErrorOccured();
        }
        
        int slideDirection = 1;
        if (mNextActiveTabButtonID > mCurrentActiveTabButtonID) {
            slideDirection = -1;
        }
        mCurrentActiveTabButtonID = mNextActiveTabButtonID;
        return slideDirection;
    }

    private void applyViewTransition(View newMainView) {
        
        // 1. Set new Title ...
        mTitleTextView.setText(mNextTitle);
        
        // 2. Fetch direction of new Title ... (also set appropiate bottom-navi button activ state)
        int slideDirection = setActiveTabButtonAndGetSlideDirection();
        
        // 3. Select proper slide-direction Animation 
        if (slideDirection > 0) {
            // The old view starts sliding out, all three content views are hidden, and only the
            // new one is made visible and slid in from the opposite side.
            mCurrentMainView.startAnimation(mSlideMiddleToRightAnimation);
            mRadioSubscreen.setVisibility(View.GONE);
            mRadioWebviewSubscreen.setVisibility(View.GONE);
            mRadioWebviewSubscreen2.setVisibility(View.GONE);
            newMainView.setVisibility(View.VISIBLE);
            newMainView.startAnimation(mSlideLeftToMiddleAnimation);
        } else {
            mCurrentMainView.startAnimation(mSlideMiddleToLeftAnimation);
            mRadioSubscreen.setVisibility(View.GONE);
            mRadioWebviewSubscreen.setVisibility(View.GONE);
            mRadioWebviewSubscreen2.setVisibility(View.GONE);
            newMainView.setVisibility(View.VISIBLE);
            newMainView.startAnimation(mSlideRightToMiddleAnimation);
        }
        // Only a web view flips the flag, since the one now shown becomes the active one. E.g.
        // with the first shown, a preload goes to the second, and once it appears the flag turns
        // false, so the next preload targets the first. Showing the radio view leaves the flag as
        // it was.
        if (newMainView == mRadioWebviewSubscreen || newMainView == mRadioWebviewSubscreen2) mFlagFirstWebviewIsActive = !mFlagFirstWebviewIsActive;
        mCurrentMainView = newMainView;
    }
    
    private void applyNavigationViewTransition(int state) {
        if (state == NAV_BACKBUTTON) {                                             // back: slide to the previous subscreen of tab-buttons, the main view stays ...
            // The post-decrement animates the current row out and then points the index at the
            // previous row.
            mNavigationSubscreens.get(mCurrentNavigationViewArrayIndex--).startAnimation(mSlideMiddleToRightAnimation);
            for (LinearLayout l : mNavigationSubscreens) l.setVisibility(View.GONE);
            mNavigationSubscreens.get(mCurrentNavigationViewArrayIndex).setVisibility(View.VISIBLE);
            mNavigationSubscreens.get(mCurrentNavigationViewArrayIndex).startAnimation(mSlideLeftToMiddleAnimation);
        } else if (state == NAV_NEXTBUTTON) {
            // The post-increment animates the current row out and then points the index at the
            // next row.
            mNavigationSubscreens.get(mCurrentNavigationViewArrayIndex++).startAnimation(mSlideMiddleToLeftAnimation);
            for (LinearLayout l : mNavigationSubscreens) l.setVisibility(View.GONE);
            mNavigationSubscreens.get(mCurrentNavigationViewArrayIndex).setVisibility(View.VISIBLE);
            mNavigationSubscreens.get(mCurrentNavigationViewArrayIndex).startAnimation(mSlideRightToMiddleAnimation);
        }
    }
    
    @Override
    public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
        doSetVolume(progress);
    }
    
    private final void doSetVolume(int progress) {
        AudioManager audioManager = (AudioManager) MainActivity.this.getSystemService(Context.AUDIO_SERVICE);
        int streamType = AudioManager.STREAM_MUSIC;
        int volumeMax = audioManager.getStreamMaxVolume(streamType);
        // Progress is scaled as a percentage of the stream maximum with integer division; e.g. max
        // 15 and progress 50 give 750 / 100 = 7.
        int volumeSet = progress * volumeMax / 100;
        // Flags of 0 change the volume without showing any system volume UI.
        audioManager.setStreamVolume(streamType, volumeSet, 0);
    }

    @Override public void onStartTrackingTouch(SeekBar seekBar) {}
    @Override public void onStopTrackingTouch(SeekBar seekBar) {}

    void startNewTimeOutTimer() {
        // The previous task is cancelled first, so at most one timeout is pending.
        stopTimeOutTimer();
        mStreamTimeOutTimerTask = new TimerTask() {
            @Override
            public void run() {
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        Toast.makeText(MainActivity.this, "There are some network/streaming problems, please try again later", Toast.LENGTH_LONG).show();
                    }
                });
            }
        };
        // A one-shot 20000 ms task: if playing is not reported in time, only a toast is shown and
        // the stream is left running.
        mStreamTimeOutTimer.schedule(mStreamTimeOutTimerTask, 20000);   // 20 seconds should do the trick
    }
    
    void stopTimeOutTimer() {
        if (mStreamTimeOutTimerTask != null) {
            mStreamTimeOutTimerTask.cancel();
            mStreamTimeOutTimerTask = null;
        }
        // purge drops cancelled tasks from the timer's queue.
        if (mStreamTimeOutTimer != null) mStreamTimeOutTimer.purge();
    }

}
