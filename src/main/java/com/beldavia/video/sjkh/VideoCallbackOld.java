package com.beldavia.video.sjkh;

import java.io.Serializable;

/**
 * 视频见证结果回调：1 已认证，2 视频结束或失败，3 未认证。随 Intent 传给视频页面，所以可序列化
 */
public interface VideoCallbackOld extends Serializable {

    /**
     * Implementations, and anything they capture, must be serializable so the callback can travel
     * inside the Intent.
     */
    void call(int status);
}
