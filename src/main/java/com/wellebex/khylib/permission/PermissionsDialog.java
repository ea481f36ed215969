/*
 * Shows a dialog that explains a permission and cannot be cancelled, with the wording and
 * permissions picked by a type string. Only the grant button goes on to request those runtime
 * permissions under the caller's request code. The callback field is read when a button is
 * pressed, so it can be set any time before the click. With no callback set, the grant button
 * still requests the permissions.
 */
package com.wellebex.khylib.permission;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;

import androidx.core.app.ActivityCompat;

/**
 * 权限说明对话框，同意后申请权限
 */
public class PermissionsDialog {

    private PermissionsDialogCallback callback;

    public void setCallback(PermissionsDialogCallback callback) {
        this.callback = callback;
    }

    public void show(final Activity activity, String type, final int requestCode) {
        final String[] permissions;
        String msg;
        // Types are compared exactly: "video0" asks for camera and microphone, "video1" for the
        // microphone only and "video2" for the camera only. Any other value, null included, falls
        // through to the storage permission.
        if ("video0".equals(type)) {
            permissions = new String[]{Manifest.permission.CAMERA, Manifest.permission.RECORD_AUDIO};
            msg = "视频见证需要使用相机和麦克风权限";
        } else if ("video1".equals(type)) {
            permissions = new String[]{Manifest.permission.RECORD_AUDIO};
            msg = "视频见证需要使用麦克风权限";
        } else if ("video2".equals(type)) {
            permissions = new String[]{Manifest.permission.CAMERA};
            msg = "视频见证需要使用相机权限";
        } else {
            permissions = new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE};
            msg = "数字证书需要使用存储权限";
        }
        // Because the dialog cannot be cancelled, the back key does nothing here, so the user must
        // press one of the two buttons.
        new AlertDialog.Builder(activity)
                .setTitle("权限申请")
                .setMessage(msg)
                .setCancelable(false)
                .setPositiveButton("去授权", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        if (callback != null) {
                            // Result 1 is reported before the request is made. The callback
                            // therefore runs while the system prompt is still pending. The grant
                            // outcome arrives later through the activity's
                            // onRequestPermissionsResult with the same requestCode.
                            callback.result(1);
                        }
                        ActivityCompat.requestPermissions(activity, permissions, requestCode);
                    }
                })
                .setNegativeButton("拒绝", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        if (callback != null) {
                            // Refusal reports 2 and requests nothing.
                            callback.result(2);
                        }
                    }
                })
                .show();
    }
}
