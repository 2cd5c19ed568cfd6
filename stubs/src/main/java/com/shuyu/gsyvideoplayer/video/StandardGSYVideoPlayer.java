// Stand-in for GSYVideoPlayer (not obtainable here): only the members this app calls, backed by android.widget.VideoView.
package com.shuyu.gsyvideoplayer.video;

import android.app.Activity;
import android.content.Context;
import android.content.res.Configuration;
import android.graphics.Color;
import android.net.Uri;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.VideoView;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AppCompatActivity;

import com.shuyu.gsyvideoplayer.listener.GSYSampleCallBack;
import com.shuyu.gsyvideoplayer.utils.OrientationUtils;

public class StandardGSYVideoPlayer extends FrameLayout {

    private VideoView videoView;
    private TextView titleTextView;
    private ImageView backButton;
    private ImageView fullscreenButton;
    private String url;
    private GSYSampleCallBack videoAllCallBack;
    private boolean playingBeforePause;
    private boolean fullscreen;

    public StandardGSYVideoPlayer(Context context) {
        super(context);
        init(context);
    }

    public StandardGSYVideoPlayer(Context context, AttributeSet attrs) {
        super(context, attrs);
        init(context);
    }

    public StandardGSYVideoPlayer(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        init(context);
    }

    private void init(Context context) {
        setBackgroundColor(Color.BLACK);
        int icon = Math.round(48 * getResources().getDisplayMetrics().density);

        videoView = new VideoView(context);
        videoView.setOnPreparedListener(mp -> {
            if (videoAllCallBack != null) {
                videoAllCallBack.onPrepared(url);
            }
        });
        addView(videoView, new LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.MATCH_PARENT, Gravity.CENTER));

        backButton = new ImageView(context);
        backButton.setImageResource(android.R.drawable.ic_menu_revert);
        addView(backButton, new LayoutParams(icon, icon, Gravity.TOP | Gravity.START));

        titleTextView = new TextView(context);
        titleTextView.setTextColor(Color.WHITE);
        titleTextView.setGravity(Gravity.CENTER_VERTICAL);
        LayoutParams titleParams = new LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, icon,
                Gravity.TOP | Gravity.START);
        titleParams.setMarginStart(icon);
        addView(titleTextView, titleParams);

        fullscreenButton = new ImageView(context);
        fullscreenButton.setImageResource(android.R.drawable.ic_menu_zoom);
        addView(fullscreenButton, new LayoutParams(icon, icon, Gravity.BOTTOM | Gravity.END));
    }

    /** Called by GSYVideoOptionBuilder.build. */
    public void setUp(String url, String title) {
        this.url = url;
        titleTextView.setText(title);
    }

    /** Called by GSYVideoOptionBuilder.build. */
    public void setVideoAllCallBack(GSYSampleCallBack videoAllCallBack) {
        this.videoAllCallBack = videoAllCallBack;
    }

    public TextView getTitleTextView() {
        return titleTextView;
    }

    public ImageView getBackButton() {
        return backButton;
    }

    public ImageView getFullscreenButton() {
        return fullscreenButton;
    }

    /**
     * Always returns this view, unlike GSYVideoPlayer, which returns its separate full-screen
     * player while one is shown.
     */
    public StandardGSYVideoPlayer getCurrentPlayer() {
        return this;
    }

    public void startPlayLogic() {
        if (url == null) {
            return;
        }
        videoView.setVideoURI(Uri.parse(url));
        videoView.start();
    }

    public void onVideoPause() {
        playingBeforePause = videoView.isPlaying();
        videoView.pause();
    }

    /**
     * The seek argument is ignored: playback restarts only if it was playing at pause, without the
     * seek to the saved position that GSYVideoPlayer does when seek is true.
     */
    public void onVideoResume(boolean seek) {
        if (playingBeforePause) {
            videoView.start();
        }
    }

    public void release() {
        videoView.stopPlayback();
    }

    /** Plays full screen in place (hides the action bar and/or status bar) instead of in a new window. */
    public StandardGSYVideoPlayer startWindowFullscreen(Context context, boolean actionBar, boolean statusBar) {
        if (context instanceof Activity) {
            setBars((Activity) context, actionBar, statusBar, true);
            fullscreen = true;
        }
        return this;
    }

    public void onConfigurationChanged(Activity activity, Configuration newConfig, OrientationUtils orientationUtils,
                                       boolean hideActionBar, boolean hideStatusBar) {
        if (newConfig.orientation == Configuration.ORIENTATION_LANDSCAPE) {
            startWindowFullscreen(activity, hideActionBar, hideStatusBar);
        } else if (fullscreen) {
            setBars(activity, hideActionBar, hideStatusBar, false);
            fullscreen = false;
            if (videoAllCallBack != null) {
                videoAllCallBack.onQuitFullscreen(url);
            }
        }
    }

    private static void setBars(Activity activity, boolean actionBar, boolean statusBar, boolean hide) {
        if (actionBar && activity instanceof AppCompatActivity) {
            ActionBar bar = ((AppCompatActivity) activity).getSupportActionBar();
            if (bar != null) {
                if (hide) bar.hide(); else bar.show();
            }
        }
        if (statusBar) {
            if (hide) {
                activity.getWindow().addFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
            } else {
                activity.getWindow().clearFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
            }
        }
    }
}
