/*
 * Drives log-in and start-up screens as Robolectric activities against the server that the base
 * class starts for each test. The tests cover the guide screen on first and later starts, a log-in
 * that fills the session in MyApplication, refused input, the version check's dialog, the exit
 * prompt on the Back key, and the phone and name rules of Validator. Screens are built through
 * start, so each one is destroyed after the test. Results that depend on a server answer are
 * awaited with waitFor, which idles the main looper until a condition holds.
 */
package com.talvovio.aijiawang.broker.accounts;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Intent;
import android.support.v4.view.ViewPager;
import android.view.KeyEvent;

import com.alibaba.fastjson.JSONObject;
import com.talvovio.aijiawang.broker.R;
import com.talvovio.aijiawang.broker.activity.BaseSetUpActivity;
import com.talvovio.aijiawang.broker.activity.GuideActivity;
import com.talvovio.aijiawang.broker.activity.MainActivity;
import com.talvovio.aijiawang.broker.activity.MainSetUpActivity;
import com.talvovio.aijiawang.broker.activity.login.LoginActivity;
import com.talvovio.aijiawang.broker.util.Validator;

import org.junit.Test;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import java.lang.reflect.Field;

/** Start, log in, update check, first Back. */
public class LoginTest extends AccountsTestBase {

    @Test
    public void firstStartShowsGuideThenLogin_secondStartGoesStraightToLogin() {
        // The guide has three pages, and index 2 is the last. The test waits until findViewById
        // finds goMain, because the looper has to run before the button is in the view tree.
        GuideActivity guide = start(GuideActivity.class, null).get();
        ViewPager pager = guide.findViewById(R.id.guidePager);
        assertEquals(3, pager.getAdapter().getCount());
        pager.setCurrentItem(2);
        waitFor(() -> guide.findViewById(R.id.goMain) != null);
        click(guide, R.id.goMain);
        assertEquals(LoginActivity.class.getName(), next(guide).getComponent().getClassName());
        assertTrue(guide.isFinishing());

        // A second GuideActivity in the same test, started after the guide was passed once,
        // forwards to LoginActivity and finishes with no click.
        GuideActivity again = start(GuideActivity.class, null).get();
        assertEquals(LoginActivity.class.getName(), next(again).getComponent().getClassName());
        assertTrue(again.isFinishing());
    }

    @Test
    public void logInFillsSessionOpensMainAndRemembersPassword() {
        // 13800000001 with 123456 is the seeded agent. rembPwd is ticked before the log-in, so the
        // remember flag and the typed pair are kept when the log-in succeeds.
        LoginActivity login = start(LoginActivity.class, null).get();
        type(login, R.id.userName, "13800000001");
        type(login, R.id.passWord, "123456");
        click(login, R.id.rembPwd);
        click(login, R.id.login);
        // The activity finishes only after the server answers, so the test idles until
        // isFinishing. After that, the expected name, job, status and city are the values the
        // server holds for that number.
        waitFor(login::isFinishing);
        assertEquals(MainActivity.class.getName(), next(login).getComponent().getClassName());
        assertEquals("张伟", app().getCurrentUser().getName());
        assertEquals("agent", app().getJob());
        assertEquals("PASS", app().getUserStatu());
        assertEquals("1", app().getCityId());
        assertEquals("南京", app().getCityName());
        assertTrue(app().isRemeberPassword());
        assertNotNull(app().getAccessToken());
        // the update check found version 1 current: no dialog
        assertNull(ShadowAlertDialog.getLatestAlertDialog());

        // A fresh LoginActivity refills both fields from the pair that the earlier log-in
        // remembered.
        LoginActivity next = start(LoginActivity.class, null).get();
        assertEquals("13800000001", text(next, R.id.userName));
        assertEquals("123456", text(next, R.id.passWord));
    }

    @Test
    public void emptyFieldsAndWrongPasswordAreRefused() {
        // The empty-name and empty-password toasts are read without waiting, so the app checks
        // both before any request. Name is checked first and password second.
        LoginActivity login = start(LoginActivity.class, null).get();
        click(login, R.id.login);
        assertEquals("请输入用户名", ShadowToast.getTextOfLatestToast());
        type(login, R.id.userName, "13800000001");
        click(login, R.id.login);
        assertEquals("请输入密码", ShadowToast.getTextOfLatestToast());
        type(login, R.id.passWord, "654321");
        click(login, R.id.login);
        // Only the wrong password needs the server, so its toast is awaited.
        waitForToast("密码错误");
        assertFalse(login.isFinishing());
        // After a refusal, the register button is usable again and no access token has been
        // stored.
        assertTrue(login.findViewById(R.id.regesit).isEnabled());
        assertNull(app().getAccessToken());
        // the form stays usable
        type(login, R.id.passWord, "123456");
        click(login, R.id.login);
        waitFor(login::isFinishing);
    }

    @Test
    public void newerVersionIsOffered() {
        // This row's versionCode 2 is above the current version 1, so the check that runs with
        // LoginActivity shows a dialog carrying the row's notes.
        server.table("versions").add(new JSONObject().fluentPut("versionCode", 2).fluentPut("versionName", "1.1")
                .fluentPut("notes", "修复问题").fluentPut("url", "http://127.0.0.1:8931/files/broker-2.apk"));
        LoginActivity login = start(LoginActivity.class, null).get();
        waitFor(() -> ShadowAlertDialog.getLatestAlertDialog() != null);
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("修复问题", shadowOf(dialog).getMessage().toString());
        // The positive button leads to an ACTION_VIEW intent on the row's url. The wait uses
        // peekNextStartedActivity, which leaves the intent in place so that next can still take
        // it.
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        waitFor(() -> shadowOf(login).peekNextStartedActivity() != null);
        Intent view = next(login);
        assertEquals(Intent.ACTION_VIEW, view.getAction());
        assertEquals("http://127.0.0.1:8931/files/broker-2.apk", view.getDataString());
    }

    @Test
    public void firstBackAsksForASecond() throws Exception {
        LoginActivity login = start(LoginActivity.class, null).get();
        // onKeyDown is called directly with a Back ACTION_DOWN event. The first press only shows
        // the prompt toast, and the activity keeps running.
        login.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        assertEquals("再按一次退出程序", ShadowToast.getTextOfLatestToast());
        assertFalse(login.isFinishing());
        // The flag is static, so it is reset at once. Otherwise a later Back press here or in
        // another test would count as the second press.
        clearPendingExit(BaseSetUpActivity.class);
        // other keys (volume) keep their default handling
        assertFalse(login.onKeyDown(KeyEvent.KEYCODE_VOLUME_UP, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_VOLUME_UP)));

        // signIn puts a session in MyApplication before MainActivity starts. MainActivity keeps
        // its own flag in MainSetUpActivity, so the same check runs again for it.
        signIn("13800000001");
        MainActivity main = start(MainActivity.class, null).get();
        main.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        assertEquals("再按一次退出程序", ShadowToast.getTextOfLatestToast());
        assertFalse(main.isFinishing());
        clearPendingExit(MainSetUpActivity.class);
        assertFalse(main.onKeyDown(KeyEvent.KEYCODE_VOLUME_UP, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_VOLUME_UP)));
    }

    /** a second press would call System.exit: clear the pending state at once */
    private static void clearPendingExit(Class<?> type) throws Exception {
        // isExit is static, so set takes a null target. setAccessible lets the test write the
        // field from outside its class.
        Field isExit = type.getDeclaredField("isExit");
        isExit.setAccessible(true);
        isExit.set(null, false);
    }

    @Test
    public void validatorRules() {
        // An 11-digit number starting with 13 passes. A leading 12, 10 digits, 12 digits or null
        // all fail, and null returns false without throwing.
        assertTrue(Validator.isMobile("13800000001"));
        assertFalse(Validator.isMobile("12800000001"));
        assertFalse(Validator.isMobile("1380000000"));
        assertFalse(Validator.isMobile("138000000011"));
        assertFalse(Validator.isMobile(null));
        // isChine accepts a string made only of Chinese characters. One Latin letter fails, and so
        // does the empty string.
        assertTrue(Validator.isChine("张伟"));
        assertFalse(Validator.isChine("张w"));
        assertFalse(Validator.isChine(""));
    }
}
