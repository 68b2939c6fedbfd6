/*
 * Plays one video full screen and closes itself when playback ends, when the skip button is
 * pressed, or when back is pressed. The file path is the "path" extra with ".mp4" added. isFinish
 * makes sure only the first of these three events calls finish. Playback pauses and resumes with
 * the activity's lifecycle.
 */
package org.cocos2dx.cpp;

import android.app.Activity;
import android.content.Intent;
import android.media.MediaPlayer;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.MediaController;
import android.widget.VideoView;

import com.lanrilia.project.pororocon.R;

public class PororoVideoActivity extends Activity {

    private MediaController mediaControls;
    /**
     * Set by the first close event, so the skip button, completion and back call finish at most
     * once between them.
     */
    Boolean isFinish = false;
    VideoView videoView = null;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.video_view);

//SKIP
        Button btn = findViewById(R.id.skip_btn);
        // Raised above the VideoView so it stays visible and tappable over the video.
        btn.bringToFront();
        btn.setOnClickListener(new Button.OnClickListener() {
            public void onClick(View v) {

                if(!isFinish) {
                    isFinish = true;
                    finish();
                }
            }
        });
        videoView = findViewById(R.id.videoView);
        if (mediaControls == null) {
            mediaControls = new MediaController(this);
        }

        final Intent it = getIntent();
        Bundle bundle = it.getExtras();
        // A missing "path" extra gives the string "null.mp4" as the path.
        String full_file_path = bundle.getString("path");
        try {
            videoView.setMediaController(mediaControls);
            videoView.setVideoPath(full_file_path + ".mp4");

        } catch (Exception e) {
            Log.d("test", "exception");
        }

        videoView.requestFocus();

        // start playback once the video file is loaded
        videoView.setOnPreparedListener(new MediaPlayer.OnPreparedListener() {
            public void onPrepared(MediaPlayer mp) {
                // Playback starts only once the file is prepared. Starting before that would have
                // no media to play.
                videoView.start();
            }
        });

        // assign a listener for when the video file has ended
        // so that the activity can be closed.
        videoView.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
            public void onCompletion(MediaPlayer mp) {
                Log.d("test", "video finish 111");
                if(!isFinish) {
                    isFinish = true;
                    finish();
                }
            }
        });
    }

    @Override
    protected void onResume() {
        super.onResume();
        Log.d("test", "video resume");
        if(videoView!=null)
            videoView.resume();
    }

    @Override
    protected void onPause() {
        Log.d("test", "video onPause");
        if(videoView!=null)
            videoView.pause();
        super.onPause();
    }

    @Override
    protected void onDestroy() {
        Log.d("test", "video onDestroy");

        super.onDestroy();
    }

    @Override
    public void onBackPressed() {
        if(!isFinish) {
            isFinish = true;
            finish();
        }
    }
}
