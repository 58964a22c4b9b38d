/*
 * Logs a user in with phone and password. Fields are filled first from launch extras, then from
 * saved preferences where still empty. LoginClick locks the form, checks both fields and calls
 * LoginAccessTokenServiceImp with device details. The outcome arrives as a SendEvents event on the
 * main thread: code 1000 saves credentials according to the checkbox and opens MainActivity, and
 * any other code shows the message and unlocks the form. Registration is started for a result
 * whose returned phone and password refill the fields.
 */
package com.talvovio.aijiawang.broker.activity.login;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import com.talvovio.aijiawang.broker.R;
import com.talvovio.aijiawang.broker.activity.BaseSetUpActivity;
import com.talvovio.aijiawang.broker.activity.MainActivity;
import com.talvovio.aijiawang.broker.model.SendEvents;
import com.talvovio.aijiawang.broker.service.LoginAccessTokenService;
import com.talvovio.aijiawang.broker.service.LoginAccessTokenServiceImp;
import com.talvovio.aijiawang.broker.util.UpdateVersion;

import de.greenrobot.event.EventBus;
import de.hdodenhof.circleimageview.CircleImageView;

/**
 * 登陆界面
 */
public class LoginActivity extends BaseSetUpActivity {

	private ProgressBar progressBar1;
	private CheckBox rembPwd;
	private CircleImageView userPic;
	private EditText userName, passWord;
	/**
	 * Extras of the launching intent, which may carry "tel" and "password".
	 */
	private Bundle bundle;
	private Button login;
	private ImageView deleteTel, deletePwd;
	private TextView regesit, forgetPwd;
	/** 保存用户名 */
	private String userNameString;
	/** 保存密码 **/
	private String passWordString;
	/** 更新的版本精灵 */
	private UpdateVersion manager;

	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_login);
		// Registered before any login click so the result event is received; unregistered in
		// onDestroy.
		EventBus.getDefault().register(this);
		this.init();
		// 检查是否更新
		manager = new UpdateVersion(this);
		manager.checkUpdate(1);
	}

	/**
	 * By EventBus naming, this is delivered on the main thread. Code 1000 is the only case treated
	 * as success.
	 */
	public void onEventMainThread(SendEvents event) {
		if (event.getCode() == 1000) {
			SharedPreferences.Editor editor = sp.edit();
			// userNameString holds the text captured when login was clicked.
			editor.putString("userName", userNameString);
			if (rembPwd.isChecked()) {
				editor.putString("passWord", passWordString);
				myApplication.setRemeberPassword(true);
			} else {
				// A null value removes the stored password, so the next start leaves the field
				// empty and the box unchecked.
				editor.putString("passWord", null);
				myApplication.setRemeberPassword(false);
			}
			// commit writes synchronously, so the values are stored before MainActivity starts.
			editor.commit();
			startAndFinshActivity(MainActivity.class);
		} else {
			Toast.makeText(myApplication, event.getMessage(), Toast.LENGTH_SHORT).show();
			progressBar1.setVisibility(View.GONE);
			// A new listener is needed because LoginClick removed it when the attempt began.
			login.setOnClickListener(new LoginClick());
			forgetPwd.setEnabled(true);
			regesit.setEnabled(true);
			rembPwd.setEnabled(true);
		}
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		EventBus.getDefault().unregister(this);
	}

	/** 对控件进行初始化 */
	private void init() {
		progressBar1 = (ProgressBar) this.findViewById(R.id.progressBar1);
		rembPwd = (CheckBox) this.findViewById(R.id.rembPwd);
		deleteTel = (ImageView) this.findViewById(R.id.deleteTel);
		deletePwd = (ImageView) this.findViewById(R.id.deletePwd);
		userPic = (CircleImageView) this.findViewById(R.id.userPic);
		userName = (EditText) this.findViewById(R.id.userName);
		passWord = (EditText) this.findViewById(R.id.passWord);
		// getExtras is null when launched without extras; the resulting exception is swallowed and
		// the fields stay empty.
		try {
			bundle = this.getIntent().getExtras();
			userName.setText(bundle.getString("tel", null));
			passWord.setText(bundle.getString("password", null));
		} catch (Exception e) {
		}
		login = (Button) this.findViewById(R.id.login);
		regesit = (TextView) this.findViewById(R.id.regesit);
		regesit.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				Intent intent = new Intent(myApplication, RegistActivity.class);
				Bundle bundle = new Bundle();
				bundle.putInt("page", 1);
				intent.putExtras(bundle);
				// Request code 22 is matched in onActivityResult together with result code 222.
				startActivityForResult(intent, 22);
			}
		});
		forgetPwd = (TextView) this.findViewById(R.id.forgetPwd);
		forgetPwd.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				startActivity(ForgetActivity.class);
			}
		});
		// Saved values fill only empty fields, so a phone number passed in extras wins over the
		// stored one.
		userNameString = sp.getString("userName", null);
		passWordString = sp.getString("passWord", null);
		if (null != userNameString && userName.length() == 0) {
			userName.setText(userNameString);
		}
		if (null != passWordString && passWord.length() == 0) {
			passWord.setText(passWordString);
			// The box is checked only when a saved password was restored.
			rembPwd.setChecked(true);
		}
		rembPwd.setEnabled(true);
		progressBar1.setVisibility(View.GONE);
		login.setOnClickListener(new LoginClick());
		userName.addTextChangedListener(new MyEditTextChage("userName"));
		passWord.addTextChangedListener(new MyEditTextChage("passWord"));
	}

	/** 删除用户名 */
	public void deleteTel(View view) {
		// Hidden after setText because the watcher reshows the icon when the text changes.
		userName.setText("");
		deleteTel.setVisibility(View.INVISIBLE);
	}

	public void deletePwd(View view) {
		passWord.setText("");
		deletePwd.setVisibility(View.INVISIBLE);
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
		public void afterTextChanged(Editable s) {
			switch (editChoice) {
			case "userName":
				deleteTel.setVisibility(View.VISIBLE);
				break;
			case "passWord":
				deletePwd.setVisibility(View.VISIBLE);
				break;
			}
		}
	}

	public class LoginClick implements View.OnClickListener {

		@Override
		public void onClick(View v) {
			// Locks the form and removes the click listener so repeated taps do nothing while the
			// request runs. Every failure path below undoes these same five steps.
			forgetPwd.setEnabled(false);
			regesit.setEnabled(false);
			rembPwd.setEnabled(false);
			login.setOnClickListener(null);
			progressBar1.setVisibility(View.VISIBLE);
			InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
			imm.hideSoftInputFromWindow(userName.getWindowToken(), 0);
			imm.hideSoftInputFromWindow(passWord.getWindowToken(), 0);
			// Captured untrimmed, and saved as-is on success.
			userNameString = userName.getText().toString();
			passWordString = passWord.getText().toString();
			if (TextUtils.isEmpty(userNameString)) {
				Toast.makeText(LoginActivity.this, "请输入用户名", Toast.LENGTH_SHORT).show();
				progressBar1.setVisibility(View.GONE);
				login.setOnClickListener(new LoginClick());
				forgetPwd.setEnabled(true);
				regesit.setEnabled(true);
				rembPwd.setEnabled(true);
			} else if (TextUtils.isEmpty(passWordString)) {
				Toast.makeText(LoginActivity.this, "请输入密码", Toast.LENGTH_SHORT).show();
				progressBar1.setVisibility(View.GONE);
				login.setOnClickListener(new LoginClick());
				forgetPwd.setEnabled(true);
				regesit.setEnabled(true);
				rembPwd.setEnabled(true);
			} else {
				// getPackageInfo can throw NameNotFoundException; any exception here unlocks the
				// form.
				try {
					// 手机制造商
					String manufacturer = android.os.Build.MANUFACTURER;
					// 手机型号
					String model = android.os.Build.MODEL;
					// 系统版本号
					String apiLevel = android.os.Build.VERSION.RELEASE;
					// 系统构建ID
					String version = android.os.Build.ID;
					// 设备型号
					String deviceName = android.os.Build.PRODUCT;
					// 系统用户名
					String driver = android.os.Build.USER;

					// 版本名
					PackageManager packageManager = getPackageManager();
					PackageInfo packageInfo = packageManager.getPackageInfo(getPackageName(), 0);
					String packageversion = packageInfo.versionName;

					LoginAccessTokenService loginAccessTokenService = new LoginAccessTokenServiceImp(myApplication);
					// The form stays locked until a SendEvents event reaches onEventMainThread.
					loginAccessTokenService.loginAccessToken(manufacturer, // 手机制造商
							model, // 手机型号
							apiLevel, // 版本号
							model, // 手机型号
							packageversion, // 软件版本号
							getResources().getString(R.string.login), userNameString, passWordString, myApplication.getCityName(), // 如果有选择城市可以传参
							getResources().getString(R.string.getUserInfo));

				} catch (Exception e2) {
					e2.printStackTrace();
					progressBar1.setVisibility(View.GONE);
					login.setOnClickListener(new LoginClick());
					forgetPwd.setEnabled(true);
					regesit.setEnabled(true);
					rembPwd.setEnabled(true);
				}

			}
		}
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// Only a registration result of 222 for request 22 refills the fields.
		if (requestCode == 22 && resultCode == 222) {
			userName.setText(data.getExtras().getString("tel", null));
			passWord.setText(data.getExtras().getString("password", null));
		}
	}

}
