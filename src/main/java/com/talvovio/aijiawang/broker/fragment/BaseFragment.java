/*
 * Base fragment that caches the application object and the config preferences on attach and adds
 * helpers for animated starts and toasts.
 */
package com.talvovio.aijiawang.broker.fragment;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.widget.Toast;

import com.talvovio.aijiawang.broker.R;
import com.talvovio.aijiawang.broker.myapplication.MyApplication;

/**
 * 所有 fragment 的基类：应用、配置和跳转
 */
public class BaseFragment extends Fragment {
    /**
     * Both fields are null until onAttach runs.
     */
    public MyApplication myApplication;
    public SharedPreferences sp;

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        myApplication = (MyApplication) context.getApplicationContext();
        sp = context.getSharedPreferences("config", Context.MODE_PRIVATE);
    }

    public void startActivity(Class<?> className) {
        startActivity(new Intent(getActivity(), className));
        // The transition override must follow startActivity to apply to that launch.
        getActivity().overridePendingTransition(R.anim.next_in, R.anim.next_out);
    }

    public void startActivity(Class<?> className, Bundle bundle) {
        Intent intent = new Intent(getActivity(), className);
        intent.putExtras(bundle);
        startActivity(intent);
        getActivity().overridePendingTransition(R.anim.next_in, R.anim.next_out);
    }

    public void toast(String message) {
        // Uses the application context, so it works without the fragment's activity, but only
        // after onAttach has set myApplication.
        Toast.makeText(myApplication, message, Toast.LENGTH_SHORT).show();
    }
}
