package com.beldavia.app.sjkh.handle;

import android.app.Activity;

import java.io.Serializable;
import java.util.Map;

/**
 * 开户信息回调：宿主应用实现，作为 openAccountResponseHandler 传入
 */
public interface IOpenAccountResponseHandler extends Serializable {

    /**
     * 开户成功：idNo、clientName、mobiletelephone、bankAccount、source、timestamp
     */
    void resultHandler(Activity activity, Map<String, Object> info);

    void faultHandler(Activity activity, Map<String, Object> info);
}
