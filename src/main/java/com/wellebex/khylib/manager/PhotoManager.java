package com.wellebex.khylib.manager;

import android.app.Dialog;
import android.content.Intent;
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
import androidx.core.content.FileProvider;

import com.beldavia.picture.R;
import com.beldavia.picture.activity.CardCameraActivity;
import com.beldavia.picture.manager.CodeManager;
import com.google.zxing.client.android.CaptureActivity;
import com.wellebex.khylib.picture.write.WritePadResult;

import util.FileUtils;
import util.ImageCompressUtils;
import util.UriUtils;

import java.io.File;

/**
 * Holds a single shared instance. The activity it uses is whichever one was passed to initInstance
 * last.
 */
public class PhotoManager {

    private static AppCompatActivity activity;

    private static PhotoManager instance;

    public static PhotoManager initInstance(AppCompatActivity activity) {
        if (instance == null) {
            instance = new PhotoManager();
        }
        // The activity is replaced on every call, so later dialogs and intents attach to the
        // newest caller.
        PhotoManager.activity = activity;
        return instance;
    }

    private String currentName;

    private String currentPath;

    private int currentCamera;

    private WritePadResult writePadResult;

    public void setWritePadResult(WritePadResult writePadResult) {
        this.writePadResult = writePadResult;
    }

    /**
     * Returns "" when there is no path or the code is not camera/library. It returns "-1" when the
     * file is missing, empty, or has no ".jpg" in its name, and otherwise the compressed image
     * path.
     */
    public String getImageResultByData(int requestCode, int resultCode, Intent data, int compressWidth, int compressHeight, int quality) {
        String imgPath = "";
        if (requestCode == CodeManager.REQUEST_CAMERA_CODE || requestCode == CodeManager.REQUEST_LIB_CODE) {
            //相机
            String imgUri = getResultByData(requestCode, resultCode, data);
            if (!"".equals(imgUri)) {
                try {
                    File tempFile = new File(imgUri);
                    // The ".jpg" check matches anywhere in the name, not just at the end.
                    if(tempFile.exists() && tempFile.length()>0 && tempFile.getName().toLowerCase().indexOf(".jpg")>-1){
                        imgPath = ImageCompressUtils.compress(tempFile,compressWidth,compressHeight,quality);
                    }else{
                        imgPath = "-1";
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }
        return imgPath;
    }

    public String getResultByData(int requestCode, int resultCode, Intent data) {
        String result = "";
        if (requestCode == CodeManager.REQUEST_CAMERA_CODE || requestCode == CodeManager.REQUEST_LIB_CODE) {
            //相机
            if (requestCode == CodeManager.REQUEST_LIB_CODE) {
                //相册
                if (data == null) {
                    return "";
                }
                try {
                    Uri uri = data.getData();
                    return UriUtils.getPath(activity, uri);
                } catch (Exception e) {
                    e.printStackTrace();
                }
            } else {
                try {
                    // The camera result is rebuilt from currentName instead of the intent. That
                    // only works if the base path has not changed since takePicture ran, and if
                    // currentName was set.
                    return FileUtils.getBasePath() + "/img/" + currentName + ".jpg";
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
                        // The QR result comes back in the "result" extra. It stays "" when data is
                        // null.
                        result = data.getStringExtra("result");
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
        Intent intent = new Intent(Intent.ACTION_PICK, null);
        intent.setDataAndType(
                MediaStore.Images.Media.EXTERNAL_CONTENT_URI, "image/*");
        activity.startActivityForResult(intent, CodeManager.REQUEST_LIB_CODE);
    }

    public void photoSelectDialog(final String name,final int camera){
        // saveDir plus fileName here must agree with the path rebuilt in getResultByData.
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
        // Setting y to the full screen height pushes the dialog to the bottom edge.
        lp.y = height;
        lp.width = ViewGroup.LayoutParams.MATCH_PARENT;
        lp.height = ViewGroup.LayoutParams.WRAP_CONTENT;
        menuDialog.onWindowAttributesChanged(lp);
        menuDialog.setCanceledOnTouchOutside(true);
        Button btn_Camera = (Button) layout.findViewById(R.id.btn_Camera);
        Button btn_Gallery = (Button) layout.findViewById(R.id.btn_Gallery);
        Button btn_Cancel = (Button) layout.findViewById(R.id.btn_Cancel);
        if (!activity.isFinishing() && menuDialog != null && !menuDialog.isShowing()) {
            menuDialog.show();
        }
        btn_Camera.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                menuDialog.dismiss();
                takePicture(saveDir + fileName,camera);
            }
        });
        btn_Gallery.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                menuDialog.dismiss();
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
        Intent intent = new Intent(activity, CaptureActivity.class);
        activity.startActivityForResult(intent, CodeManager.REQUEST_QR_CODE);
    }

    /**
     * 权限授予后按上次的路径和方式拍照
     */
    public void takePicture() {
        takePicture(currentPath, currentCamera);
    }

    public void takePicture(String path, int camera) {
        currentPath = path;
        currentCamera = camera;
        FileUtils.preparePath(path);
        // currentName is taken from the path, so getResultByData can rebuild it later. It assumes
        // the path lies under the base path's "/img/" directory.
        currentName = FileUtils.getNameWithoutExtension(path);
        Intent intent = null;
        // 0 uses the system camera app and 1 uses an in-app camera screen. Any other value returns
        // without starting anything.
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
        activity.startActivityForResult(intent, CodeManager.REQUEST_CAMERA_CODE);
    }
}
