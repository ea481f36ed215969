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

    // Permission request codes: BeldaviaMainActivity.onRequestPermissionsResult resumes
    // 7700-7702 with takePicture(), 7703 with libPicture(), 7704 with qrCode().
    //打开相机的请求权限码（系统相机）
    public static final int REQUEST_CAMERA_PER_CODE  = 7700;
    //打开应用内相机的请求权限码
    public static final int REQUEST_CARD_CAMERA_PER_CODE  = 7701;
    //存储的请求权限码（拍照写入存储）
    public static final int REQUEST_STORAGE_PER_CODE  = 7702;
    //相册的请求权限码
    public static final int REQUEST_LIB_PER_CODE  = 7703;
    //扫一扫的请求权限码
    public static final int REQUEST_QR_PER_CODE  = 7704;

    public static final String BELDAVIA_SDK_VERSION = "20181101";
}
