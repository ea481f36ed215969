package com.beldavia.app.sjkh.util;

import com.beldavia.app.sjkh.SjkhMainActivity;

import java.io.Serializable;

/**
 * 随视频页面传递的回调（callback），经静态引用回到开户页面
 */
public class SjkhUtils implements Serializable {

    private static SjkhUtils sjkhUtils;

    private static SjkhMainActivity activity;

    public static SjkhUtils getInstance(SjkhMainActivity activity) {
        SjkhUtils.activity = activity;
        if (sjkhUtils == null) {
            sjkhUtils = new SjkhUtils();
        }
        return sjkhUtils;
    }
}
