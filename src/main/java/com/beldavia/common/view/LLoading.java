package com.beldavia.common.view;

import android.app.Activity;
import android.graphics.Color;
import android.view.Gravity;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

/**
 * 页面加载中的全屏等待view
 */
public class LLoading extends LinearLayout {

    public LLoading(Activity activity, int width, int height) {
        super(activity);
        setOrientation(VERTICAL);
        setGravity(Gravity.CENTER);
        setBackgroundColor(Color.WHITE);
        setMinimumWidth(width);
        setMinimumHeight(height);
        addView(new ProgressBar(activity));
        TextView text = new TextView(activity);
        text.setText("加载中...");
        text.setTextColor(Color.DKGRAY);
        addView(text);
    }
}
