/*
 * Base activity with the same navigation helpers as the other base, plus an access-token refresh
 * when the app returns from the background. onStop calls isAppOnForeground and clears isActive
 * when the process is no longer foreground. On its next onResume, that instance shows a progress
 * overlay and posts the stored access and refresh tokens to the URL held in the refreshToken
 * string resource. A "success" reply replaces the token in MyApplication, any other reply removes
 * the saved password and opens LoginActivity, and a network failure only shows a message.
 */
package com.talvovio.aijiawang.broker.activity;

import android.app.ActivityManager;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.app.FragmentActivity;
import android.view.View;
import android.widget.Toast;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;
import com.talvovio.aijiawang.broker.R;
import com.talvovio.aijiawang.broker.activity.login.LoginActivity;
import com.talvovio.aijiawang.broker.model.AccessToken;
import com.talvovio.aijiawang.broker.myapplication.MyApplication;
import com.talvovio.aijiawang.broker.util.ZProgressHUD;
import com.jeremyfeinstein.slidingmenu.lib.SlidingMenu;
import com.loopj.android.http.AsyncHttpClient;
import com.loopj.android.http.AsyncHttpResponseHandler;
import com.loopj.android.http.RequestParams;

import java.util.List;

import org.apache.http.Header;

public class BaseActivity extends FragmentActivity {
    public MyApplication myApplication;
    public SlidingMenu slidingMenu;

    public SharedPreferences sp;
    /**
     * Overlay shown while the refresh request is in flight; each callback path dismisses it.
     */
    ZProgressHUD progressHUD;
    /**
     * Last token built from a refresh reply; it is also handed to MyApplication.
     */
    AccessToken accessToken;
    /**
     * Per instance, not static: only an activity that was itself stopped while the app went to the
     * background refreshes on resume.
     */
    public boolean isActive = true;//app运行状态值

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        sp = this.getSharedPreferences("config", Context.MODE_PRIVATE);
        myApplication = (MyApplication) this.getApplication();
    }

    /**
     * 跳转页面，并关闭当前页面
     *
     * @param className
     */
    public void startAndFinshActivity(Class<?> className) {
        Intent intent = new Intent(this, className);
        this.startActivity(intent);
        this.overridePendingTransition(R.anim.next_in, R.anim.next_out);
        this.finish();
    }

    /**
     * 跳转页面，并携带值后，关闭当前页面
     *
     * @param className
     * @param bundle
     */
    public void startAndFinshActivity(Class<?> className, Bundle bundle) {
        Intent intent = new Intent(this, className);
        intent.putExtras(bundle);
        this.startActivity(intent);
        this.overridePendingTransition(R.anim.next_in, R.anim.next_out);
        this.finish();
    }

    /**
     * 跳转页面，不关闭当前页面
     *
     * @param className
     */
    public void startActivity(Class<?> className) {
        Intent intent = new Intent(this, className);
        this.startActivity(intent);
        this.overridePendingTransition(R.anim.next_in, R.anim.next_out);
    }

    /**
     * 跳转页面，不关闭当前页面
     *
     * @param className
     * @param bundle
     */
    public void startActivity(Class<?> className, Bundle bundle) {
        Intent intent = new Intent(this, className);
        intent.putExtras(bundle);
        this.startActivity(intent);
        this.overridePendingTransition(R.anim.next_in, R.anim.next_out);
    }

    /**
     * 返回的时候，带动画
     *
     * @param className
     */
    public void backAndFinshActivity(Class<?> className) {
        Intent intent = new Intent(this, className);
        this.startActivity(intent);
        this.overridePendingTransition(R.anim.pre_in, R.anim.pre_out);
        this.finish();
    }

    /**
     * @param className
     * @param bundle
     * @param requestCode
     */
    public void startActivityForResult(Class<?> className, Bundle bundle, int requestCode) {
        Intent intent = new Intent(this, className);
        intent.putExtras(bundle);
        this.startActivityForResult(intent, requestCode);
        this.overridePendingTransition(R.anim.next_in, R.anim.next_out);
    }

    /**
     * 按钮监听返回的时候
     *
     * @param view
     */
    public void goback(View view) {
        onBackPressed();
    }

    /**
     * 返回上一级时候
     */
    @Override
    public void onBackPressed() {
        super.onBackPressed();
        this.overridePendingTransition(R.anim.pre_in, R.anim.pre_out);
        this.finish();

    }

    /**
     * 吐司
     *
     * @param message
     */
    public void toast(String message) {
        Toast.makeText(myApplication, message, Toast.LENGTH_SHORT).show();
    }


    public String getSex(String sex) {
        String newSex = null;
        switch (sex) {
            case "先生":
                newSex = "男";
                break;
            case "女士":
                newSex = "女";
                break;
            default:
                break;
        }
        return newSex;
    }

    @Override
    protected void onStop() {
        super.onStop();

        // Example: pressing Home stops this activity while the process is no longer foreground, so
        // isActive turns false. Opening another screen of the app leaves the process foreground,
        // and isActive stays true.
        if (!isAppOnForeground()) {
            //app 进入后台
            isActive = false;//记录当前已经进入后台
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        if (!isActive) {
            //app 从后台唤醒，进入前台，刷新token
            isActive = true;
            // Any exception while building or sending the request is swallowed.
            try {
                progressHUD = ZProgressHUD.getInstance(this);
                progressHUD.show();
                AsyncHttpClient client = new AsyncHttpClient();
                // Form encoding matches RequestParams, which sends the two token fields as form
                // values.
                client.addHeader("Content-Type", "application/x-www-form-urlencoded;charset=UTF-8");
                RequestParams params = new RequestParams();
                params.put("accessToken", myApplication.getAccessToken().getAccessToken());
                params.put("refreshToken", myApplication.getAccessToken().getRefreshToken());
                // The callbacks run after the request completes, outside this try, so the catch
                // only covers building and sending it.
                client.post(myApplication.getResources().getString(R.string.refreshToken), params, new AsyncHttpResponseHandler() {
                    @Override
                    public void onSuccess(int statusCode, Header[] headers, byte[] responseBody) {
                        // The body is decoded with the platform default charset; only a result
                        // field equal to "success" counts as a refresh.
                        JSONObject jsonObjects = JSON.parseObject(new String(responseBody));
                        if (jsonObjects.getString("result").equals("success")) {
                            // The reply's accessToken, refreshToken and expiration fields form the
                            // new token.
                            accessToken = new AccessToken(jsonObjects.getString("accessToken"), jsonObjects.getString("refreshToken"), jsonObjects.getString("expiration"));
                            myApplication.setAccessToken(accessToken);
                            if (progressHUD != null)
                                progressHUD.dismiss();
                        } else {
                            Toast.makeText(myApplication, "refresh_token已过期，请退出重新登录", Toast.LENGTH_SHORT).show();
                            // Putting null for a key removes it, so the saved password is gone;
                            // commit writes synchronously.
                            SharedPreferences.Editor et = sp.edit();
                            et.putString("passWord", null);
                            et.commit();
                            if (progressHUD != null)
                                progressHUD.dismiss();
                            // Uses the navigation helper for the forward transition, then finishes
                            // this screen.
                            startActivity(LoginActivity.class);
                            finish();
                        }

                    }

                    @Override
                    public void onFailure(int statusCode, Header[] headers, byte[] responseBody, Throwable error) {
                        // On a transport or HTTP error the old token is kept and isActive stays
                        // true, so no new refresh is attempted until the app next goes to the
                        // background.
                        Toast.makeText(myApplication, "网络异常", Toast.LENGTH_SHORT).show();
                        if (progressHUD != null)
                            progressHUD.dismiss();
                    }
                });
            } catch (Exception e) {
            }
        }
    }

    /**
     * True only when a process named exactly like the package reports IMPORTANCE_FOREGROUND; a
     * null process list counts as background.
     */
    public boolean isAppOnForeground() {
        // Returns a list of application processes that are running on the
        // device

        ActivityManager activityManager = (ActivityManager) getApplicationContext()
                .getSystemService(Context.ACTIVITY_SERVICE);
        String packageName = getApplicationContext().getPackageName();

        List<ActivityManager.RunningAppProcessInfo> appProcesses = activityManager
                .getRunningAppProcesses();
        if (appProcesses == null)
            return false;

        for (ActivityManager.RunningAppProcessInfo appProcess : appProcesses) {
            // The name of the process that this object is associated with.
            if (appProcess.processName.equals(packageName)
                    && appProcess.importance
                    == ActivityManager.RunningAppProcessInfo.IMPORTANCE_FOREGROUND) {
                return true;
            }
        }

        return false;
    }

}
