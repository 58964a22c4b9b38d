/*
 * Shows a customer's progress steps for one project: onCreate reads the two ids from the intent
 * extras and posts them with the bearer token, and the response's data array feeds the step list,
 * while a 401 sends the user back to login.
 */
package com.talvovio.aijiawang.broker.activity.customer;

import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.widget.ListView;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;
import com.loopj.android.http.AsyncHttpClient;
import com.loopj.android.http.AsyncHttpResponseHandler;
import com.loopj.android.http.RequestParams;
import com.talvovio.aijiawang.broker.R;
import com.talvovio.aijiawang.broker.activity.BaseActivity;
import com.talvovio.aijiawang.broker.activity.login.LoginActivity;
import com.talvovio.aijiawang.broker.adapter.CustomerProjectAdapter;

import org.apache.http.Header;

/**
 * 客户在某楼盘的进度（由佣金列表进入，extras：customerId、projectId）
 */
public class CustomerProjectActivity extends BaseActivity {
    private ListView stepList;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_customer_project);
        stepList = (ListView) findViewById(R.id.stepList);
        // The extras must exist; getSteps reads both ids from the bundle directly.
        getSteps(getIntent().getExtras());
    }

    private void getSteps(Bundle bundle) {
        AsyncHttpClient client = new AsyncHttpClient();
        // The token is read at request time from the application object.
        client.addHeader("Authorization", "Bearer " + myApplication.getAccessToken().getAccessToken());
        RequestParams params = new RequestParams();
        params.put("customerId", bundle.getString("customerId"));
        params.put("projectId", bundle.getString("projectId"));
        client.post(getResources().getString(R.string.customerProjectSteps), params, new AsyncHttpResponseHandler() {
            @Override
            public void onSuccess(int statusCode, Header[] headers, byte[] responseBody) {
                // Bytes are decoded with the platform default charset.
                JSONObject jsonObject = JSON.parseObject(new String(responseBody));
                // Comparing from the literal keeps a missing result field from throwing and counts
                // it as failure.
                if ("success".equals(jsonObject.getString("result"))) {
                    stepList.setAdapter(new CustomerProjectAdapter(myApplication, jsonObject.getJSONArray("data")));
                } else {
                    toast("获取进度失败: " + jsonObject.getString("msg"));
                }
            }

            @Override
            public void onFailure(int statusCode, Header[] headers, byte[] responseBody, Throwable error) {
                if (statusCode == 401) {
                    toast("连接已失效，请重新登录");
                    // Clears the saved password first; commit writes synchronously, so the value
                    // is gone before LoginActivity starts.
                    SharedPreferences.Editor editor = sp.edit();
                    editor.putString("passWord", null);
                    editor.commit();
                    // NEW_TASK with CLEAR_TASK finishes every activity in the current task,
                    // including this one, so back can't return here.
                    startActivity(new Intent(myApplication, LoginActivity.class).setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK));
                } else {
                    toast("网络异常");
                }
            }
        });
    }
}
