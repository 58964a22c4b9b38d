/*
 * Base activity for screens with a right-side sliding menu, built on SlidingFragmentActivity.
 * onCreate loads the "config" preferences, the MyApplication instance and the menu layout, and
 * turns off swipe-to-open, so the menu opens only from code. Helper methods start activities with
 * forward or backward slide animations. onStop and onResume work as a pair through isActive: after
 * the app has left the foreground, the next resume posts the stored access and refresh tokens. It
 * then either saves the new token, or clears the saved password and returns to LoginActivity.
 */
package com.talvovio.aijiawang.broker.activity;

import android.app.ActivityManager;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.support.annotation.Nullable;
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
import com.jeremyfeinstein.slidingmenu.lib.app.SlidingFragmentActivity;
import com.loopj.android.http.AsyncHttpClient;
import com.loopj.android.http.AsyncHttpResponseHandler;
import com.loopj.android.http.RequestParams;

import java.util.List;

import org.apache.http.Header;

public class MainSlideActivity extends SlidingFragmentActivity
{
  public SharedPreferences sp;
  public SlidingMenu slidingMenu;
  /**
   * Per-instance flag. onStop clears it only when this package's process is not foreground, and
   * onResume checks it to decide whether to refresh the token.
   */
  public boolean isActive = true;
  public MyApplication myApplication;
  ZProgressHUD progressHUD;
  AccessToken accessToken;

  /**
   * 加载侧滑菜单视图
   */
  @Override
  public void onCreate(@Nullable Bundle savedInstanceState)
  {
    super.onCreate(savedInstanceState);
    sp = getSharedPreferences("config", MODE_PRIVATE);
    myApplication = (MyApplication) getApplication();
    setBehindContentView(R.layout.frame_right_menu);
    // 连接菜单
    slidingMenu = getSlidingMenu();
    // 禁止通过滑动打开菜单
    slidingMenu.setTouchModeAbove(SlidingMenu.TOUCHMODE_NONE);
  }

  // 跳转方法
  public void startAndFinshActivity(Class<?> activity)
  {
    // Starts the target with the forward animation and finishes this activity, so Back will not
    // return here.
    Intent intent = new Intent(this, activity);
    startActivity(intent);
    // 动画
    overridePendingTransition(R.anim.next_in, R.anim.next_out);
    finish();
  }

  public void startActivity(Class<?> activity)
  {
    Intent intent = new Intent(this, activity);
    startActivity(intent);
    // 动画
    overridePendingTransition(R.anim.next_in, R.anim.next_out);
  }

  public void startActivity(Class<?> activity, Bundle bundle)
  {
    Intent intent = new Intent(this, activity);
    intent.putExtras(bundle);
    startActivity(intent);
    // 动画
    overridePendingTransition(R.anim.next_in, R.anim.next_out);
  }

  public void backAndFinshActivity(Class<?> activity)
  {
    // Same as startAndFinshActivity but with the backward animation pair.
    Intent intent = new Intent(this, activity);
    startActivity(intent);
    // 动画
    overridePendingTransition(R.anim.pre_in, R.anim.pre_out);
    finish();
  }

  public void goback(View v)
  {
    onBackPressed();
  }

  @Override
  public void onBackPressed()
  {
    super.onBackPressed();
    // The pre_in and pre_out pair matches backAndFinshActivity, so closing with Back looks like
    // moving backward.
    overridePendingTransition(R.anim.pre_in, R.anim.pre_out);
    finish();
  }

  public void toast(String toast)
  {
    // Shown with the application context, so a toast issued just before finish() still has a valid
    // context.
    Toast.makeText(myApplication, toast, Toast.LENGTH_SHORT).show();
  }

  @Override
  protected void onStop()
  {
    super.onStop();
    //应用不在前台时标记为非活动
    if (!isAppOnForeground())
    {
      // If another activity of this app is in front, the process still counts as foreground and
      // isActive stays true. Only leaving the app sets up a refresh.
      isActive = false;
    }
  }

  @Override
  protected void onResume()
  {
    super.onResume();
    /**
     * 从后台重新回到前台时刷新token
     */
    if (!isActive)
    {
      progressHUD = ZProgressHUD.getInstance(this);
      progressHUD.show();
      isActive = true;
      AsyncHttpClient client = new AsyncHttpClient();
      client.addHeader("Content-Type", "application/x-www-form-urlencoded;charset=UTF-8");
      RequestParams params = new RequestParams();
      // Sends both current tokens form-encoded. getAccessToken() is dereferenced here, so the
      // application must already hold a token.
      params.put("accessToken", myApplication.getAccessToken().getAccessToken());
      params.put("refreshToken", myApplication.getAccessToken().getRefreshToken());
      client.post(getResources().getString(R.string.refreshToken), params, new AsyncHttpResponseHandler()
      {
        @Override
        public void onSuccess(int statusCode, Header[] headers, byte[] responseBody)
        {
          JSONObject codeObject = JSON.parseObject(new String(responseBody));
          // Only the exact result "success" stores a new AccessToken built from accessToken,
          // refreshToken and expiration. Any other result forces a fresh login.
          if (codeObject.getString("result").equals("success"))
          {
            accessToken = new AccessToken(codeObject.getString("accessToken"), codeObject.getString("refreshToken"), codeObject.getString("expiration"));
            myApplication.setAccessToken(accessToken);
            if (progressHUD != null)
            {
              progressHUD.dismiss();
            }
          }
          else
          {
            Toast.makeText(myApplication, "连接已过期，请退出重新登录", Toast.LENGTH_SHORT).show();
            SharedPreferences.Editor editor = sp.edit();
            // Only the saved password is cleared, and the other keys in "config" are kept.
            editor.putString("passWord", null);
            editor.commit();
            if (progressHUD != null)
            {
              progressHUD.dismiss();
            }
            startActivity(LoginActivity.class);
            finish();
          }
        }

        @Override
        public void onFailure(int statusCode, Header[] headers, byte[] responseBody, Throwable error)
        {
          // On network failure the old token is kept and the spinner closed. isActive is already
          // true, so no retry happens until the app leaves the foreground again.
          Toast.makeText(myApplication, "网络异常", Toast.LENGTH_SHORT).show();
          if (progressHUD != null)
          {
            progressHUD.dismiss();
          }
        }
      });
    }
  }

  public boolean isAppOnForeground()
  {
    //返回真，前台活动
    boolean isOnForeground = false;
    ActivityManager activityManager = (ActivityManager) getApplicationContext().getSystemService(Context.ACTIVITY_SERVICE);
    String packageName = getApplicationContext().getPackageName();

    List<ActivityManager.RunningAppProcessInfo> appProcesses = activityManager.getRunningAppProcesses();
    if (appProcesses == null)
    {
      // A null process list counts as not in the foreground.
      return false;
    }
    for(ActivityManager.RunningAppProcessInfo appProcess : appProcesses)
    {
      // Matches only the process named after this package with importance IMPORTANCE_FOREGROUND,
      // so other apps' processes never match.
      if (appProcess.processName.equals(packageName) && appProcess.importance == ActivityManager.RunningAppProcessInfo.IMPORTANCE_FOREGROUND)
      {
        isOnForeground = true;
        break;
      }
    }
    return isOnForeground;
  };

}
