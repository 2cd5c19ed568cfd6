/*
 * Plays an IP camera stream in a GSY video player backed by IjkPlayer. onCreate binds the name
 * label, reads the camera bean from the intent, and configures and starts the player. isPlay
 * records that the stream has been prepared, and isPause that the activity is paused. The
 * lifecycle overrides use these flags to decide whether to release the player or restart playback
 * after a configuration change. OrientationUtils stays disabled until the stream is prepared and
 * is also driven by the lock, full-screen and back controls.
 */
package net.brinotor.app_apartment2_android;

import android.content.res.Configuration;
import android.os.Bundle;
import android.view.SurfaceView;
import android.view.View;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;

import com.shuyu.gsyvideoplayer.GSYVideoManager;
import com.shuyu.gsyvideoplayer.builder.GSYVideoOptionBuilder;
import com.shuyu.gsyvideoplayer.listener.GSYSampleCallBack;
import com.shuyu.gsyvideoplayer.model.VideoOptionModel;
import com.shuyu.gsyvideoplayer.player.IjkPlayerManager;
import com.shuyu.gsyvideoplayer.utils.OrientationUtils;
import com.shuyu.gsyvideoplayer.video.StandardGSYVideoPlayer;

import java.util.ArrayList;
import java.util.List;
import java.util.Objects;

import net.brinotor.app_apartment2_android.bean.AcIpCamBean;

import tv.danmaku.ijk.media.player.IjkMediaPlayer;

public class IpCamVideoActivity extends AppCompatActivity {

    AcIpCamBean.Content content;
    private OrientationUtils orientationUtils;
    StandardGSYVideoPlayer detailPlayer;
    private boolean isPlay;
    private boolean isPause;
    private TextView tv_name;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_ip_cam_video);

        setView();

        try {
            // Missing extras make requireNonNull throw; any failure here or in initPlayer finishes
            // the activity before the name label is set.
            content = (AcIpCamBean.Content) Objects.requireNonNull(getIntent().getExtras()).getSerializable("content");
            initPlayer();

        } catch (Exception e) {
            e.printStackTrace();
            finish();
            return;
        }

        tv_name.setText(content.getIpcamName());
    }

    SurfaceView surfaceView;

    private void setView() {
        tv_name = findViewById(R.id.tv_name);
    }


    private void initPlayer() {
        detailPlayer = findViewById(R.id.surfaceView);
        detailPlayer.getTitleTextView().setVisibility(View.GONE); //Hide the title
        detailPlayer.getBackButton().setVisibility(View.VISIBLE); //Show the back button
        orientationUtils = new OrientationUtils(this, detailPlayer);
        orientationUtils.setEnable(false); //Rotation stays off until the video is prepared
        IjkPlayerManager.setLogLevel(IjkMediaPlayer.IJK_LOG_SILENT);
        VideoOptionModel videoOptionModel = new VideoOptionModel(IjkMediaPlayer.OPT_CATEGORY_PLAYER, "reconnect", 5);
        VideoOptionModel videoOptionModel2 = new VideoOptionModel(IjkMediaPlayer.OPT_CATEGORY_FORMAT, "analyzemaxduration", 100);
        VideoOptionModel videoOptionModel3 = new VideoOptionModel(IjkMediaPlayer.OPT_CATEGORY_FORMAT, "probesize", 10240);
        VideoOptionModel videoOptionModel4 = new VideoOptionModel(IjkMediaPlayer.OPT_CATEGORY_FORMAT, "flush_packets", 1);
        VideoOptionModel videoOptionModel5 = new VideoOptionModel(IjkMediaPlayer.OPT_CATEGORY_PLAYER, "buffering", 0);
        VideoOptionModel videoOptionModel6 = new VideoOptionModel(IjkMediaPlayer.OPT_CATEGORY_PLAYER, "framedrop", 1);
        VideoOptionModel videoOptionModel8 = new VideoOptionModel(IjkMediaPlayer.OPT_CATEGORY_FORMAT, "rtsp_transport", "tcp");
        // The list given to the shared GSYVideoManager instance holds reconnect=5 and
        // rtsp_transport=tcp; these are the option models handed to the manager for this stream.
        List<VideoOptionModel> list = new ArrayList<>();
        list.add(videoOptionModel);
        list.add(videoOptionModel8);
        GSYVideoManager.instance().setOptionModelList(list);

        // Builds the player on detailPlayer with the camera URL, no Wi-Fi prompt and touch
        // gestures on. Automatic rotation, the landscape lock and caching while playing are all
        // turned off.
        new GSYVideoOptionBuilder()
                .setNeedShowWifiTip(false)
                .setIsTouchWiget(true)
                .setRotateViewAuto(false)
                .setLockLand(false)
                .setAutoFullWithSize(false)
                .setShowFullAnimation(true)
                .setNeedLockFull(false)
                .setUrl(content.getIpcamUrl())
                .setCacheWithPlay(false)
                .setVideoTitle("")
                .setVideoAllCallBack(new GSYSampleCallBack() {
                    @Override
                    public void onPrepared(String url, Object... objects) {
                        super.onPrepared(url, objects);
                        // Rotation is allowed only from here on. Setting isPlay is what later lets
                        // onDestroy release the player and onConfigurationChanged restart it.
                        orientationUtils.setEnable(true);
                        isPlay = true;
                    }

                    @Override
                    public void onQuitFullscreen(String url, Object... objects) {
                        super.onQuitFullscreen(url, objects);
                        if (orientationUtils != null) {
                            orientationUtils.backToProtVideo();
                        }
                    }
                }).setLockClickListener((view, lock) -> {
            if (orientationUtils != null) {
                // Locking the controls turns orientation handling off, and unlocking turns it back
                // on.
                orientationUtils.setEnable(!lock);
            }
        }).build(detailPlayer);

                detailPlayer.getFullscreenButton().setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The orientation helper handles the button press before the player opens its
                // full-screen window, and startPlayLogic then starts playback in that window.
                orientationUtils.resolveByClick();
                //Enter full screen directly
                detailPlayer.startWindowFullscreen(IpCamVideoActivity.this, true, true);
                detailPlayer.startPlayLogic();
            }
        });

        detailPlayer.getBackButton().setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });

        detailPlayer.startPlayLogic();
    }


    @Override
    public void onBackPressed() {
        if (orientationUtils != null) {
            orientationUtils.backToProtVideo();
        }
        // backFromWindowFull returns true when a full-screen window was open and has been closed,
        // so that press only leaves full screen; otherwise the activity handles back normally.
        if (GSYVideoManager.backFromWindowFull(this)) {
            return;
        }
        super.onBackPressed();
    }


    @Override
    protected void onPause() {
        // getCurrentPlayer resolves to the full-screen player while one is shown, so pause and
        // resume reach whichever view is playing.
        detailPlayer.getCurrentPlayer().onVideoPause();
        super.onPause();
        isPause = true;
    }


    @Override
    protected void onResume() {
        detailPlayer.getCurrentPlayer().onVideoResume(false);
        super.onResume();
        // Cleared only after resuming, so onConfigurationChanged acts again once the activity is
        // back in the foreground.
        isPause = false;
    }


    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Releasing is skipped unless onPrepared has run.
        if (isPlay) {
            detailPlayer.getCurrentPlayer().release();
        }
        if (orientationUtils != null)
            orientationUtils.releaseListener();
    }


    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        // Example: a rotation while the stream plays in the foreground passes both checks and
        // restarts playback. The same rotation before onPrepared, with isPlay still false, or
        // while paused leaves the player alone.
        if (isPlay && !isPause) {
             detailPlayer.onConfigurationChanged(this, newConfig, orientationUtils, true, true);
             detailPlayer.startPlayLogic();
        }
    }


}
