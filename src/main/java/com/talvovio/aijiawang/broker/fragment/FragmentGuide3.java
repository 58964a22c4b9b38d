/*
 * Shows the last guide page, whose goMain view leads into the app. onCreateView inflates the
 * layout, init looks up goMain and onclick attaches its listener, so init must run before onclick.
 * A tap stores the installed versionCode under "oldVeersionCode" in sp, opens LoginActivity with a
 * slide transition and finishes the host activity.
 */
package com.talvovio.aijiawang.broker.fragment;

import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.talvovio.aijiawang.broker.R;
import com.talvovio.aijiawang.broker.activity.login.LoginActivity;

/**
 * 引导页3
 */
public class FragmentGuide3 extends BaseFragment {
    View view;

    private TextView goMain;
    private PackageManager packageManager;
    /**
     * This is only set and read inside the click handler.
     */
    private int versionCode;

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        view = View.inflate(myApplication, R.layout.fragemnt_guide3, null);
        init();
        onclick();
        return view;
    }

    private void onclick() {
        goMain.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                packageManager = getActivity().getPackageManager();
                // 获取当前应用的版本信息
                try {
                    // If the package lookup fails, the version is not stored, but the flow still
                    // goes on to the login screen.
                    versionCode = packageManager.getPackageInfo(getActivity().getPackageName(), 0).versionCode;
                    SharedPreferences.Editor s = sp.edit();
                    // Any code that reads this value has to use the key exactly as spelled here.
                    s.putInt("oldVeersionCode", versionCode);//存储当前版本号
                    // commit writes synchronously, so the value is stored before the activity
                    // finishes.
                    s.commit();
                } catch (PackageManager.NameNotFoundException e) {
                    e.printStackTrace();
                }
                Intent intent = new Intent(myApplication, LoginActivity.class);
                startActivity(intent);
                getActivity().overridePendingTransition(R.anim.next_in, R.anim.next_out);
                // Finishing the host takes the guide off the back stack, so pressing Back from
                // login does not return to it.
                getActivity().finish();
            }
        });
    }

    private void init() {
        goMain = (TextView) view.findViewById(R.id.goMain);
    }
}
