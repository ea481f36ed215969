package com.beldavia.video.sjkh;

import android.app.Activity;
import android.os.Bundle;
import android.os.Handler;
import android.widget.RelativeLayout;

/**
 * 视频见证页面：VideoManager 把视频画面放进 relativeLayout
 */
public class VideoActivity extends Activity {

    RelativeLayout relativeLayout;

    private VideoManager videoManager;

    private final Handler handler = new Handler();

    // 每秒检查一次视频状态，画面就绪后绑定到界面
    private final Runnable checkVideo = new Runnable() {
        @Override
        public void run() {
            videoManager.CheckVideoStatus();
            handler.postDelayed(this, 1000);
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        relativeLayout = new RelativeLayout(this);
        setContentView(relativeLayout);
        // VideoManager 按界面大小排布画面，所以在布局完成后创建
        relativeLayout.post(new Runnable() {
            @Override
            public void run() {
                videoManager = new VideoManager(VideoActivity.this, VideoActivity.this,
                        (VideoCallbackOld) getIntent().getSerializableExtra("callback"));
                videoManager.start(getIntent().getIntExtra("userId", 0), getIntent().getIntExtra("empId", 0),
                        getIntent().getStringExtra("videoServer"), getIntent().getIntExtra("videoPort", 0),
                        getIntent().getIntExtra("roomId", 0), getIntent().getStringExtra("pwd"));
                handler.postDelayed(checkVideo, 1000);
            }
        });
    }

    @Override
    protected void onPause() {
        super.onPause();
        if (videoManager != null) {
            videoManager.onPause();
        }
    }

    @Override
    protected void onRestart() {
        super.onRestart();
        if (videoManager != null) {
            videoManager.onRestart();
        }
    }

    @Override
    protected void onDestroy() {
        handler.removeCallbacks(checkVideo);
        if (videoManager != null) {
            videoManager.onDestroy();
        }
        super.onDestroy();
    }
}
