/*
 * Asks the MSA identifier SDK for device ids and reacts to its answer. getDeviceIds stores the
 * context, calls MdidSdkHelper.InitSdk with this object as listener, and logs the returned code
 * and elapsed milliseconds; the SDK later calls OnSupport. There, on API 29 and up, a non-empty
 * OAID is saved through AppUtil.saveDeviceId, replacing the id AppUtil.getDeviceId returns. A text
 * summary of all four ids then goes to the AppIdsUpdater.
 */
package com.jaltevan.zhiyuxiaoshuoread.utils;

import android.content.Context;
import android.os.Build;
import android.text.TextUtils;
import android.util.Log;

import com.bun.miitmdid.core.IIdentifierListener;
import com.bun.miitmdid.core.MdidSdk;
import com.bun.miitmdid.core.MdidSdkHelper;
import com.bun.miitmdid.supplier.IdSupplier;

/**
 * 通过 MSA SDK 获取设备标识（OAID 等），结果在回调中返回
 */
public class MiitHelper implements IIdentifierListener {
    public interface AppIdsUpdater {
        void OnIdsAvalid(String ids);
    }

    private AppIdsUpdater _listener;

    private Context mContext;

    public MiitHelper(AppIdsUpdater callback) {
        _listener = callback;
    }

    public void getDeviceIds(Context cxt) {
        // Must be set before InitSdk, because OnSupport uses it to save the OAID.
        mContext = cxt;
        long startTime = System.currentTimeMillis();
        int errCode = CallFromReflect(cxt);
        Log.d("qxm", "return value: " + errCode + " offset:" + (System.currentTimeMillis() - startTime));
    }

    private int CallFromReflect(Context cxt) {
        return MdidSdkHelper.InitSdk(cxt, true, this);
    }

    private int DirectCall(Context cxt) {

        MdidSdk sdk = new MdidSdk();
        return sdk.InitSdk(cxt, this);
    }


    @Override
    public void OnSupport(boolean isSupport, IdSupplier _supplier) {
        if (_supplier == null) {
            return;
        }
        String oaid = _supplier.getOAID();
        String vaid = _supplier.getVAID();
        String aaid = _supplier.getAAID();
        String udid = _supplier.getUDID();

        // VERSION_CODES.P is 28, so the OAID is saved only from API 29 on.
        if (!TextUtils.isEmpty(oaid) && Build.VERSION.SDK_INT > Build.VERSION_CODES.P){
            AppUtil.saveDeviceId(mContext, oaid);
        }

        //拼接结果
        String result = "support: " + (isSupport ? "true" : "false") + "\n" +
                "UDID: " + udid + "\n" + "OAID: " + oaid + "\n" + "VAID: " + vaid + "\n" + "AAID: " + aaid + "\n";

        // 释放 supplier
        _supplier.shutDown();

        if (_listener != null){
            _listener.OnIdsAvalid(result);
        }
    }

}
