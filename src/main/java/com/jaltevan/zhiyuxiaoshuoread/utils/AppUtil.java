/*
 * Resolves a device identifier in three tiers: a value cached in the SP_NAME preferences under
 * REGISTER_DEVICE_ID, then the telephony device id, then an MD5 hash built from build properties.
 * Only the first two tiers persist their result. MiitHelper also writes an OAID into the same key,
 * and that value then wins on later calls.
 */
package com.jaltevan.zhiyuxiaoshuoread.utils;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Build;
import android.provider.Settings;
import android.telephony.TelephonyManager;
import android.text.TextUtils;

/**
 * 程序公共方法类
 *
 */
public class AppUtil {
    /**
     * 设置设备id机号
     * @param ctx
     * @param deviceId
     */
    public static void  saveDeviceId(Context ctx, String deviceId){
        SharedPreferences sp = ctx.getSharedPreferences(Constants.SP_NAME,Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = sp.edit();

        editor.putString("REGISTER_DEVICE_ID", deviceId);
        // commit writes synchronously, so a following getDeviceId in the same process sees the new
        // value.
        editor.commit();// 提交修改
    }

    /**
     * 获取设备id机号
     * @param ctx
     */
    public static String getDeviceId(Context ctx){
        SharedPreferences preferences = ctx.getSharedPreferences(Constants.SP_NAME,Context.MODE_PRIVATE);
        String deviceId = preferences.getString("REGISTER_DEVICE_ID", "");
        if(!TextUtils.isEmpty(deviceId)) {
            return  deviceId;
        }else{
            deviceId = ((TelephonyManager)ctx.getSystemService(Context.TELEPHONY_SERVICE)).getDeviceId();
            if(!TextUtils.isEmpty(deviceId)) {
                saveDeviceId(ctx, deviceId);
                return  deviceId;
            }else{
                try
                {
                    // The hashed fallback is not saved, so it is recomputed on each call; any
                    // exception while building it yields the fixed fallback string instead.
                    deviceId = getPseudo(ctx);
                } catch (Exception ex)
                {
                    deviceId = "111111";
                }

                return deviceId;
            }
        }
    }

    private static String getPseudo(Context ctx)
    {
        String m_szAndroidID = Settings.System.getString(ctx.getContentResolver(), Settings.System.ANDROID_ID);
        String m_szSerial = Build.SERIAL;

        String m_szLongID = "35:";
        // Each property contributes only its length mod 10: a 7-character brand adds "7:", a
        // 12-character one adds "2:". The ANDROID_ID and serial are appended afterwards without
        // reduction.
        m_szLongID += (Build.BOARD.length() % 10) + ":";
        m_szLongID += (Build.BRAND.length() % 10) + ":";
        m_szLongID += (Build.CPU_ABI.length() % 10) + ":";
        m_szLongID += (Build.DEVICE.length() % 10) + ":";
        m_szLongID += (Build.DISPLAY.length() % 10) + ":";
        m_szLongID += (Build.HOST.length() % 10) + ":";
        m_szLongID += (Build.ID.length() % 10) + ":";
        m_szLongID += (Build.MANUFACTURER.length() % 10) + ":";
        m_szLongID += (Build.MODEL.length() % 10) + ":";
        m_szLongID += (Build.PRODUCT.length() % 10) + ":";
        m_szLongID += (Build.TAGS.length() % 10) + ":";
        m_szLongID += (Build.TYPE.length() % 10) + ":";
        m_szLongID += (Build.USER.length() % 10) + ":"; //13 位
        m_szLongID += m_szAndroidID + m_szSerial;

        // 取 md5 摘要
        return MD5Util.md5(m_szLongID);
    }

}
