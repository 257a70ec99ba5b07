/*
 * Starts per-process setup. onCreate keeps this instance in a static field for getApplication,
 * begins X5 WebView core initialization with a callback that only logs, and then runs the
 * device-identifier setup. That setup calls JLibrary.InitEntry and then asks MiitHelper for
 * identifiers. MiitHelper's own callback may write an OAID into the preferences that
 * AppUtil.getDeviceId reads later.
 */
package com.jaltevan.zhiyuxiaoshuoread;

import android.app.Application;
import android.os.Build;
import android.util.Log;

import com.bun.miitmdid.core.JLibrary;
import com.tencent.smtt.sdk.QbSdk;
import com.jaltevan.zhiyuxiaoshuoread.utils.MiitHelper;

public class MApplication extends Application {
    /**
     * Set in onCreate, so getApplication returns null before the application's onCreate has run.
     */
    private static MApplication mApplication;
    private static boolean sInitJLibrary = false;

    public static MApplication getApplication(){
        return mApplication;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        mApplication = this;
        initX5WebView();
        initDeviceSdk(this);
    }

    private void initDeviceSdk(Application application) {
        // JELLY_BEAN is API 16, so this runs on API 17 and up; the static flag turns a second call
        // in the same process into a no-op.
        if (Build.VERSION.SDK_INT > Build.VERSION_CODES.JELLY_BEAN && !sInitJLibrary) {
            JLibrary.InitEntry(application);
            new MiitHelper(new MiitHelper.AppIdsUpdater() {
                @Override
                public void OnIdsAvalid(String ids) {

                }
            }).getDeviceIds(application);

            sInitJLibrary = true;

        }
    }

    private void initX5WebView() {

        QbSdk.PreInitCallback cb = new QbSdk.PreInitCallback() {

            @Override
            public void onViewInitFinished(boolean loaded) {
                Log.d("app", "开启TBS===X5加速成功");
            }

            @Override
            public void onCoreInitFinished() {
                Log.d("app", "开启TBS===X5加速失败");
            }
        };

        //x5内核初始化接口
        QbSdk.initX5Environment(getApplicationContext(),  cb);

    }
}
