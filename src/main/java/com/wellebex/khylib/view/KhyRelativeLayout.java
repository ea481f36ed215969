/*
 * Builds the splash screen shown before the WebView. initLayout makes a full-screen RelativeLayout
 * whose background is a looping frame animation read from string resources, adds a skip button
 * with a six-second countdown, and sets the layout as the activity's content view. When the
 * countdown ends or the button is clicked, LOAD_PAGE_FINSH goes to the shared KhyHandle, which
 * replaces the layout's children. initLayoutImg builds the same full-screen layout with one static
 * background drawable instead.
 */
package com.wellebex.khylib.view;

import android.app.Activity;
import android.graphics.Color;
import android.graphics.drawable.AnimationDrawable;
import android.graphics.drawable.GradientDrawable;
import android.os.CountDownTimer;
import android.util.DisplayMetrics;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.RelativeLayout;

import com.beldavia.common.R;
import com.wellebex.khylib.handle.HandleCode;
import com.wellebex.khylib.handle.KhyHandle;
import com.wellebex.khylib.utils.StringUitl;

import java.lang.reflect.Field;

/**
 * 定义启动时候RelativeLayout
 */
public class KhyRelativeLayout {
    public static RelativeLayout initLayout(final Activity activity) {

        DisplayMetrics outMetrics = activity.getResources().getDisplayMetrics();
        int width = outMetrics.widthPixels;

        ViewGroup.LayoutParams params = new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);

        //填充activity
        RelativeLayout layout = new RelativeLayout(activity);
        layout.setLayoutParams(params);

        //在背景图片中修改  动画
        AnimationDrawable anim = new AnimationDrawable();
        //循环  动画序列
        String animationList = activity.getResources().getString(R.string.animation_list); //动画
        String interval = activity.getResources().getString(R.string.animation_time); //切换
        // A blank interval falls back to 500 ms per frame; a non-numeric value makes
        // Integer.parseInt throw NumberFormatException.
        int duration = Integer.parseInt(StringUitl.isBlank(interval)?"500":interval);//每帧切换间隔（毫秒）
        if(StringUitl.isNotBlank(animationList)){
            // Example: "a,,b" splits into "a", "" and "b"; the blank piece is skipped, so the
            // animation gets two frames.
            String [] frameNames = animationList.split(",");
            for(String imgPath : frameNames){
                if(StringUitl.isNotBlank(imgPath)){
                    try {
                        // Each name is looked up as a field of R.drawable. A name with no such
                        // field throws, the exception is caught, and only that frame is left out.
                        // getInt ignores its argument because the field is static.
                        Field f = R.drawable.class.getField(imgPath); //注意这个imgPath是资源名称。
                        int  resId = f.getInt(f.getName());
                        anim.addFrame(activity.getResources().getDrawable(resId), duration); //每帧持续时间
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
            }

        }

        anim.setOneShot(false);//如果是true，那么动画只会执行一次
        layout.setBackground(anim);//  在代码中给父容器设置动画驱动

        // 设置跳过按钮，显示时间
        final Button button = new Button(activity);
        ViewGroup.LayoutParams layoutParams = new ViewGroup.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        layoutParams.width=180;//设置按钮宽高
        layoutParams.height=90;
        button.setLayoutParams(layoutParams);//设置按钮布局参数
        //设置计时器
        CountDownTimer downTimer = new CountDownTimer(6000, 1000) {
            @Override
            public void onFinish() {
                button.setText("跳过  " + "0");
                //如果倒计时完成
                KhyHandle.getKhyHandle().sendEmptyMessage(HandleCode.LOAD_PAGE_FINSH);
            }
            @Override
            public void onTick(long millisUntilFinished) {
                // Dividing the long by 1000 already truncates, e.g. 4600 / 1000 gives 4, so the
                // floor changes nothing.
                double time = Math.floor(millisUntilFinished / 1000);
                button.setText("跳过  "+(int)time);
            }
        };
        downTimer.start();


        //给按钮背景图进行设置
        GradientDrawable shapeDrawable = new GradientDrawable();//创建shape对象
        shapeDrawable.setCornerRadius(10);
        shapeDrawable.setColor(Color.parseColor("#00000000"));
        shapeDrawable.setStroke(2, Color.parseColor("#A8A8A8"));
        button.setBackground(shapeDrawable); //设置按钮背景图
        // Positions are in raw pixels: the 180-pixel-wide button sits 20 pixels from the right
        // edge and 30 from the top.
        button.setX(width - 180 - 20);
        button.setY(30);
        button.setPadding(0,0,0,0);
        button.setGravity( Gravity.CENTER );
        button.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                KhyHandle.getKhyHandle().sendEmptyMessage(HandleCode.LOAD_PAGE_FINSH);
            }
        });
        //将按钮添加到视图中显示
        layout.addView(button);
        activity.setContentView(layout);
        return layout;
    }

    public static RelativeLayout initLayoutImg(final Activity activity) {
        ViewGroup.LayoutParams params = new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);

        //填充activity
        RelativeLayout layout = new RelativeLayout(activity);
        layout.setLayoutParams(params);
        try{
            // Looks up the "start1" drawable by name; if it is missing, the exception is caught
            // and the layout keeps no background.
            Field f = R.drawable.class.getField("start1"); //注意这个名称是资源名称。
            int  resId = f.getInt(f.getName());
            layout.setBackgroundResource(resId); //设置背景图
        }catch (Exception e){
            e.printStackTrace();
        }
        activity.setContentView(layout);
        return layout;
    }
}
