/*
 * Starts the Tencent X5 web core on the IntentService worker thread whenever an intent arrives,
 * pre-initializing it only if the core is not yet up.
 */
package com.jaltevan.zhiyuxiaoshuoread.utils.xfive;

import android.app.IntentService;
import android.content.Intent;
import android.util.Log;

import com.tencent.smtt.sdk.QbSdk;

public class X5NetService extends IntentService {

    public static final String TAG = "x5webview";

    /**
     * Handed to initX5Environment; only the view-finished result is logged.
     */
    QbSdk.PreInitCallback cb = new QbSdk.PreInitCallback() {

        @Override
        public void onViewInitFinished(boolean loaded) {
            Log.d("X5",loaded + "");
            // x5內核初始化完成的回调
        }

        @Override
        public void onCoreInitFinished() {
        }
    };

    public X5NetService(String name) {
        // The given name is ignored; the worker thread is always named TAG.
        super(TAG);
    }

    public X5NetService(){
        super(TAG);
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        Log.d("X5","X5启动");
        initX5Web();
    }

    private void initX5Web() {

        // Skipping preInit avoids repeating core setup.
        if(!QbSdk.isTbsCoreInited()){
            QbSdk.preInit(this.getApplicationContext(),null);
        }
        QbSdk.initX5Environment(this.getApplicationContext(), cb);
    }
}
