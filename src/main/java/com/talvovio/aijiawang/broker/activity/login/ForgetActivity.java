/*
 * Verifies a phone number by SMS code before opening ResetPwdActivity with that number. When not
 * opened from settings, typing in the phone field schedules a check one second later on a Timer
 * thread. That check posts a TEL message to the main-thread handler, which asks the server whether
 * the number is registered and enables the code button only for an "agent" account. getVerify
 * stores the trimmed number in tel, starts a 60-second countdown and requests the SMS. The update
 * click requires the field to still equal tel before the code is checked on the server.
 */
package com.talvovio.aijiawang.broker.activity.login;

import android.os.Bundle;
import android.os.CountDownTimer;
import android.os.Handler;
import android.os.Message;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;
import com.talvovio.aijiawang.broker.R;
import com.talvovio.aijiawang.broker.activity.BaseActivity;
import com.talvovio.aijiawang.broker.util.Validator;
import com.loopj.android.http.AsyncHttpClient;
import com.loopj.android.http.AsyncHttpResponseHandler;
import com.loopj.android.http.RequestParams;

import java.util.Timer;
import java.util.TimerTask;

import org.apache.http.Header;

/**
 * 忘密码界面
 */
public class ForgetActivity extends BaseActivity {
	/**
	 * Message code the Timer thread sends to handler, with the typed number in obj.
	 */
	private static final int TEL = 0;
	private EditText userName, verfiyedt;
	private Button getVerify, update, back;
	private Bundle fromSet;
	/** 记录输入的手机的变量 */
	private String tel;
	/**
	 * Created in init only on the non-settings path; getVerify creates it lazily when still null.
	 */
	private TimeCount time;
	private ImageView deleteTel, deleteverfiy;
	private TextView titlename;
	/** 手机号输入后延时检测的计时器 */
	private Timer timer;
	Message message;

	/**
	 * Built during field initialisation on the main thread, so handleMessage runs there and can
	 * touch views even though the message comes from a Timer thread.
	 */
	private Handler handler = new Handler() {
		public void handleMessage(Message msg) {
			switch (msg.what) {
			case TEL:
				// The button stays disabled unless the server reports a registered agent; failure,
				// unregistered or counselor replies leave it disabled.
				getVerify.setEnabled(false);
				if (Validator.isMobile(msg.obj.toString())) {
					final AsyncHttpClient client = new AsyncHttpClient();
					// The number is appended directly to the checkPhoneNo URL.
					String url = getResources().getString(R.string.checkPhoneNo) + msg.obj.toString();
					client.post(url, new AsyncHttpResponseHandler() {

						@Override
						public void onSuccess(int statusCode, Header[] headers, byte[] responseBody) {
							JSONObject jsonObject = JSON.parseObject(new String(responseBody));
							if (jsonObject.getString("result").equals("success")) {
								if (jsonObject.getString("isRegistered").equals("NO")) {
									// 手机号未被注册
									toast(jsonObject.getString("msg"));
								} else {
									// 手机号已被注册
									if (jsonObject.getString("job").equals("counselor")) {
										// 职位为counselor
										toast("顾问账号请从售楼处APP进行该操作");
									} else if (jsonObject.getString("job").equals("agent")) {
										// 职位为agent
										getVerify.setVisibility(View.VISIBLE);
										getVerify.setEnabled(true);
									}
								}
							} else {
								// 返回参数有误
								toast(jsonObject.getString("msg"));
							}
						}

						@Override
						public void onFailure(int statusCode, Header[] headers, byte[] responseBody, Throwable error) {
							// On network failure the button also stays disabled.
							toast("网络错误,请稍后再试");
						}
					});
				} else {
					toast("手机号码不正确");
				}
				break;
			default:
				break;
			}
		};

	};

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Extras are read before init because init branches on them.
		fromSet = this.getIntent().getExtras();
		setContentView(R.layout.activity_forget);
		init();
		onclick();
	}

	/** 初始化控件 */
	private void init() {
		back = (Button) findViewById(R.id.back);
		userName = (EditText) findViewById(R.id.userName);
		verfiyedt = (EditText) findViewById(R.id.verfiyedt);
		getVerify = (Button) findViewById(R.id.getVerify);
		// Hidden until the registration check reveals it; the settings path shows it right away.
		getVerify.setVisibility(View.GONE);
		update = (Button) findViewById(R.id.update);
		deleteTel = (ImageView) findViewById(R.id.deleteTel);
		deleteverfiy = (ImageView) findViewById(R.id.deleteverfiy);
		titlename = (TextView) findViewById(R.id.titlename);
		// Settings mode: the number comes from the current user and is locked, so no watcher or
		// registration check is attached.
		if (null != fromSet && fromSet.getBoolean("FromSetting", false) == true) {
			// 从个人c修改密码的地方进入的
			titlename.setText("修改密码");
			// If there is no current user, the exception is swallowed and the field stays empty.
			try {
				userName.setText(myApplication.getCurrentUser().getPhoneNo());
			} catch (Exception e) {
			}
			userName.setEnabled(false);
			userName.setFocusable(false);
			userName.setFocusableInTouchMode(false);
			getVerify.setVisibility(View.VISIBLE);
		} else {
			userName.addTextChangedListener(new MyEditTextChage("deleteTel"));
			// 设置验证时间
			time = new TimeCount(60000, 1000);
		}
		verfiyedt.addTextChangedListener(new MyEditTextChage("deletePwd"));
	}

	private void onclick() {
		update.setOnClickListener(new OnClick());
		back.setOnClickListener(new OnClick());
	}

	/** 点击获取验证码 */
	public void getVerify(View view) {
		// tel is the only place the number is recorded, and update compares the field against it.
		// So update refuses until a code has been requested. Checks run in order: empty, length
		// 11, isMobile. For example, "1380013800" (10 digits) gets the "must be 11 digits" toast.
		tel = userName.getText().toString().trim();
		if (!TextUtils.isEmpty(tel)) {
			if (tel.length() == 11) {
				if (Validator.isMobile(tel)) {
					if (null == time) {
						time = new TimeCount(60000, 1000);
					}
					// The countdown starts before the request, so the button is locked even if
					// sending fails.
					time.start();
					AsyncHttpClient client = new AsyncHttpClient();
					RequestParams params = new RequestParams();
					// 验证码由服务器生成并发送、校验
					params.put("account", "YOUR_SMS_ACCOUNT");
					params.put("password", "YOUR_SMS_PASSWORD");
					params.put("mobile", tel);
					client.post(getResources().getString(R.string.getVerify), params, new AsyncHttpResponseHandler() {
						@Override
						public void onFailure(int statusCode, Header[] headers, byte[] responseBody, Throwable error) {
							Toast.makeText(myApplication, "验证码发送失败", Toast.LENGTH_SHORT).show();
						}

						@Override
						public void onSuccess(int statusCode, Header[] headers, byte[] responseBody) {
							String str = new String(responseBody);
							// The server's reply text is searched for its daily-limit message
							// rather than parsed.
							if (str.contains("同一手机号验证码短信发送超出5条")) {
								Toast.makeText(myApplication, "同一手机号验证码短信发送超出5条", Toast.LENGTH_SHORT).show();
							} else {
								Toast.makeText(myApplication, "验证码已发送", Toast.LENGTH_SHORT).show();
							}
						}
					});
				} else {
					Toast.makeText(this, "手机号码不正确", Toast.LENGTH_SHORT).show();
				}
			} else {
				Toast.makeText(this, "手机号码必须为11位", Toast.LENGTH_SHORT).show();
			}
		} else {
			Toast.makeText(this, "手机号码不能为空", Toast.LENGTH_SHORT).show();
		}
	}

	public class OnClick implements View.OnClickListener {

		@Override
		public void onClick(View v) {
			switch (v.getId()) {
			case R.id.update:
				// Order of checks: phone empty, code empty, then phone differs from the number the
				// code was sent to.
				if (userName.getText().toString().equals("")) {
					Toast.makeText(ForgetActivity.this, "手机号码不能为空", Toast.LENGTH_SHORT).show();
				} else if (verfiyedt.getText().toString().equals("")) {
					Toast.makeText(ForgetActivity.this, "验证码不能为空", Toast.LENGTH_SHORT).show();
				} else if (!userName.getText().toString().equals(tel)) {
					Toast.makeText(ForgetActivity.this, "手机号与收取验证短信号码不一致", Toast.LENGTH_SHORT).show();
				} else {
					AsyncHttpClient client = new AsyncHttpClient();
					// Number and code are concatenated into the query string after the
					// checkValidCodeAndSetUsed base URL.
					String url = getResources().getString(R.string.checkValidCodeAndSetUsed) + tel + "&validCode=" + verfiyedt.getText().toString();
					client.post(url, new AsyncHttpResponseHandler() {

						@Override
						public void onSuccess(int statusCode, Header[] headers, byte[] responseBody) {
							JSONObject jsonObject = JSON.parseObject(new String(responseBody));
							if (jsonObject.getString("result").equals("success")) {
								// 返回参数正确
								toast("验证手机成功");
								Bundle bundle = new Bundle();
								bundle.putString("tel", tel);
								// FromSetting is passed on so the next screen knows it was opened
								// from settings.
								if (null != fromSet && fromSet.getBoolean("FromSetting", false) == true) {
									bundle.putBoolean("FromSetting", true);
								}
								startAndFinshActivity(ResetPwdActivity.class, bundle);
							} else {
								// 返回参数有误
								toast("验证手机异常:" + jsonObject.getString("msg"));
							}
						}

						@Override
						public void onFailure(int statusCode, Header[] headers, byte[] responseBody, Throwable error) {
							toast("网络错误");
						}
					});
				}
				break;
			case R.id.back:
				finish();
				break;
			}
		}
	}

	private class TimeCount extends CountDownTimer {
		public TimeCount(long millisInFuture, long countDownInterval) {
			super(millisInFuture, countDownInterval);// 参数依次为总时长,和计时的时间间隔
		}

		@Override
		public void onFinish() {// 计时完毕时触发
			getVerify.setText("重新验证");
			// Restores the button after the countdown; onTick keeps it unclickable meanwhile.
			getVerify.setClickable(true);
		}

		@Override
		public void onTick(long millisUntilFinished) {// 计时过程显示
			getVerify.setClickable(false);
			// Whole seconds by integer division: 42500 ms shows "42秒".
			getVerify.setText(millisUntilFinished / 1000 + "秒");
		}
	}

	public class MyEditTextChage implements TextWatcher {
		public String editChoice;

		public MyEditTextChage(String editChoice) {
			this.editChoice = editChoice;
		}

		@Override
		public void onTextChanged(CharSequence s, int start, int before, int count) {
		}

		@Override
		public void beforeTextChanged(CharSequence s, int start, int count, int after) {
		}

		@Override
		public void afterTextChanged(final Editable s) {
			switch (editChoice) {
			case "deleteTel":
				// Shown after any change, including one that empties the field.
				deleteTel.setVisibility(View.VISIBLE);
				if (!TextUtils.isEmpty(s.toString())) {
					// Debounce: each non-empty edit cancels the pending check and schedules a new
					// one. Only text left unchanged for one second is checked, and it must be 11
					// characters when the task runs.
					if (timer != null) {
						timer.cancel();
					}
					timer = new Timer();
					timer.schedule(new TimerTask() {
						public void run() {
							if (!TextUtils.isEmpty(s.toString()) && s.toString().length() == 11) {
								// The result is handed to handler so the network call and view
								// changes start on the main thread.
								message = handler.obtainMessage();
								message.what = TEL;
								message.obj = s.toString();
								handler.sendMessage(message);
							}
						}
					}, 1000);

				}
				break;
			case "deletePwd":
				deleteverfiy.setVisibility(View.VISIBLE);
				break;
			}

		}

	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		// Cancels a pending number check so it cannot post after the screen is gone.
		if (timer != null) {
			timer.cancel();
		}
	}

	public void deleteTel(View view) {
		// setText("") fires the watcher, which makes the icon visible, so it must be hidden after
		// this line.
		userName.setText("");
		deleteTel.setVisibility(View.INVISIBLE);
	}

	public void deletePwd(View view) {
		// Same order reason: the watcher on verfiyedt reshows the icon during setText.
		verfiyedt.setText("");
		deleteverfiy.setVisibility(View.INVISIBLE);
	}

}
