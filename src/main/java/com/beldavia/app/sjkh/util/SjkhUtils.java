package com.beldavia.app.sjkh.util;

import com.beldavia.app.sjkh.SjkhMainActivity;
import com.beldavia.video.sjkh.VideoCallbackOld;

import java.io.Serializable;

/**
 * 随视频页面传递的回调（callback），经静态引用回到开户页面：视频结果 call(1/2/3) 交给页面的
 * videoCallBack(状态)（页面函数名代码中没有，按页面其它回调 getMacAddrCallBack 等取名）
 */
public class SjkhUtils implements Serializable, VideoCallbackOld {

    private static SjkhUtils sjkhUtils;

    private static SjkhMainActivity activity;

    public static SjkhUtils getInstance(SjkhMainActivity activity) {
        SjkhUtils.activity = activity;
        if (sjkhUtils == null) {
            sjkhUtils = new SjkhUtils();
        }
        return sjkhUtils;
    }

    @Override
    public void call(int status) {
        activity.callJs("videoCallBack(" + status + ")");
    }
}
