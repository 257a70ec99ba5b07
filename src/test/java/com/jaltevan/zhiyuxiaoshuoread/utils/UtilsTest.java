/*
 * Robolectric tests for the utilities: the order in which AppUtil finds a device id, the hex
 * digests in MD5Util, MiitHelper storing the OAID and passing on a summary, and X5NetService
 * setting up the X5 environment. Tests that read the stored id first clear the shared preferences,
 * because the file persists between calls within a test. The X5 helpers and the looper idling come
 * from SplashActivityTest.
 */
package com.jaltevan.zhiyuxiaoshuoread.utils;

import static com.jaltevan.zhiyuxiaoshuoread.SplashActivityTest.forgetTheX5Environment;
import static com.jaltevan.zhiyuxiaoshuoread.SplashActivityTest.idleAllLoopers;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.telephony.TelephonyManager;

import com.jaltevan.zhiyuxiaoshuoread.utils.xfive.X5NetService;
import com.tencent.smtt.sdk.QbSdk;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class UtilsTest {
    private final Context context = RuntimeEnvironment.getApplication();

    /**
     * The device id is stored in this file under REGISTER_DEVICE_ID.
     */
    private final SharedPreferences preferences = context.getSharedPreferences(Constants.SP_NAME, Context.MODE_PRIVATE);

    @After
    public void letTheX5ThreadsFinish() {
        idleAllLoopers();
    }

    @Test
    public void deviceIdIsTheStoredOneThenTheTelephonyOneThenThePseudoOne() {
        preferences.edit().clear().commit();
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.READ_PHONE_STATE);
        String pseudo = AppUtil.getDeviceId(context);
        // With no stored or telephony id, a 32-character lowercase hex id is made and not saved.
        assertTrue(pseudo.matches("[0-9a-f]{32}"));
        assertEquals("", preferences.getString("REGISTER_DEVICE_ID", ""));

        // Once telephony has an id, it is returned and saved.
        shadowOf(context.getSystemService(TelephonyManager.class)).setDeviceId("864000000000001");
        assertEquals("864000000000001", AppUtil.getDeviceId(context));
        assertEquals("864000000000001", preferences.getString("REGISTER_DEVICE_ID", ""));

        // A stored id comes before telephony.
        AppUtil.saveDeviceId(context, "stored");
        assertEquals("stored", AppUtil.getDeviceId(context));
    }

    @Test
    public void digestsAreLowercaseHexAndEmptyForEmptyInput() {
        assertEquals("900150983cd24fb0d6963f7d28e17f72", MD5Util.md5("abc"));
        assertEquals("a9993e364706816aba3e25717850c26c9cd0d89d", MD5Util.SHA1("abc"));
        // Empty and null input give an empty string rather than a digest.
        assertEquals("", MD5Util.md5(""));
        assertEquals("", MD5Util.SHA1(null));
    }

    @Test
    public void miitHelperSavesTheOaidAndHandsOnTheSummary() {
        preferences.edit().clear().commit();
        String[] summary = new String[1];
        new MiitHelper(ids -> summary[0] = ids).getDeviceIds(context);
        String oaid = AppUtil.getDeviceId(context);
        assertNotEquals("", oaid);
        // The summary lists support and all four ids; only the OAID has a value, and it becomes
        // the stored device id.
        assertEquals("support: true\nUDID: \nOAID: " + oaid + "\nVAID: \nAAID: \n", summary[0]);
    }

    @Test
    public void anIntentStartedAtX5NetServiceSetsUpTheX5Environment() throws Exception {
        forgetTheX5Environment();
        // startCommand takes flags 0 and start id 1; the idle that follows lets the SDK's threads
        // set the flag.
        Robolectric.buildService(X5NetService.class, new Intent(context, X5NetService.class)).create().startCommand(0, 1);
        idleAllLoopers();
        assertTrue(QbSdk.getIsInitX5Environment());
    }
}
