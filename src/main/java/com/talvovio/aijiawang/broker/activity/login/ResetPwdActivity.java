/*
 * Lets the user type a new password twice and submit it, together with the phone number passed in
 * the launching intent's extras under "tel", to the reset-password endpoint. The update button
 * runs its checks in a fixed order and only reaches the network when every check passes. On a
 * "success" reply, the "FromSetting" extra picks the branch: true saves or clears the stored
 * password and closes the screen; false hands the phone and password to LoginActivity. Clear icons
 * are shown by text watchers and hidden again by the two delete methods.
 */
package com.talvovio.aijiawang.broker.activity.login;

import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.Toast;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;
import com.talvovio.aijiawang.broker.R;
import com.talvovio.aijiawang.broker.activity.BaseActivity;
import com.loopj.android.http.AsyncHttpClient;
import com.loopj.android.http.AsyncHttpResponseHandler;
import com.loopj.android.http.RequestParams;

import org.apache.http.Header;

public class ResetPwdActivity extends BaseActivity {
	/**
	 * Holds the new password; its view id is userName, and its clear icon is deleteTel.
	 */
	private EditText newPwd;
	private EditText verfiyedt;
	private Button back;
	private ImageView deleteverfiy, deleteTel;
	private Button update;
	/**
	 * Extras from the launching intent, kept so the network callback can read "tel" and
	 * "FromSetting" later.
	 */
	private Bundle bundle;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_reset_pwd);
		init();
		onClick();
	}

	private void init() {
		bundle = getIntent().getExtras();
		back = (Button) findViewById(R.id.back);
		newPwd = (EditText) findViewById(R.id.userName);
		verfiyedt = (EditText) findViewById(R.id.verfiyedt);
		deleteTel = (ImageView) findViewById(R.id.deleteTel);
		deleteverfiy = (ImageView) findViewById(R.id.deleteverfiy);
		update = (Button) findViewById(R.id.update);

		// The string keys pick which clear icon a watcher reveals: "deleteTel" for this field and
		// "deletePwd" for the confirmation field.
		newPwd.addTextChangedListener(new MyEditTextChage("deleteTel"));
		verfiyedt.addTextChangedListener(new MyEditTextChage("deletePwd"));
	}

	public void onClick() {
		update.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				if (newPwd.getText().toString().trim().equals("")) {
					Toast.makeText(ResetPwdActivity.this, "密码不能为空", Toast.LENGTH_SHORT).show();
				} else if (newPwd.getText().toString().trim().length() < 6 || newPwd.getText().toString().trim().length() > 10) {
					Toast.makeText(ResetPwdActivity.this, "请输入6~10位密码", Toast.LENGTH_SHORT).show();
				} else if (!newPwd.getText().toString().trim().matches("^[a-zA-Z0-9]{6,10}$")) {
					Toast.makeText(ResetPwdActivity.this, "密码只可以使用字母，数字", Toast.LENGTH_SHORT).show();
				} else {
					if (verfiyedt.getText().toString().equals("")) {
						Toast.makeText(ResetPwdActivity.this, "密码验证不能为空", Toast.LENGTH_SHORT).show();

					} else {
						// The confirmation must match the first entry exactly; only after this
						// does the request get built.
						if (!newPwd.getText().toString().equals(verfiyedt.getText().toString())) {
							Toast.makeText(ResetPwdActivity.this, "两次密码不一致", Toast.LENGTH_SHORT).show();
						} else {
							AsyncHttpClient client = new AsyncHttpClient();
							String url = getResources().getString(R.string.resetPassword);
							RequestParams requestParams = new RequestParams();
							requestParams.put("phoneNo", bundle.getString("tel"));
							// The value sent is the confirmation field's text, which at this point
							// equals the first field's text.
							requestParams.put("newLoginPass", verfiyedt.getText().toString());
							client.post(url, requestParams, new AsyncHttpResponseHandler() {
								@Override
								public void onSuccess(int statusCode, Header[] headers, byte[] responseBody) {
									JSONObject jsonObject = JSON.parseObject(new String(responseBody));
									if (jsonObject.getString("result").equals("success")) {
										// A missing "FromSetting" extra counts as false and takes
										// the login branch.
										if (bundle.getBoolean("FromSetting", false)) {
											toast("修改密码成功");
											SharedPreferences.Editor editor = sp.edit();
											if (myApplication.isRemeberPassword()) {
												editor.putString("passWord", verfiyedt.getText().toString());
												
											} else {
												// Writing null for a key in a SharedPreferences
												// editor removes that key, so no password stays
												// saved when remembering is off.
												editor.putString("passWord", null);
											}

											editor.commit();
											ResetPwdActivity.this.finish();
										} else {
											toast("重置密码成功");
											Bundle bundle1 = new Bundle();
											bundle1.putString("tel", bundle.getString("tel"));
											bundle1.putString("password", verfiyedt.getText().toString());
											// FLAG_ACTIVITY_CLEAR_TOP finishes any activities
											// above an existing LoginActivity in the task, so that
											// instance receives these extras.
											startActivity(new Intent(ResetPwdActivity.this, LoginActivity.class).putExtras(bundle1).addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP));
											ResetPwdActivity.this.finish();
										}
									} else {
										// The server's "msg" field is appended to the failure
										// text.
										toast("重置密码失败: " + jsonObject.getString("msg"));
									}

								}
								
								@Override
								public void onFailure(int statusCode, Header[] headers, byte[] responseBody, Throwable error) {
									toast("网络异常");

								}
							});
						}
					}

				}
			}
		});

		back.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View arg0) {
				ResetPwdActivity.this.finish();

			}
		});
	}

	/**
	 * Shows a field's clear icon after any edit, including an edit that leaves the field empty; an
	 * unknown key does nothing.
	 */
	public class MyEditTextChage implements TextWatcher {

		public String editChoice;

		public MyEditTextChage(String editChoice) {
			super();
			this.editChoice = editChoice;
		}

		@Override
		public void beforeTextChanged(CharSequence s, int start, int count, int after) {
		}

		@Override
		public void onTextChanged(CharSequence s, int start, int before, int count) {
		}

		@Override
		public void afterTextChanged(Editable s) {
			switch (editChoice) {
			case "deleteTel":
				deleteTel.setVisibility(View.VISIBLE);
				break;
			case "deletePwd":
				deleteverfiy.setVisibility(View.VISIBLE);
				break;

			default:
				break;
			}

		}

	}

	/**
	 * The icon is hidden after setText because clearing the text fires afterTextChanged, which
	 * would otherwise set the icon back to visible.
	 */
	public void deleteTel(View view) {
		newPwd.setText("");
		deleteTel.setVisibility(View.INVISIBLE);
	}

	public void deletePwd(View view) {
		verfiyedt.setText("");
		deleteverfiy.setVisibility(View.INVISIBLE);
	}

}
