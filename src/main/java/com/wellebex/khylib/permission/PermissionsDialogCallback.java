package com.wellebex.khylib.permission;

/**
 * 权限说明对话框结果：1 去授权，2 拒绝
 */
public interface PermissionsDialogCallback {

    /**
     * 1 when the user chose to grant, 2 when the user refused.
     */
    void result(int result);
}
