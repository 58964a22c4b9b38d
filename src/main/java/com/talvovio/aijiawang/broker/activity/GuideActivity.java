/*
 * Chooses at launch between the three-page guide and the login screen by comparing the installed
 * version code with the one stored as oldVeersionCode.
 */
package com.talvovio.aijiawang.broker.activity;

import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentPagerAdapter;
import android.support.v4.view.ViewPager;

import com.talvovio.aijiawang.broker.R;
import com.talvovio.aijiawang.broker.activity.login.LoginActivity;
import com.talvovio.aijiawang.broker.fragment.FragmentGuide1;
import com.talvovio.aijiawang.broker.fragment.FragmentGuide2;
import com.talvovio.aijiawang.broker.fragment.FragmentGuide3;

/**
 * 启动页: 新安装或升级后(保存的 oldVeersionCode 不是当前版本)显示引导页, 否则直接登录
 */
public class GuideActivity extends Base2Activity {
    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        int versionCode = -1;
        try {
            // Stays -1 if the package lookup throws.
            versionCode = getPackageManager().getPackageInfo(getPackageName(), 0).versionCode;
        } catch (Exception e) {
        }
        if (sp.getInt("oldVeersionCode", -1) == versionCode) {
            startAndFinshActivity(LoginActivity.class);
            // Returning here keeps the finishing activity from inflating the guide layout.
            return;
        }
        setContentView(R.layout.activity_guide);
        ((ViewPager) findViewById(R.id.guidePager)).setAdapter(new FragmentPagerAdapter(getSupportFragmentManager()) {
            @Override
            public Fragment getItem(int position) {
                // Positions 0 and 1 get the first two guides; every other position, here only 2,
                // gets the third.
                return position == 0 ? new FragmentGuide1() : position == 1 ? new FragmentGuide2() : new FragmentGuide3();
            }

            @Override
            public int getCount() {
                // Must match the three branches in getItem.
                return 3;
            }
        });
    }
}
