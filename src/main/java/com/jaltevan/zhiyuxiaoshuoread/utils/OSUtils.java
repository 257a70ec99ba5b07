package com.jaltevan.zhiyuxiaoshuoread.utils;

import android.app.AppOpsManager;
import android.content.Context;
import android.text.TextUtils;

public class OSUtils {
    /**
     * MIUI is told by a non-empty ro.miui.ui.version.name. SystemProperties is hidden from apps,
     * so it is read by reflection; false when it cannot be read.
     */
    public static boolean isMIUI() {
        try {
            Class<?> systemProperties = Class.forName("android.os.SystemProperties");
            String name = (String) systemProperties.getMethod("get", String.class).invoke(null, "ro.miui.ui.version.name");
            return !TextUtils.isEmpty(name);
        } catch (Exception e) {
            return false;
        }
    }

    /**
     * MIUI can hold READ_PHONE_STATE back in its app-ops after the runtime grant; only
     * MODE_ALLOWED counts as authorized.
     */
    public static boolean isMIUReadPhoneStateAuthorized(Context context) {
        AppOpsManager appOpsManager = (AppOpsManager) context.getSystemService(Context.APP_OPS_SERVICE);
        return appOpsManager.checkOpNoThrow(AppOpsManager.OPSTR_READ_PHONE_STATE,
                context.getApplicationInfo().uid, context.getPackageName()) == AppOpsManager.MODE_ALLOWED;
    }
}
