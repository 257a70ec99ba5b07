package com.jaltevan.zhiyuxiaoshuoread.utils;

import android.app.Activity;
import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Color;
import android.os.Build;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;

public class StatusBarUtil {
    /**
     * From LOLLIPOP on, lays the window out under the status bar, which the activity covers with
     * its own placeholder view. The bar becomes transparent, or takes the theme's status-bar colour
     * when useThemeStatusBarColor is set; keepStatusBarColor leaves its colour as it is.
     */
    public static void setStatusBar(Activity activity, boolean useThemeStatusBarColor, boolean keepStatusBarColor) {
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP) {
            return;
        }
        Window window = activity.getWindow();
        window.clearFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS);
        window.addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);
        window.getDecorView().setSystemUiVisibility(View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN | View.SYSTEM_UI_FLAG_LAYOUT_STABLE);
        if (!keepStatusBarColor) {
            int color = Color.TRANSPARENT;
            if (useThemeStatusBarColor) {
                TypedArray array = activity.obtainStyledAttributes(new int[]{android.R.attr.statusBarColor});
                color = array.getColor(0, color);
                array.recycle();
            }
            window.setStatusBarColor(color);
        }
    }

    /**
     * The framework's status_bar_height in pixels, 0 where there is none.
     */
    public static int getStatusBarHeight(Context context) {
        int resourceId = context.getResources().getIdentifier("status_bar_height", "dimen", "android");
        return resourceId > 0 ? context.getResources().getDimensionPixelSize(resourceId) : 0;
    }
}
