package com.beldavia.video.common;

import java.io.Serializable;
import java.util.Map;

/**
 * 回调接口
 *
 */
public interface VideoCallback extends Serializable {

    /**
     * 初始化视频用户信息返回结果
     * @param retCode
     */
    void login(int retCode);

    /**
     * 视频队列返回信息
     * @param queueInfo
     */
    void queue(Map<String, Object> queueInfo);

    /**
     * 视频主动请求用户信息返回结果
     * @param state
     */
    void callVideo(int state);

    /**
     * 视频开始信息返回
     * @param state
     * @param info
     */
    void video(int state, Map<String, Object> info);

    /**
     * 给应用返回错误信息
     * @param errorInfo
     */
    void errorInfo(String errorInfo);
}
