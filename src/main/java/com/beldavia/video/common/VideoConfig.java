/*
 * Holds the video quality levels and frame rate, and setVideoConfig pushes one fixed set of local
 * video options into the AnyChat SDK through static integer option calls.
 */
package com.beldavia.video.common;

import com.soltetra.anychat.AnyChatCoreSDK;

/**
 * 视频AnyChat相关参数设置
 *
 */

public class VideoConfig {

    public static final int VIDEO_QUALITY_GOOD = 3; // 视频质量 - 中
    public static final int VIDEO_QUALITY_NORMAL = 2; // 视频质量 - 普通
    public static final int VIDEO_QUALITY_BEST = 4; // 视频质量 - 高
    public static int videoFps = 10;//帧率
    /**
     * 设置视频的相关参数
     */
    public static void setVideoConfig() {
        // 本地视频编码参数
        AnyChatCoreSDK.SetSDKOptionInt(30, 0);
        AnyChatCoreSDK.SetSDKOptionInt(31, VIDEO_QUALITY_GOOD);
        AnyChatCoreSDK.SetSDKOptionInt(33, 25);
        // This option is four times videoFps, so with the default of 10 it is 40; change videoFps
        // before calling setVideoConfig for it to take effect.
        AnyChatCoreSDK.SetSDKOptionInt(32, videoFps * 4);
        AnyChatCoreSDK.SetSDKOptionInt(38, 320);
        AnyChatCoreSDK.SetSDKOptionInt(39, 240);
        AnyChatCoreSDK.SetSDKOptionInt(34, 2);
        AnyChatCoreSDK.SetSDKOptionInt(105, 1);
    }
}
