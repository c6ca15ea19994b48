package com.evlazo.fokuson.mediaplayer;

import android.app.Activity;
import android.app.FragmentTransaction;
import android.content.pm.ActivityInfo;
import android.os.Build;
import android.os.Bundle;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;
import android.view.Window;
import android.view.WindowManager;

import com.evlazo.fokuson.mediaplayer.fragment.FoMediaPlayerFragment;

import java.util.List;

public class MainActivity extends Activity implements FoMediaPlayerCallback {

    private static final String TAG = MainActivity.class.getSimpleName();

    private static final String FRAGMENT_TAG_MEDIAPLAYER = "FRAGMENT_TAG_MEDIAPLAYER";
    private FoMediaPlayerFragment mFoMediaPlayerFragment;
    private FoMediaPlayer mFoMediaPlayer;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,
                WindowManager.LayoutParams.FLAG_FULLSCREEN);
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.activity_main);
        if (android.os.Build.VERSION.SDK_INT > android.os.Build.VERSION_CODES.FROYO) {
            setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_FULL_SENSOR);
        }
        if (savedInstanceState == null) {
            FoMediaPlayerProperties foMediaPlayerProperties = new FoMediaPlayerProperties(); // Create MediaPlayer properties
            mFoMediaPlayerFragment = FoMediaPlayerFragment.newInstance(foMediaPlayerProperties); // Create new FoMediaPlayerFragment with properties
            mFoMediaPlayer = mFoMediaPlayerFragment; // Get instance of FoMediaPlayer
            mFoMediaPlayer.registerFoMediaPlayerCallbackListener(this); // Register as listener for various callbacks

            FragmentTransaction ft = getFragmentManager().beginTransaction(); // Put FoMediaPlayer fragment in the
            ft.replace(R.id.testplayercontainer, mFoMediaPlayerFragment, FRAGMENT_TAG_MEDIAPLAYER); // container view
            ft.commit(); // commit transaction
        } else {
            // The system restored the fragment: take it up again and listen to it
            mFoMediaPlayerFragment = (FoMediaPlayerFragment) getFragmentManager().findFragmentByTag(FRAGMENT_TAG_MEDIAPLAYER);
            mFoMediaPlayer = mFoMediaPlayerFragment;
            mFoMediaPlayer.registerFoMediaPlayerCallbackListener(this);
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.tablet, menu);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Handle action bar item clicks here.
        int id = item.getItemId();

        //noinspection SimplifiableIfStatement
        if (id == R.id.action_settings) {
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    /** Callback from FoMediaPlayer on player error
     *
     * @param foMediaPlayerError - FoMediaPlayerError
     * @param internalDescription - Internal description for developers
     */
    @Override
    public void onPlayerError(FoMediaPlayerError foMediaPlayerError, String internalDescription) {

    }

    @Override
    public void onPlayerInitialized() {

        mFoMediaPlayer.play("http://devimages.apple.com/iphone/samples/bipbop/bipbopall.m3u8");

    }

    /** Callback from FoMediaPlayer on player completion
     */
    @Override
    public void onCompletion() {

    }

    /** Callback from FoMediaPlayer on player stream opened
     */
    @Override
    public void onStreamOpened() {

    }

    @Override
    public void onDebug(String info) {
        Log.e(TAG, "onDebug: " + info);
    }

    @Override
    public void onSubtitlesUpdated(List<FoMediaPlayerSubtitle> foMediaPlayerSubtitles, int selectedIndex) {

        for(FoMediaPlayerSubtitle item : foMediaPlayerSubtitles) {
            Log.e(TAG, "Item: " + item);
        }


    }

    @Override
    public void requestMetaData() {

    }

    @Override
    public void onPlayerBuffering(int percent) {

    }

    @Override
    public void onPlayerBufferingEnded() {

    }

    @Override
    public void onPlaybackStarted() {

    }

    @Override
    public void onPlaybackPaused() {

    }

    @Override
    public void onPlaybackStopped() {

    }
}
