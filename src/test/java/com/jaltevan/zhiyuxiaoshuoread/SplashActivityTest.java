/*
 * Robolectric tests that drive the splash activity through its start-up, its chain of
 * runtime-permission requests and its web view client, checking shadows rather than a device.
 * start() builds the activity, idles the main looper and unwraps the X5WebView into the platform
 * WebView whose shadow records loads, the client and back navigation. answer() then delivers
 * permission results the way the system would, under request code 18 for phone state and 19 for
 * storage, and idles so posted work runs. Tests expect phone state first, then storage, then the
 * page load, with dialogs and the settings screen on the way. The X5 SDK's threads outlive a test,
 * so every test ends by idling all loopers.
 */
package com.jaltevan.zhiyuxiaoshuoread;

import static android.os.Looper.getMainLooper;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.AlertDialog;
import android.app.AppOpsManager;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.os.Looper;
import android.view.KeyEvent;
import android.view.View;
import android.webkit.SslErrorHandler;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.bun.miitmdid.core.MdidSdkHelper;
import com.jaltevan.zhiyuxiaoshuoread.utils.AppUtil;
import com.jaltevan.zhiyuxiaoshuoread.utils.xfive.X5WebView;
import com.tencent.smtt.sdk.QbSdk;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowSystemProperties;
import org.robolectric.shadows.ShadowToast;

import java.lang.reflect.Field;

@RunWith(RobolectricTestRunner.class)
public class SplashActivityTest {
    /**
     * The activity is expected to load this URL once the permission flow ends; onPageStarted with
     * it counts as the app's own page, and any other URL does not.
     */
    private static final String APP_URL = "https://h5.novel-reader.example/?alipay=1&loginSource=zhiyuxiaoshuoapp";

    private SplashActivity activity;

    /**
     * Reset by every start(); assertions on loaded URLs, the client and going back read this
     * view's shadow.
     */
    private WebView systemWebView;

    /**
     * JUnit runs this after each test, failed ones too, so no test leaves X5 work pending.
     */
    @After
    public void letTheX5ThreadsFinish() {
        idleAllLoopers();
    }

    /**
     * The X5 SDK writes its settings from threads of its own. They finish before Robolectric resets
     * the shared state between tests, which would cut a pending write off and hang the next test.
     */
    public static void idleAllLoopers() {
        // Idling only the main looper would leave work queued on the SDK's own loopers.
        for (Looper looper : ShadowLooper.getAllLoopers()) {
            shadowOf(looper).idle();
        }
    }

    /** The launcher activity as the app starts it; README's start command runs this test. */
    @Test
    public void startsToTheSplashScreenAndAsksForThePhoneFirst() {
        // Nothing is granted here, so the first request must be for phone state.
        start();
        View statusBar = activity.findViewById(R.id.status_bar);
        int statusBarHeight = activity.getResources().getDimensionPixelSize(
                activity.getResources().getIdentifier("status_bar_height", "dimen", "android"));
        // Without this, the next check could pass with both heights at 0.
        assertTrue(statusBarHeight > 0);
        // The placeholder view takes the same framework dimen that
        // StatusBarUtil.getStatusBarHeight reads.
        assertEquals(statusBarHeight, statusBar.getLayoutParams().height);
        assertEquals(Color.TRANSPARENT, activity.getWindow().getStatusBarColor());
        View cover = activity.findViewById(R.id.splash_bg);
        assertEquals(View.VISIBLE, cover.getVisibility());
        assertEquals(Manifest.permission.READ_PHONE_STATE, lastRequestedPermission());

        // The client is called directly; finishing the app's page hides the splash cover.
        webViewClient().onPageFinished(systemWebView, APP_URL);
        assertEquals(View.GONE, cover.getVisibility());
    }

    @Test
    public void appStartSavesTheOaidAsTheDeviceId() throws Exception {
        // Earlier tests may already have run the application's start-up, so its static flag is
        // cleared to make onCreate initialise again, as in a new process.
        Field initJLibrary = MApplication.class.getDeclaredField("sInitJLibrary");
        initJLibrary.setAccessible(true);
        initJLibrary.set(null, false);
        // With the X5 flag cleared too, the true at the end can only come from this onCreate.
        forgetTheX5Environment();
        MApplication application = (MApplication) RuntimeEnvironment.getApplication();
        application.onCreate();

        String[] oaid = new String[1];
        // MdidSdkHelper keeps one OAID per process, so this call returns the value onCreate
        // stored.
        MdidSdkHelper.InitSdk(application, false, (isSupport, supplier) -> oaid[0] = supplier.getOAID());
        assertEquals(oaid[0], AppUtil.getDeviceId(application));
        assertTrue(QbSdk.getIsInitX5Environment());
    }

    @Test
    public void permissionFlowAsksPhoneThenStorageAndLoadsWhenAllAreHandled() {
        // From here on, Robolectric's permission checks report both permissions as granted.
        grantInTheSystem();
        start();
        // A granted phone answer leads straight to the storage request, and nothing is loaded yet.
        answer(Manifest.permission.READ_PHONE_STATE, 18, PackageManager.PERMISSION_GRANTED);
        assertEquals(Manifest.permission.WRITE_EXTERNAL_STORAGE, lastRequestedPermission());
        assertNull(shadowOf(systemWebView).getLastLoadedUrl());

        // A denied storage answer shows an explanation dialog instead of moving on.
        answer(Manifest.permission.WRITE_EXTERNAL_STORAGE, 19, PackageManager.PERMISSION_DENIED);
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        // The negative button skips storage; the idle runs the posted work that loads the page.
        dialog.getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
        shadowOf(getMainLooper()).idle();
        assertEquals(APP_URL, shadowOf(systemWebView).getLastLoadedUrl());
    }

    @Test
    public void miuiWithThePhoneHeldBackAsksForSettingsAndLoadsOnceItIsGranted() {
        // This makes OSUtils.isMIUI true, and MODE_IGNORED makes isMIUReadPhoneStateAuthorized
        // false even though the runtime grant is given.
        ShadowSystemProperties.override("ro.miui.ui.version.name", "V12");
        MApplication application = (MApplication) RuntimeEnvironment.getApplication();
        shadowOf(application.getSystemService(AppOpsManager.class)).setMode(AppOpsManager.OPSTR_READ_PHONE_STATE,
                application.getApplicationInfo().uid, application.getPackageName(), AppOpsManager.MODE_IGNORED);
        // Every permission is granted, yet the page must wait for the app-op.
        startAndGrantAll();
        assertNull(shadowOf(systemWebView).getLastLoadedUrl());

        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        // The positive button opens this package's app details screen in settings.
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        shadowOf(getMainLooper()).idle();
        Intent settings = shadowOf(activity).getNextStartedActivity();
        assertEquals(android.provider.Settings.ACTION_APPLICATION_DETAILS_SETTINGS, settings.getAction());
        assertEquals("package:com.jaltevan.zhiyuxiaoshuoread", settings.getDataString());
        // Allowing the app-op before the result returns means the recheck passes and the page
        // loads.
        shadowOf(application.getSystemService(AppOpsManager.class)).setMode(AppOpsManager.OPSTR_READ_PHONE_STATE,
                application.getApplicationInfo().uid, application.getPackageName(), AppOpsManager.MODE_ALLOWED);
        shadowOf(activity).receiveResult(settings, 0, null);
        shadowOf(getMainLooper()).idle();
        assertEquals(APP_URL, shadowOf(systemWebView).getLastLoadedUrl());
        // The same dialog's negative button closes the activity.
        dialog.getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
        shadowOf(getMainLooper()).idle();
        assertTrue(activity.isFinishing());
    }

    @Test
    public void loadsTheH5PageOnceAllPermissionsAreGranted() {
        startAndGrantAll();
        assertEquals(APP_URL, shadowOf(systemWebView).getLastLoadedUrl());
    }

    @Test
    public void linksOpenPaymentAppsLoadHttpAndDropOtherSchemes() {
        startAndGrantAll();
        WebViewClient client = webViewClient();
        // Payment schemes are consumed and handed to the system as ACTION_VIEW intents.
        assertTrue(client.shouldOverrideUrlLoading(systemWebView, "weixin://wap/pay?prepayid=1"));
        assertEquals(Intent.ACTION_VIEW, shadowOf(activity).getNextStartedActivity().getAction());
        assertTrue(client.shouldOverrideUrlLoading(systemWebView, "alipays://platformapi/startapp"));
        assertEquals("alipays://platformapi/startapp", shadowOf(activity).getNextStartedActivity().getDataString());

        // From now on startActivity throws when nothing resolves the intent, which reaches the
        // not-installed toast.
        shadowOf(RuntimeEnvironment.getApplication()).checkActivities(true);
        assertTrue(client.shouldOverrideUrlLoading(systemWebView, "alipay://pay"));
        assertEquals("未检测到支付宝客户端，请安装后重试。", ShadowToast.getTextOfLatestToast());

        shadowOf(activity).clearNextStartedActivities();
        // Schemes outside the handled ones are consumed with no activity started and no load.
        assertTrue(client.shouldOverrideUrlLoading(systemWebView, "tel:10086"));
        assertNull(shadowOf(activity).getNextStartedActivity());
        assertEquals(APP_URL, shadowOf(systemWebView).getLastLoadedUrl());
        // http links load in the same web view.
        assertTrue(client.shouldOverrideUrlLoading(systemWebView, "http://h5.novel-reader.example/book/1"));
        assertEquals("http://h5.novel-reader.example/book/1", shadowOf(systemWebView).getLastLoadedUrl());

        boolean[] cancelled = new boolean[1];
        // Only cancel is overridden, so the test can see the client refuse the SSL error; a null
        // error is enough because it is never read.
        client.onReceivedSslError(systemWebView, new SslErrorHandler() {
            @Override
            public void cancel() {
                cancelled[0] = true;
            }
        }, null);
        assertTrue(cancelled[0]);
    }

    @Test
    public void deviceIdGoesOnlyToTheAppsPage() {
        startAndGrantAll();
        // Before any page has started, the bridge returns an empty id.
        assertEquals("", activity.getDeviceId_2());
        webViewClient().onPageStarted(systemWebView, APP_URL, null);
        assertEquals(AppUtil.getDeviceId(activity), activity.getDeviceId_2());
        assertTrue(activity.getDeviceId_2().length() > 0);
        // Leaving for another host clears the id again.
        webViewClient().onPageStarted(systemWebView, "https://other.example/", null);
        assertEquals("", activity.getDeviceId_2());
    }

    @Test
    public void checkWxExistTellsTheAppsPageWhetherWeChatIsInstalled() {
        startAndGrantAll();
        webViewClient().onPageStarted(systemWebView, APP_URL, null);
        assertFalse(activity.checkWxExist());
        // com.tencent.mm is the package checkWxExist looks for.
        PackageInfo weChat = new PackageInfo();
        weChat.packageName = "com.tencent.mm";
        shadowOf(activity.getPackageManager()).installPackage(weChat);
        assertTrue(activity.checkWxExist());
        webViewClient().onPageStarted(systemWebView, "https://other.example/", null);
        // On another host the answer is false even with the package installed.
        assertFalse(activity.checkWxExist());
    }

    @Test
    public void backWalksHistoryThenNeedsASecondPressWithinTwoSeconds() {
        startAndGrantAll();
        KeyEvent back = new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK);
        // While the page has history, back goes back in it and shows no toast.
        shadowOf(systemWebView).setCanGoBack(true);
        assertTrue(activity.onKeyDown(KeyEvent.KEYCODE_BACK, back));
        assertEquals(1, shadowOf(systemWebView).getGoBackInvocations());
        assertEquals(0, ShadowToast.shownToastCount());

        shadowOf(systemWebView).setCanGoBack(false);
        assertTrue(activity.onKeyDown(KeyEvent.KEYCODE_BACK, back));
        assertEquals("再按一次退出小说阅读", ShadowToast.getTextOfLatestToast());
        // The clock is not advanced, so this second press falls within the window and shows no
        // further toast.
        activity.onKeyDown(KeyEvent.KEYCODE_BACK, back);
        assertEquals(1, ShadowToast.shownToastCount());
    }

    @Test
    public void explanationPositiveButtonReasksWhileTheRationaleShowsAndASecondDenialMovesOn() {
        grantInTheSystem();
        start();
        // With the rationale showing, the denial dialog's positive button asks again rather than
        // opening settings.
        shadowOf(activity.getPackageManager()).setShouldShowRequestPermissionRationale(Manifest.permission.READ_PHONE_STATE, true);
        answer(Manifest.permission.READ_PHONE_STATE, 18, PackageManager.PERMISSION_DENIED);
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        // Clearing the shadow's dialog lets the null check below tell a new dialog from this one.
        ShadowAlertDialog.reset();
        ShadowActivity.PermissionsRequest first = shadowOf(activity).getLastRequestedPermission();
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        shadowOf(getMainLooper()).idle();
        // A new request object shows the permission was asked again.
        assertNotSame(first, shadowOf(activity).getLastRequestedPermission());
        assertEquals(Manifest.permission.READ_PHONE_STATE, lastRequestedPermission());

        // A second denial goes on to storage without another dialog.
        answer(Manifest.permission.READ_PHONE_STATE, 18, PackageManager.PERMISSION_DENIED);
        assertNull(ShadowAlertDialog.getLatestAlertDialog());
        assertEquals(Manifest.permission.WRITE_EXTERNAL_STORAGE, lastRequestedPermission());
    }

    @Test
    public void explanationPositiveButtonOpensSettingsAndTheFlowResumesOnlyOnItsCode() {
        grantInTheSystem();
        start();
        // Without a rationale the positive button opens settings instead.
        answer(Manifest.permission.READ_PHONE_STATE, 18, PackageManager.PERMISSION_DENIED);
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        shadowOf(getMainLooper()).idle();
        ShadowActivity.IntentForResult settings = shadowOf(activity).getNextStartedActivityForResult();
        assertEquals(android.provider.Settings.ACTION_APPLICATION_DETAILS_SETTINGS, settings.intent.getAction());
        // Only a result under this request code resumes the flow.
        assertEquals(291, settings.requestCode);

        // A result under another code leaves phone state as the last request.
        activity.onActivityResult(0, 0, null);
        shadowOf(getMainLooper()).idle();
        assertEquals(Manifest.permission.READ_PHONE_STATE, lastRequestedPermission());
        shadowOf(activity).receiveResult(settings.intent, 0, null);
        shadowOf(getMainLooper()).idle();
        assertEquals(Manifest.permission.WRITE_EXTERNAL_STORAGE, lastRequestedPermission());
    }

    @Test
    public void anEmptyResultStopsTheFlowAndAnUnknownPermissionEndsIt() {
        grantInTheSystem();
        start();
        // An empty result under the phone code neither asks again nor loads.
        activity.onRequestPermissionsResult(18, new String[0], new int[0]);
        shadowOf(getMainLooper()).idle();
        assertEquals(Manifest.permission.READ_PHONE_STATE, lastRequestedPermission());
        assertNull(shadowOf(systemWebView).getLastLoadedUrl());

        // An unexpected permission ends the chain and the page loads.
        answer(Manifest.permission.CAMERA, 18, PackageManager.PERMISSION_DENIED);
        assertEquals(APP_URL, shadowOf(systemWebView).getLastLoadedUrl());
    }

    /** The X5 SDK keeps "environment set up" in its static field k, which every app start sets. */
    public static void forgetTheX5Environment() throws Exception {
        Field initX5Environment = QbSdk.class.getDeclaredField("k");
        initX5Environment.setAccessible(true);
        initX5Environment.set(null, false);
    }

    private void grantInTheSystem() {
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(
                Manifest.permission.READ_PHONE_STATE, Manifest.permission.WRITE_EXTERNAL_STORAGE);
    }

    private void start() {
        // setup() takes the activity through create, start and resume, so its first request has
        // been made.
        activity = Robolectric.buildActivity(SplashActivity.class).setup().get();
        shadowOf(getMainLooper()).idle();
        // Under Robolectric the X5 view's getView is a platform WebView, which is what the shadows
        // work on.
        systemWebView = (WebView) ((X5WebView) activity.findViewById(R.id.web_view)).getView();
    }

    private void startAndGrantAll() {
        grantInTheSystem();
        start();
        answer(Manifest.permission.READ_PHONE_STATE, 18, PackageManager.PERMISSION_GRANTED);
        answer(Manifest.permission.WRITE_EXTERNAL_STORAGE, 19, PackageManager.PERMISSION_GRANTED);
    }

    private void answer(String permission, int requestCode, int result) {
        // Each result carries a single permission, as in the activity's own requests.
        activity.onRequestPermissionsResult(requestCode, new String[]{permission}, new int[]{result});
        shadowOf(getMainLooper()).idle();
    }

    private String lastRequestedPermission() {
        // Each request in this flow names one permission, so index 0 is the one asked.
        return shadowOf(activity).getLastRequestedPermission().requestedPermissions[0];
    }

    private WebViewClient webViewClient() {
        return shadowOf(systemWebView).getWebViewClient();
    }
}
