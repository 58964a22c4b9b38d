/*
 * Collects free-text feedback and shows a live character count. Each text change posts a message
 * to a handler, which writes the length into the size view. Submitting sends the trimmed text,
 * URL-encoded and appended to the feedback endpoint URL, with a bearer token. A 401 reply clears
 * the saved password and restarts at the login screen in a fresh task.
 */
package com.talvovio.aijiawang.broker.activity.personalcenter;

import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.annotation.Nullable;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;
import com.talvovio.aijiawang.broker.R;
import com.talvovio.aijiawang.broker.activity.BaseActivity;
import com.talvovio.aijiawang.broker.activity.login.LoginActivity;
import com.loopj.android.http.AsyncHttpClient;
import com.loopj.android.http.AsyncHttpResponseHandler;

import org.apache.http.Header;

public class FeedBackActivity extends BaseActivity {
	private EditText feed;
	private TextView size;
	/**
	 * Created on the UI thread, so it handles messages on the main looper; arg1 == 1 marks a count
	 * update, and obj carries the length, for example 3 after typing "abc".
	 */
	private Handler handler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			if (msg.arg1 == 1) {
				size.setText(msg.obj+"");
			}
		};
	};

	@Override
	public void onCreate(@Nullable Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_feed_back);
		init();
		onListen();
	}

	private void onListen() {
		feed.addTextChangedListener(new TextWatcher() {
			@Override
			public void onTextChanged(CharSequence s, int start, int before, int count) {
			}

			@Override
			public void beforeTextChanged(CharSequence s, int start, int count, int after) {
			}

			@Override
			public void afterTextChanged(Editable s) {
				Message message = handler.obtainMessage();
				message.arg1=1;
				message.obj = s.length();
				handler.sendMessage(message);
			}
		});
	}

	private void init() {
		feed = (EditText) findViewById(R.id.feed);
		size = (TextView) findViewById(R.id.size);

	}

	public void tijiao(View view) {
		// Input that contains only whitespace trims to empty and is rejected without a request.
		if(!TextUtils.isEmpty(feed.getText().toString().trim())){
			AsyncHttpClient client = new AsyncHttpClient();
			client.addHeader("Authorization", "Bearer " + myApplication.getAccessToken().getAccessToken());
			// The feedback travels in the URL itself, not in a body; Uri.encode percent-encodes
			// characters such as spaces, which become %20.
			String url = getResources().getString(R.string.saveFeedBack) + android.net.Uri.encode(feed.getText().toString().trim());
			client.post(url, new AsyncHttpResponseHandler() {

				@Override
				public void onSuccess(int statusCode, Header[] headers, byte[] responseBody) {
					JSONObject jsonObject = JSON.parseObject(new String(responseBody));
					// Comparing from the literal side means a reply with no "result" field goes to
					// the error toast instead of throwing.
					if ("success".equals(jsonObject.getString("result"))) {
						onBackPressed();
					} else {
						toast(jsonObject.getString("msg"));
					}

				}

				@Override
				public void onFailure(int statusCode, Header[] headers, byte[] responseBody, Throwable error) {
					// 401 means the access token was rejected, so the saved password is removed
					// before the login screen is opened.
					if (statusCode == 401) {
						toast("连接已失效，请重新登录");
						SharedPreferences.Editor editor = sp.edit();
						editor.putString("passWord", null);
						editor.commit();
						// CLEAR_TASK together with NEW_TASK discards the current task, so
						// LoginActivity becomes its only activity; NEW_TASK is also what lets the
						// application context start it.
						Intent intent = new Intent(myApplication, LoginActivity.class).setFlags(Intent.FLAG_ACTIVITY_CLEAR_TASK | Intent.FLAG_ACTIVITY_NEW_TASK);
						startActivity(intent);
					} else {
						Toast.makeText(myApplication, "网络异常，请稍后再试", Toast.LENGTH_SHORT).show();
					}
				}
			});
		}else{
			Toast.makeText(myApplication, "请填写内容", Toast.LENGTH_SHORT).show();
		}
	}
}
