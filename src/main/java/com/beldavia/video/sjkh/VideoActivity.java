package com.beldavia.video.sjkh;

import android.app.Activity;
import android.os.Bundle;
import android.widget.RelativeLayout;

/**
 * 视频见证页面：VideoManager 把视频画面放进 relativeLayout
 */
public class VideoActivity extends Activity {

    RelativeLayout relativeLayout;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        relativeLayout = new RelativeLayout(this);
        setContentView(relativeLayout);
    }
}
