/*
 * Base for screens that share the stored "config" preferences, the application object and animated
 * navigation. onCreate fills sp and myApplication, so subclasses must call super.onCreate before
 * using either field or toast. The forward helpers play the next_in/next_out transition and the
 * backward ones play pre_in/pre_out. The finishing variants close this screen after starting the
 * target.
 */
package com.talvovio.aijiawang.broker.activity;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.app.FragmentActivity;
import android.view.View;
import android.widget.Toast;

import com.talvovio.aijiawang.broker.R;
import com.talvovio.aijiawang.broker.myapplication.MyApplication;
import com.jeremyfeinstein.slidingmenu.lib.SlidingMenu;

public class Base2Activity extends FragmentActivity {
    public MyApplication myApplication;
    public SharedPreferences sp;
    public SlidingMenu slidingMenu;

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // MODE_PRIVATE keeps the file private to this app; the other base activity opens the same
        // name, so both see the same values.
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
        // The transition call has to come directly after startActivity or finish to apply to that
        // switch.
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
        // The bundle's entries become intent extras that the target can read.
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
        // The result comes back in onActivityResult with this request code.
        this.startActivityForResult(intent, requestCode);
        this.overridePendingTransition(R.anim.next_in, R.anim.next_out);
    }

    /**
     * 按钮监听返回的时候
     *
     * @param view
     */
    public void goback(View view) {
        // Public, void and taking a View, so a layout can name it as a click handler; it delegates
        // to onBackPressed to get the same animation.
        onBackPressed();
    }

    /**
     * 返回上一级时候
     */
    @Override
    public void onBackPressed() {
        // The default back handling runs first, then the backward transition, then an explicit
        // finish.
        super.onBackPressed();
        this.overridePendingTransition(R.anim.pre_in, R.anim.pre_out);
        this.finish();

    }

    public void toast(String message) {
        // Shown through the application context rather than this activity.
        Toast.makeText(myApplication, message, Toast.LENGTH_SHORT).show();
    }


    public String getSex(String sex) {
        String newSex = null;
        // Maps "先生" to "男" and "女士" to "女"; any other value returns null, and a null argument
        // throws NullPointerException from the string switch.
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


}
