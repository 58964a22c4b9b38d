/*
 * Tests account changes that rest on SMS codes: registering from the log-in screen, resetting a
 * forgotten password, changing it from settings, and the checks on the number and on codes. Each
 * code is read back from the server's record of texts through lastCode. Steps that wait on a
 * server answer use waitFor or waitForToast. The activities are built separately, so the test
 * hands the registration result to LoginActivity itself with receiveResult.
 */
package com.talvovio.aijiawang.broker.accounts;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;

import com.talvovio.aijiawang.broker.R;
import com.talvovio.aijiawang.broker.activity.MainActivity;
import com.talvovio.aijiawang.broker.activity.login.ForgetActivity;
import com.talvovio.aijiawang.broker.activity.login.LoginActivity;
import com.talvovio.aijiawang.broker.activity.login.RegistActivity;
import com.talvovio.aijiawang.broker.activity.login.ResetPwdActivity;

import org.junit.Test;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowToast;

/** Register, forget / change password, and the SMS code rules they rest on. */
public class PasswordTest extends AccountsTestBase {

    @Test
    public void registerWithTheTextedCodeThenLogIn() {
        LoginActivity login = start(LoginActivity.class, null).get();
        click(login, R.id.regesit);
        // Clicking regesit starts RegistActivity for a result with request code 22. The test
        // builds RegistActivity from that same intent.
        ShadowActivity.IntentForResult forResult = shadowOf(login).getNextStartedActivityForResult();
        assertEquals(22, forResult.requestCode);
        RegistActivity regist = start(RegistActivity.class, forResult.intent).get();
        type(regist, R.id.tel, "13900000009");
        click(regist, R.id.getVerify);
        waitForToast("验证码已发送");
        type(regist, R.id.passWord, "abc123");
        type(regist, R.id.passWord2, "abc123");
        // 000000 is sent first to see a wrong code refused. The valid code is then taken from the
        // last text sent to 13900000009.
        type(regist, R.id.verfiyedt, "000000");
        click(regist, R.id.submit);
        waitForToast("验证码错误或已失效");
        type(regist, R.id.verfiyedt, lastCode("13900000009"));
        click(regist, R.id.submit);
        waitFor(regist::isFinishing);
        // RegistActivity ends with result code 222. Passing that result to LoginActivity fills in
        // the new number and password, and logging in with them reaches MainActivity with status
        // UN_SUBMIT.
        assertEquals(222, shadowOf(regist).getResultCode());
        shadowOf(login).receiveResult(forResult.intent, 222, shadowOf(regist).getResultIntent());
        assertEquals("13900000009", text(login, R.id.userName));
        assertEquals("abc123", text(login, R.id.passWord));
        click(login, R.id.login);
        waitFor(login::isFinishing);
        assertEquals(MainActivity.class.getName(), next(login).getComponent().getClassName());
        assertEquals("UN_SUBMIT", app().getUserStatu());
    }

    @Test
    public void forgetPasswordSetsANewOneAndTheOldStopsWorking() {
        ForgetActivity forget = start(ForgetActivity.class, null).get();
        type(forget, R.id.userName, "13800000001");
        // getVerify becomes visible once the server has accepted the typed number, so the test
        // waits for it before clicking.
        waitFor(() -> visible(forget, R.id.getVerify));
        click(forget, R.id.getVerify);
        waitForToast("验证码已发送");
        type(forget, R.id.verfiyedt, lastCode("13800000001"));
        click(forget, R.id.update);
        waitFor(forget::isFinishing);
        // ForgetActivity finishes on a correct code and starts the next screen, which is built
        // from that intent. In ResetPwdActivity, userName and verfiyedt hold the new password and
        // its repeat.
        ResetPwdActivity reset = start(ResetPwdActivity.class, next(forget)).get();
        type(reset, R.id.userName, "new123");
        type(reset, R.id.verfiyedt, "new124");
        click(reset, R.id.update);
        // The mismatch toast is read without waiting, so the app refuses a differing repeat before
        // any request.
        assertEquals("两次密码不一致", ShadowToast.getTextOfLatestToast());
        type(reset, R.id.verfiyedt, "new123");
        click(reset, R.id.update);
        waitFor(reset::isFinishing);
        // The server row for user 1 now holds the new password.
        assertEquals("new123", server.find("users", "id", "1").getString("password"));
        // Login shows the new pair, even over a remembered old password
        app().getSharedPreferences("config", 0).edit().putString("userName", "13800000001").putString("passWord", "123456").commit();
        // LoginActivity is built from the intent that ResetPwdActivity started. It shows new123
        // over the 123456 stored in preferences, and the server then refuses the old password.
        LoginActivity login = start(LoginActivity.class, next(reset)).get();
        assertEquals("13800000001", text(login, R.id.userName));
        assertEquals("new123", text(login, R.id.passWord));
        type(login, R.id.passWord, "123456");
        click(login, R.id.login);
        waitForToast("密码错误");
    }

    @Test
    public void changePasswordFromSettingsUpdatesTheSavedOne() {
        // signIn supplies the session. With FromSetting, ForgetActivity fills in the signed-in
        // number and disables the field, so getVerify is clicked with no wait for the number
        // check.
        signIn("13800000001");
        app().setRemeberPassword(true);
        Intent intent = new Intent().putExtra("FromSetting", true);
        ForgetActivity forget = start(ForgetActivity.class, intent).get();
        assertEquals("13800000001", text(forget, R.id.userName));
        assertFalse(forget.findViewById(R.id.userName).isEnabled());
        click(forget, R.id.getVerify);
        waitForToast("验证码已发送");
        type(forget, R.id.verfiyedt, lastCode("13800000001"));
        click(forget, R.id.update);
        waitFor(forget::isFinishing);
        ResetPwdActivity reset = start(ResetPwdActivity.class, next(forget)).get();
        type(reset, R.id.userName, "abc789");
        type(reset, R.id.verfiyedt, "abc789");
        click(reset, R.id.update);
        waitFor(reset::isFinishing);
        assertEquals("修改密码成功", ShadowToast.getTextOfLatestToast());
        // After the change, the password kept in the config preferences is the new one, because
        // remembering was switched on first.
        assertEquals("abc789", app().getSharedPreferences("config", 0).getString("passWord", null));
    }

    @Test
    public void numberChecksAndSmsRules() {
        ForgetActivity forget = start(ForgetActivity.class, null).get();
        type(forget, R.id.userName, "13911112222");
        // 13911112222 is unregistered. 13800000003 belongs to a consultant and leaves getVerify
        // hidden, while 13800000001 shows it.
        waitForToast("该手机号未注册");
        type(forget, R.id.userName, "13800000003");
        waitForToast("顾问账号请从售楼处APP进行该操作");
        assertFalse(visible(forget, R.id.getVerify));
        type(forget, R.id.userName, "13800000001");
        waitFor(() -> visible(forget, R.id.getVerify));
        // a code typed before any was requested
        type(forget, R.id.verfiyedt, "0");
        click(forget, R.id.update);
        // The refusal is read at once, so the app itself compares the number with the number that
        // received a code.
        assertEquals("手机号与收取验证短信号码不一致", ShadowToast.getTextOfLatestToast());
        click(forget, R.id.getVerify);
        waitFor(() -> server.sms.get("13800000001") != null);
        // Taking the sent code modulo 999999 and adding one always yields a different code. For
        // example, 123456 becomes 123457, and 999999 wraps to 1.
        type(forget, R.id.verfiyedt, String.valueOf(Integer.parseInt(lastCode("13800000001")) % 999999 + 1));
        click(forget, R.id.update);
        waitForToast("验证手机异常:验证码错误或已失效");
        // the gateway refuses a sixth text to one number
        for (int sent = 1; sent < 5; sent++) {
            // The loop sends texts two to five. It waits for each text to be recorded, so every
            // click counts after the previous answer.
            click(forget, R.id.getVerify);
            int count = sent + 1;
            waitFor(() -> server.sms.get("13800000001").size() == count);
        }
        click(forget, R.id.getVerify);
        // The sixth request is refused with a toast. The count stays at 5 and the button stays
        // visible.
        waitForToast("同一手机号验证码短信发送超出5条");
        assertEquals(5, server.sms.get("13800000001").size());
        assertTrue(visible(forget, R.id.getVerify));
        // the code last texted still holds
        type(forget, R.id.verfiyedt, lastCode("13800000001"));
        click(forget, R.id.update);
        waitFor(forget::isFinishing);
    }
}
