/*
 * Starts picture sources for an activity and turns their results into strings: the system camera,
 * the in-app CardCameraActivity, the gallery, a QR scanner, and a signature pad. initInstance must
 * come first; it stores the activity in a static field that every later call uses. Each starter
 * checks permissions through hasPermissions. If one is missing, the starter only requests it and
 * returns, and the permission callback must call it again; the no-arg takePicture reuses the
 * stored path and mode for this. The activity then passes onActivityResult data to getResultByData
 * or getImageResultByData, and for camera requests these return the path remembered by
 * takePicture.
 */
package com.wellebex.khylib.manager;

import android.Manifest;
import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Build;
import android.provider.MediaStore;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;

import androidx.appcompat.app.AppCompatActivity;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;
import androidx.core.content.FileProvider;

import com.beldavia.picture.R;
import com.beldavia.picture.activity.CardCameraActivity;
import com.beldavia.picture.manager.CodeManager;
import com.google.zxing.client.android.CaptureActivity;
import com.wellebex.khylib.picture.write.WritePadDialog;
import com.wellebex.khylib.picture.write.WritePadResult;

import util.FileUtils;
import util.ImageCompressUtils;
import util.UriUtils;

import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;

public class PhotoManager {

    /**
     * This field is static and replaced by every initInstance call, so dialogs, permission
     * requests and activity starts all go to the activity passed last.
     */
    private static AppCompatActivity activity;

    private static PhotoManager instance;

    /**
     * Call this before any other method, since they all use activity; FileUtils is initialised
     * with the same activity.
     */
    public static PhotoManager initInstance(AppCompatActivity activity) {
        if (instance == null) {
            instance = new PhotoManager();
        }
        PhotoManager.activity = activity;
        FileUtils.init(activity);
        return instance;
    }

    private String currentName;

    /**
     * takePicture(path, camera) sets these before any permission check, so the no-arg retry and
     * getResultByData both see the requested path.
     */
    private String currentPath;

    private int currentCamera;

    /**
     * Receives the signature pad's output; while it is null, that output is dropped.
     */
    private WritePadResult writePadResult;

    public void setWritePadResult(WritePadResult writePadResult) {
        this.writePadResult = writePadResult;
    }

    /**
     * Returns "" when there is no path, the camera was cancelled or the code is not camera/library.
     * It returns "-1" when the file is missing, empty, or not a JPEG (judged by its content, so
     * ".jpeg" and extension-less gallery files pass), and otherwise the compressed image as base64.
     */
    public String getImageResultByData(int requestCode, int resultCode, Intent data, int compressWidth, int compressHeight, int quality) {
        String imgPath = "";
        if (requestCode == CodeManager.REQUEST_CAMERA_CODE || requestCode == CodeManager.REQUEST_LIB_CODE) {
            //相机
            String imgUri = getResultByData(requestCode, resultCode, data);
            if (!"".equals(imgUri)) {
                try {
                    File tempFile = new File(imgUri);
                    if (tempFile.exists() && tempFile.length() > 0 && isJpeg(tempFile)) {
                        imgPath = ImageCompressUtils.compress(tempFile,compressWidth,compressHeight,quality);
                    }else{
                        imgPath = "-1";
                    }
                } catch (Exception e) {
                    // An exception while compressing is only logged, and the method then returns
                    // "", not "-1".
                    e.printStackTrace();
                }
            }
        }
        return imgPath;
    }

    /** JPEG files start with the SOI marker FF D8 FF. */
    private static boolean isJpeg(File file) {
        byte[] head = new byte[3];
        try (InputStream in = new FileInputStream(file)) {
            // Java bytes are signed, so each one is masked before comparing; a file shorter than 3
            // bytes reads fewer bytes and fails the test.
            return in.read(head) == 3 && (head[0] & 0xFF) == 0xFF && (head[1] & 0xFF) == 0xD8 && (head[2] & 0xFF) == 0xFF;
        } catch (Exception e) {
            // An unreadable file counts as not JPEG, which gives "-1" above.
            return false;
        }
    }

    public String getResultByData(int requestCode, int resultCode, Intent data) {
        String result = "";
        // Camera and gallery codes yield a file path, the QR code yields the scanned text, and any
        // other code yields "".
        if (requestCode == CodeManager.REQUEST_CAMERA_CODE || requestCode == CodeManager.REQUEST_LIB_CODE) {
            //相机
            if (requestCode == CodeManager.REQUEST_LIB_CODE) {
                //相册
                if (data == null) {
                    // A cancelled pick delivers no Intent.
                    return "";
                }
                try {
                    Uri uri = data.getData();
                    // If resolving the Uri throws, the method falls through to the empty result
                    // below.
                    return UriUtils.getPath(activity, uri);
                } catch (Exception e) {
                    e.printStackTrace();
                }
            } else {
                // The system camera answers RESULT_OK, CardCameraActivity 1; anything else
                // (back, cancel 321) is no picture.
                if (resultCode != Activity.RESULT_OK && resultCode != 1) {
                    return "";
                }
                try {
                    // The picture is where takePicture asked it to be written.
                    return currentPath;
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
            return result;
        } else {
            switch (requestCode) {
                case CodeManager.REQUEST_QR_CODE:
                    //获取扫描二维码结果
                    if (data != null) {
                        // A missing "result" extra becomes "".
                        result = data.getStringExtra("result");
                        if (result == null) {
                            result = "";
                        }
                    }
                    break;
                default:
                    break;
            }
        }
        return result;
    }

    /**
     * 本地选择
     */
    public void libPicture() {
        // When a permission is missing, this only requests it; the grant callback has to call
        // libPicture again.
        if (!hasPermissions(CodeManager.REQUEST_LIB_PER_CODE, libPermissions())) {
            return;
        }
        // The picked image comes back as a content Uri in the result Intent under
        // REQUEST_LIB_CODE.
        Intent intent = new Intent(Intent.ACTION_PICK, null);
        intent.setDataAndType(
                MediaStore.Images.Media.EXTERNAL_CONTENT_URI, "image/*");
        activity.startActivityForResult(intent, CodeManager.REQUEST_LIB_CODE);
    }

    /**
     * Asks for the permissions still missing, with the code BeldaviaMainActivity resumes from in
     * onRequestPermissionsResult; true when all are held already.
     */
    private boolean hasPermissions(int requestCode, String... permissions) {
        // From API 29 libPermissions is empty, so the loop adds nothing and the method answers
        // true without asking.
        List<String> missing = new ArrayList<>();
        for (String permission : permissions) {
            if (ContextCompat.checkSelfPermission(activity, permission) != PackageManager.PERMISSION_GRANTED) {
                missing.add(permission);
            }
        }
        if (missing.isEmpty()) {
            return true;
        }
        // Only the permissions still denied are requested, under the caller's code.
        ActivityCompat.requestPermissions(activity, missing.toArray(new String[0]), requestCode);
        return false;
    }

    /** Gallery files are read as a stream (UriUtils); only before API 29 by path from storage. */
    private static String[] libPermissions() {
        return Build.VERSION.SDK_INT < Build.VERSION_CODES.Q
                ? new String[]{Manifest.permission.READ_EXTERNAL_STORAGE} : new String[0];
    }

    /** Camera, and before API 29 the shared storage the picture is written to. */
    private static String[] cameraPermissions() {
        return Build.VERSION.SDK_INT < Build.VERSION_CODES.Q
                ? new String[]{Manifest.permission.CAMERA, Manifest.permission.WRITE_EXTERNAL_STORAGE}
                : new String[]{Manifest.permission.CAMERA};
    }

    /**
     * select 0: system camera or gallery; 1: in-app camera or gallery; 2: the signature pad, whose
     * picture goes to the WritePadResult set with setWritePadResult.
     */
    public void photoSelectDialog(final String name,final int camera){
        // Mode 2 never shows the chooser and stores no path, so its picture arrives only through
        // writePadResult.
        if (camera == 2) {
            this.currentName = name;
            new WritePadDialog(activity, new WritePadResult() {
                @Override
                public void result(String data) {
                    // read when the pad is confirmed: the caller sets it after opening the pad
                    if (writePadResult != null) {
                        writePadResult.result(data);
                    }
                }
            }).show();
            return;
        }
        // For example, name "card" gives FileUtils.getBasePath() + "/img/card.jpg" as the camera
        // target.
        final String saveDir = FileUtils.getBasePath() + "/img/";
        final String fileName = (name + ".jpg");
        this.currentName = name;
        LayoutInflater inflater = activity.getLayoutInflater();
        View layout = inflater.inflate(R.layout.photo_select_dialog, null);
        layout.bringToFront();
        final Dialog menuDialog = new Dialog(activity,R.style.transparentFrameWindowStyle);
        menuDialog.setContentView(layout, new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
        Window dialogWindow = menuDialog.getWindow();
        dialogWindow.setWindowAnimations(R.style.main_menu_animstyle);
        WindowManager.LayoutParams lp = dialogWindow.getAttributes();
        lp.x = 0;
        int height  = activity.getWindowManager().getDefaultDisplay().getHeight();
        lp.y = height;
        lp.width = ViewGroup.LayoutParams.MATCH_PARENT;
        lp.height = ViewGroup.LayoutParams.WRAP_CONTENT;
        menuDialog.onWindowAttributesChanged(lp);
        menuDialog.setCanceledOnTouchOutside(true);
        Button btn_Camera = layout.findViewById(R.id.btn_Camera);
        Button btn_Gallery = layout.findViewById(R.id.btn_Gallery);
        Button btn_Cancel = layout.findViewById(R.id.btn_Cancel);
        if (!activity.isFinishing() && menuDialog != null && !menuDialog.isShowing()) {
            menuDialog.show();
        }
        btn_Camera.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                menuDialog.dismiss();
                // camera is the mode passed to photoSelectDialog: 0 selects the system camera and
                // 1 the in-app one.
                takePicture(saveDir + fileName,camera);
            }
        });
        btn_Gallery.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                menuDialog.dismiss();
                // The gallery ignores name and mode; its result comes from the picked Uri, not
                // from saveDir.
                libPicture();
            }
        });
        btn_Cancel.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                menuDialog.dismiss();
            }
        });
    }

    public void qrCode() {
        // Scanning needs only the CAMERA permission.
        if (!hasPermissions(CodeManager.REQUEST_QR_PER_CODE, Manifest.permission.CAMERA)) {
            return;
        }
        Intent intent = new Intent(activity, CaptureActivity.class);
        activity.startActivityForResult(intent, CodeManager.REQUEST_QR_CODE);
    }

    /**
     * 权限授予后按上次的路径和方式拍照
     */
    public void takePicture() {
        // This only makes sense after takePicture(path, camera) has stored a path and a mode.
        takePicture(currentPath, currentCamera);
    }

    public void takePicture(String path, int camera) {
        currentPath = path;
        currentCamera = camera;
        FileUtils.preparePath(path);
        currentName = FileUtils.getNameWithoutExtension(path);
        // Only modes 0 and 1 need permissions. Any other mode returns below without starting
        // anything.
        if (camera == 0 || camera == 1) {
            // Mode 0 uses 7700 and mode 1 uses 7701, so the permission callback knows which flow
            // to resume.
            int code = camera == 0 ? CodeManager.REQUEST_CAMERA_PER_CODE : CodeManager.REQUEST_CARD_CAMERA_PER_CODE;
            if (!hasPermissions(code, cameraPermissions())) {
                return;
            }
        }
        Intent intent = null;
        if (camera == 0) {
            // 通过相机拍照
            intent = new Intent("android.media.action.IMAGE_CAPTURE");
            Uri uri = null;
            File file = new File(path);
            // 将拍照结果保存至指定文件的Uri中，不保留在相册中
            file.getParentFile().mkdirs();
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
                uri = FileProvider.getUriForFile(activity, activity.getPackageName()+".fileprovider", file);
            } else {
                uri = Uri.fromFile(file);
            }
            intent.putExtra(MediaStore.EXTRA_OUTPUT, uri);
        } else if (camera == 1) {
            // 通过相机拍照
            intent = new Intent();
            intent.putExtra("dirAndFile", path);
            // CardCameraActivity gets the target path as "dirAndFile".
            intent.setClass(activity,CardCameraActivity.class);
        } else {
            return;
        }
        // Both camera modes share REQUEST_CAMERA_CODE. getResultByData accepts either's success
        // code: RESULT_OK from the system camera or 1 from CardCameraActivity.
        activity.startActivityForResult(intent, CodeManager.REQUEST_CAMERA_CODE);
    }
}
