/*
 * Shows a splash overlay above an X5 WebView, runs the runtime-permission chain, and then loads
 * one fixed H5 page. onCreate wires up the WebView, then getPermissions either loads at once
 * (below API 23) or hands the permission list to SplashPermissionHelp. The helper's final callback
 * adds a MIUI phone-state check before startLoadH5. Permission and activity results are forwarded
 * to that helper, which drives each next step. The page can call two methods through the blAndroid
 * bridge; both answer only while the current page's host, tracked in mPageHost by onPageStarted,
 * matches the fixed URL's host.
 */
package com.jaltevan.zhiyuxiaoshuoread;

import android.Manifest;
import android.app.AlertDialog;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.provider.Settings;
import android.view.KeyEvent;
import android.view.View;
import android.webkit.JavascriptInterface;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;

import com.tencent.smtt.export.external.interfaces.SslError;
import com.tencent.smtt.export.external.interfaces.SslErrorHandler;
import com.tencent.smtt.sdk.WebView;
import com.tencent.smtt.sdk.WebViewClient;
import com.jaltevan.zhiyuxiaoshuoread.utils.AppUtil;
import com.jaltevan.zhiyuxiaoshuoread.utils.OSUtils;
import com.jaltevan.zhiyuxiaoshuoread.utils.SplashPermissionHelp;
import com.jaltevan.zhiyuxiaoshuoread.utils.StatusBarUtil;
import com.jaltevan.zhiyuxiaoshuoread.utils.xfive.X5WebView;

import java.util.List;

public class SplashActivity extends AppCompatActivity {

    /**
     * Request codes for the two runtime permissions; the helper passes them to requestPermissions
     * and reports a grant back through onApplyOnPermission with the same code.
     */
    public static final int READ_PHONE_STATE_CODE = 18;

    public static final int WRITE_EXTERNAL_STORAGE_CODE= 19;

    private X5WebView webView;

    private Context mContext;

    private LinearLayout SplashBg;

    private View statusBar;

    private String deviceId;

    /**
     * Window in milliseconds within which a second back press may leave; see onKeyDown.
     */
    private long exitInterval = 2000;

    private SplashPermissionHelp splashPermissionHelp;

    /**
     * Loaded by startLoadH5; its host is also the only host isAppPage accepts for the bridge
     * methods.
     */
    private static String mWebUrl = "https://h5.novel-reader.example/?alipay=1&loginSource=zhiyuxiaoshuoapp";

    /**
     * Host of the page whose load most recently started; volatile so the bridge methods read the
     * value onPageStarted last wrote. It stays null until the first page starts, which makes
     * isAppPage false.
     */
    private volatile String mPageHost;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_splash);

        initView();
        getPermissions();
    }

    private void initView() {
        webView = findViewById(R.id.web_view);
        SplashBg = findViewById(R.id.splash_bg);
        statusBar = findViewById(R.id.status_bar);
        StatusBarUtil.setStatusBar(this, false,false);
        // The cast requires the status-bar view to sit in a RelativeLayout; its height is then set
        // to whatever getStatusBarHeight reports.
        RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams) statusBar.getLayoutParams();
        params.height = StatusBarUtil.getStatusBarHeight(this);
        statusBar.setLayoutParams(params);

        mContext = this;

        webView.setWebViewClient(new WebViewClient() {
            @Override
            public boolean shouldOverrideUrlLoading(WebView webView, String url) {
                // Every branch ends by returning true, so the WebView never loads a URL on its
                // own. http and https links are loaded explicitly through loadUrl, payment schemes
                // go to external apps, and anything else is dropped.
                if (url.startsWith("weixin://wap/pay?")) {
                    Intent intent = new Intent();
                    intent.setAction(Intent.ACTION_VIEW);
                    intent.setData(Uri.parse(url));
                    startActivity(intent);
                    return true;
                } else if(url.startsWith("alipays:") || url.startsWith("alipay")) {
                    try {
                        startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(url)));
                    } catch (Exception e) {
                        Toast.makeText(mContext, "未检测到支付宝客户端，请安装后重试。",
                                Toast.LENGTH_SHORT).show();
                    }
                    return true;
                }else if(url.startsWith("http") || url.startsWith("https")){
                    webView.loadUrl(url);
                }

                return true;
            }
            @Override
            public void onReceivedSslError(WebView webView, SslErrorHandler handler, SslError error) {
                //证书有误时不继续加载
                handler.cancel();
            }

            @Override
            public void onPageStarted(WebView webView, String url, Bitmap bitmap) {
                super.onPageStarted(webView, url, bitmap);
                // A null URL clears the host, so the bridge methods refuse to answer until a page
                // with a parseable host starts.
                mPageHost = url == null ? null : Uri.parse(url).getHost();
            }

            @Override
            public void onPageFinished(WebView webView, String url) {
                //关闭启动页
                SplashBg.setVisibility(View.GONE);
            }
        });

        // Exposes this activity to page scripts as blAndroid; only methods marked
        // @JavascriptInterface are callable, and each one checks isAppPage first.
        webView.addJavascriptInterface(this, "blAndroid");

    }

    public void getPermissions(){
        // Runtime permissions start at API 23, so older devices skip the helper and load the page
        // directly.
        if(Build.VERSION.SDK_INT < Build.VERSION_CODES.M){
            startLoadH5();
            return;
        }

        splashPermissionHelp = new SplashPermissionHelp(this);
        // The helper walks these in array order, one system request at a time, so phone state is
        // asked before storage.
        splashPermissionHelp.setPermissionModels(new SplashPermissionHelp.PermissionModel[]{
                new SplashPermissionHelp.PermissionModel("电话", Manifest.permission.READ_PHONE_STATE, "保存您的小说阅读进度及收藏小说的功能，需要读取手机信息的权限。如果没有授权将无法提供此服务。",
                        "不使用服务", "去授权",
                        READ_PHONE_STATE_CODE),
                new SplashPermissionHelp.PermissionModel("存储空间", Manifest.permission.WRITE_EXTERNAL_STORAGE, "为了节省您的流量，我们需要读写您的存储卡，临时保存一些数据",
                        "不在乎流量", "去授权",
                        WRITE_EXTERNAL_STORAGE_CODE),
        });
        splashPermissionHelp.isAllRequestedPermissionGranted();
        splashPermissionHelp.setOnApplyPermissionListener(new SplashPermissionHelp.OnApplyPermissionListener() {
            @Override
            public void onAfterApplyAllPermission() {
                // On MIUI (API 19 and up) the page loads only when OSUtils also reports phone
                // state as authorized. Otherwise the dialog either opens app settings or, on
                // cancel, closes the activity without loading.
                if(OSUtils.isMIUI() && Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT){
                    if(!OSUtils.isMIUReadPhoneStateAuthorized(SplashActivity.this)){
                        new AlertDialog.Builder(SplashActivity.this).setMessage("打开应用程序需要获取设备号权限，方便标识身份，请进入设置页面授予权限。").setPositiveButton("确定", new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                Intent intent = new Intent();
                                intent.setAction(Settings.ACTION_APPLICATION_DETAILS_SETTINGS);
                                intent.setData(Uri.fromParts("package", getPackageName(), null));
                                try{
                                    // With the helper's settings code, coming back re-runs these
                                    // checks and loads the page once they pass.
                                    startActivityForResult(intent, SplashPermissionHelp.REQUEST_OPEN_APPLICATION_SETTINGS_CODE);
                                }catch(ActivityNotFoundException e){
                                    finish();
                                }
                            }
                        }).setNegativeButton("取消", new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                finish();
                            }
                        }).show();
                        return;
                    }
                }

                startLoadH5();
            }

            @Override
            public void onApplyOnPermission(int requestCode) {

            }

            @Override
            public void onApplyFailure() {

            }
        });
        splashPermissionHelp.applyPermissions();
    }

    /**
     * 授权回调
     * @param requestCode
     * @param permissions
     * @param grantResults
     */
    @Override
    public void onRequestPermissionsResult(final int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        if(permissions.length > 0){
            switch (permissions[0]){
                case Manifest.permission.WRITE_EXTERNAL_STORAGE:

                    break;
                case Manifest.permission.READ_PHONE_STATE:

                    break;
                case Manifest.permission.ACCESS_FINE_LOCATION:

                    break;
            }
        }
        // The helper decides the next step from these results: another request, an explanation
        // dialog, or the final callback.
        splashPermissionHelp.onRequestPermissionsResult(requestCode, permissions, grantResults);
    }

    /**
     * 开始加载h5
     */
    private void startLoadH5() {
        // Caches the device id before loading, so getDeviceId_2 normally has a value by the time
        // the page can call it.
        deviceId = AppUtil.getDeviceId(this);
        webView.loadUrl(mWebUrl);
    }

    /**
     * Compares hosts case-insensitively, so a page whose host differs from the fixed URL's only in
     * letter case matches, while a subdomain or any other host does not. equalsIgnoreCase(null) is
     * false, so an unknown page host also fails.
     */
    private boolean isAppPage() {
        String appHost = Uri.parse(mWebUrl).getHost();
        return appHost != null && appHost.equalsIgnoreCase(mPageHost);
    }

    /**
     * Returns an empty string to pages on other hosts. On the app page it gives the cached id, or
     * asks AppUtil again if the cached value is empty.
     */
    @JavascriptInterface
    public String getDeviceId_2() {
        if (!isAppPage()) {
            return "";
        }
        return deviceId.isEmpty() ? AppUtil.getDeviceId(this) : deviceId;
    }

    /**
     * Reports whether the package com.tencent.mm is installed by scanning every installed package
     * name; pages on other hosts always get false.
     */
    @JavascriptInterface
    public boolean checkWxExist() {
        if (!isAppPage()) {
            return false;
        }
        List<PackageInfo> packageInfo=mContext.getPackageManager().getInstalledPackages(0);
        if(packageInfo!=null){
            for(int i=0;i<packageInfo.size();i++){
                if (packageInfo.get(i).packageName.equals("com.tencent.mm")){
                    return true;
                }
            }
        }
        return false;
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Both settings screens, the MIUI dialog's and the helper's own, return here with the
        // helper's code, which restarts the permission walk.
        splashPermissionHelp.onActivityResult(requestCode, resultCode, data);
    }

    /**
     * Starts at 0, so the first back press without WebView history is always outside the window
     * and only shows the toast.
     */
    private long mExitTime = 0;
    /**
     * Back first walks the WebView history. Otherwise a back press outside the 2000 ms window is
     * consumed and shows the toast; other keys keep their default. Example: press at 0 ms shows
     * the toast, at 1500 ms falls through to the default, at 2500 ms shows the toast again.
     */
    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event){
        // 是否触发按键为back键
        if(keyCode == KeyEvent.KEYCODE_BACK && webView.canGoBack()){
            // 网页返回上一层
            webView.goBack();
            return true;
        }else if(keyCode == KeyEvent.KEYCODE_BACK && (System.currentTimeMillis() - mExitTime) > exitInterval){
            mExitTime = System.currentTimeMillis();
            Toast.makeText(mContext, "再按一次退出" + getResources().getString(R.string.app_name), Toast.LENGTH_LONG).show();
            return true;
        }
        return super.onKeyDown(keyCode, event);
    }

}
