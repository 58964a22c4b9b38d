/*
 * Tests completing an agent's profile in RegistActivity with picked pictures, and how the app
 * reacts when the server stops accepting a session, both on submit and when a screen comes back
 * from the background. A picture is supplied as a gallery pick would supply it: a file is written
 * to the cache dir and delivered through receiveResult. Session loss is forced with revokeTokens,
 * or with a refreshToken route that throws.
 */
package com.talvovio.aijiawang.broker.accounts;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.ActivityManager;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;

import com.alibaba.fastjson.JSONObject;
import com.talvovio.aijiawang.broker.R;
import com.talvovio.aijiawang.broker.activity.MainActivity;
import com.talvovio.aijiawang.broker.activity.login.ForgetActivity;
import com.talvovio.aijiawang.broker.activity.login.LoginActivity;
import com.talvovio.aijiawang.broker.activity.login.RegistActivity;
import com.talvovio.aijiawang.broker.util.ZProgressHUD;

import org.junit.Test;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.FileOutputStream;
import java.util.Arrays;
import java.util.Collections;

/** Complete the profile, 401 handling, token refresh. */
public class ProfileTest extends AccountsTestBase {

    /**
     * NATIVE graphics mode makes Bitmap.createBitmap and compress write real PNG data, so the
     * uploads carry real pictures.
     */
    @Test
    @GraphicsMode(GraphicsMode.Mode.NATIVE)
    public void completeProfileWithTwoPictures() throws Exception {
        signIn("13800000002");
        Intent intent = new Intent().putExtra("page", 2).putExtra("FromMain", true).putExtra("Complete", true);
        RegistActivity regist = start(RegistActivity.class, intent).get();
        // a file that is no picture stays as it is
        pick(regist, R.id.businessCard, 1, false);
        // No view change marks the end of this step, so idleFor gives the app half a second. The
        // picked file still reaches certificate1.jpg in the external files dir.
        idleFor(500);
        assertTrue(new File(regist.getExternalFilesDir(null), "certificate1.jpg").length() > 0);
        // The business card uses request code 1 and the ID card uses 2. Each label changes only
        // after the upload's answer arrives.
        pick(regist, R.id.businessCard, 1);
        waitFor(() -> "已上传名片".equals(text(regist, R.id.businessCard)));
        pick(regist, R.id.idCard, 2);
        waitFor(() -> "已上传身份证".equals(text(regist, R.id.idCard)));
        type(regist, R.id.realName, "李明");
        click(regist, R.id.submit);
        waitFor(regist::isFinishing);
        // Submitting sets UN_CHECK and the new name both on the server and in the app. The card
        // URL from the /files/ part onward is the key of the stored upload, which must be
        // non-empty.
        JSONObject user = server.find("users", "id", "2");
        assertEquals("UN_CHECK", user.getString("status"));
        assertEquals("李明", user.getString("name"));
        assertEquals("UN_CHECK", app().getUserStatu());
        String card = user.getString("businessCardImg");
        assertEquals(card, app().getCurrentUser().getbusinessCardImg());
        assertTrue(server.files.get(card.substring(card.indexOf("/files/"))).length > 0);
    }

    /** chooses a picture for the view as the gallery would answer */
    private void pick(RegistActivity regist, int view, int type) throws Exception {
        pick(regist, view, type, true);
    }

    /**
     * Clicking the view must start ACTION_PICK for a result with the type as request code. The
     * answer is a 600x900 PNG, or four bytes of text when image is false, returned as a file Uri
     * with RESULT_OK.
     */
    private void pick(RegistActivity regist, int view, int type, boolean image) throws Exception {
        click(regist, view);
        ShadowActivity.IntentForResult request = shadowOf(regist).getNextStartedActivityForResult();
        assertEquals(Intent.ACTION_PICK, request.intent.getAction());
        assertEquals(type, request.requestCode);
        File picture = new File(regist.getCacheDir(), "picked" + type + ".png");
        try (FileOutputStream out = new FileOutputStream(picture)) {
            if (image) Bitmap.createBitmap(600, 900, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, out);
            else out.write("text".getBytes());
        }
        shadowOf(regist).receiveResult(request.intent, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(picture)));
    }

    @Test
    public void expiredSessionOnSubmitLeadsToLogin() {
        // The image fields are set by hand because no pictures are picked here. A remembered
        // password is stored so the test can see it cleared.
        signIn("13800000002");
        app().getCurrentUser().setbusinessCardImg("x");
        app().getCurrentUser().setidCardImg("y");
        app().getSharedPreferences("config", 0).edit().putString("passWord", "123456").commit();
        // revokeTokens makes the server refuse this session. Submitting then shows the expiry
        // toast, starts LoginActivity, removes passWord and leaves the status at UN_SUBMIT.
        server.revokeTokens("2");
        RegistActivity regist = start(RegistActivity.class, new Intent().putExtra("page", 2)).get();
        type(regist, R.id.realName, "李明");
        click(regist, R.id.submit);
        waitForToast("连接已失效，请重新登录");
        assertEquals(LoginActivity.class.getName(), next(regist).getComponent().getClassName());
        assertNull(app().getSharedPreferences("config", 0).getString("passWord", null));
        assertEquals("UN_SUBMIT", server.find("users", "id", "2").getString("status"));
    }

    @Test
    public void backFromBackgroundRefreshesTokenOrSendsToLogin() {
        signIn("13800000001");
        app().getSharedPreferences("config", 0).edit().putString("passWord", "123456").commit();
        ActivityController<ForgetActivity> controller = start(ForgetActivity.class, new Intent().putExtra("FromSetting", true));
        ForgetActivity screen = controller.get();
        ActivityManager am = (ActivityManager) app().getSystemService(Context.ACTIVITY_SERVICE);
        shadowOf(am).setProcesses(Collections.emptyList()); // nothing of the app in the foreground

        // With no app process in the foreground, the pause, stop, restart and resume cycle counts
        // as a return from the background. The test waits until a refresh replaces the access
        // token.
        String old = app().getAccessToken().getAccessToken();
        controller.pause().stop().restart().start().resume();
        waitFor(() -> !old.equals(app().getAccessToken().getAccessToken()));

        // Once the tokens are revoked, the next return fails to refresh. The screen then finishes
        // with the refresh_token toast, LoginActivity starts, and the remembered password is
        // removed.
        server.revokeTokens("1");
        controller.pause().stop().restart().start().resume();
        waitFor(screen::isFinishing);
        assertEquals("refresh_token已过期，请退出重新登录", ShadowToast.getTextOfLatestToast());
        assertEquals(LoginActivity.class.getName(), next(screen).getComponent().getClassName());
        assertNull(app().getSharedPreferences("config", 0).getString("passWord", null));

        // After a new sign-in, MainActivity refreshes the token on its return in the same way.
        signIn("13800000001");
        ActivityController<MainActivity> main = start(MainActivity.class, null);
        String before = app().getAccessToken().getAccessToken();
        main.pause().stop().restart().start().resume();
        waitFor(() -> !before.equals(app().getAccessToken().getAccessToken()));

        // a failed refresh closes the overlay
        server.route("refreshToken", r -> {
            throw new IllegalStateException("server down");
        });
        // With refreshToken throwing, the check runs for MainActivity and for a new
        // ForgetActivity. Each wait passes once no ZProgressHUD is still showing.
        for (ActivityController<?> c : Arrays.asList(main, start(ForgetActivity.class, null))) {
            c.pause().stop().restart().start().resume();
            waitFor(() -> ShadowDialog.getShownDialogs().stream().noneMatch(d -> d instanceof ZProgressHUD && d.isShowing()));
        }
    }
}
