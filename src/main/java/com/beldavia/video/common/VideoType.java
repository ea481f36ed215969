package com.beldavia.video.common;

/**
 * 视频回调类型
 */
public class VideoType {
    public static final int CALL_EMP_AGREE = 1; // 坐席同意
    public static final int CALL_EMP_CANCLE = 2; // 坐席取消
    public static final int CALL_EMP_TIMEOUT = 3; // 呼叫超时
    public static final int CALL_EMP_EXCEPTION = 4; // 呼叫异常
    public static final int VIDEO_SESSION_START = 5; // 视频会话开始
    public static final int VIDEO_ENTER_ROOM = 6; // 进入房间
    public static final int VIDEO_SESSION_END = 7; // 视频会话结束
    public static final int QUEUE_NO = 8; // 不在队列中
    public static final int QUEUE_LEAVE = 9; // 离开队列
    public static final int QUEUE_QUARY = 10; // 查询队列
}
