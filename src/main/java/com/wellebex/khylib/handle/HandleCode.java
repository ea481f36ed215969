package com.wellebex.khylib.handle;

/**页面状态
 * 所有页面状态编码
 *
 */
public class HandleCode {
    /**
     * All codes are negative so they stay apart from any non-negative what values other senders
     * might post to the same handler.
     */
    public static final int  LOAD_PAGE_FINSH = -100; //页面加载完成，需要移除loadingView
    public static final int  CALLBACK_PAGE_FINSH = -101;//返回页面加载完成，需要移除loadingView,让页面可见
    public static final int  LOAD_PAGE_ERROR = -102; //页面加载异常

    //刷新页面
    public static final int  RE_LOAD_PAGE = -103;

    //同步cookie，data "cookies" 为开户地址返回的Set-Cookie
    public static final int  SYNC_COOKIES = -104;

    public static final int  EXIT_APP = -999;   //退出客户端
}
