package com.beldavia.picture.manager;

/**
 * Request codes must stay distinct from one another, since onActivityResult tells the flows apart
 * by this value alone.
 */
public class CodeManager {

    //本地打开相机的请求码
    public static final int REQUEST_CAMERA_CODE = 9990;
    //本地打开图片的请求码
    public static final int REQUEST_LIB_CODE  = 9991;
    //本地打开二维码的请求码
    public static final int REQUEST_QR_CODE  = 9992;

    //打开相机的请求权限码
    public static final int REQUEST_CAMERA_PER_CODE  = 7770;
    //存储的请求权限码
    public static final int REQUEST_STORAGE_PER_CODE  = 7771;

    public static final String BELDAVIA_SDK_VERSION = "20181101";
}
