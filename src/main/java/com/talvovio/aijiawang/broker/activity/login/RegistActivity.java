/*
 * One activity serves two screens chosen by the page extra. The registration screen validates
 * phone, code and password and returns them with result 222. The profile screen copies a picked
 * image into app storage for Picture to upload, shows upload progress from EventBus events and
 * submits the name with the stored image values. The inner Response class gives every request the
 * same success, failure and 401 handling.
 */
package com.talvovio.aijiawang.broker.activity.login;

import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;
import com.talvovio.aijiawang.broker.R;
import com.talvovio.aijiawang.broker.activity.BaseActivity;
import com.talvovio.aijiawang.broker.model.SendEvents;
import com.talvovio.aijiawang.broker.model.User;
import com.talvovio.aijiawang.broker.util.Picture;
import com.talvovio.aijiawang.broker.util.Validator;
import com.loopj.android.http.AsyncHttpClient;
import com.loopj.android.http.AsyncHttpResponseHandler;
import com.loopj.android.http.RequestParams;

import org.apache.http.Header;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;

import de.greenrobot.event.EventBus;

/**
 * page=1 注册(结果 222 带回 tel、password); page=2 完善资料: 上传名片(1)和身份证(2), 提交姓名
 */
public class RegistActivity extends BaseActivity {
	/**
	 * Only the widgets of the chosen page are bound; the others stay null.
	 */
	private EditText tel, verfiyedt, passWord, passWord2, realName;
	private TextView businessCard, idCard;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// A missing extra defaults to the registration page.
		if (getIntent().getIntExtra("page", 1) == 1) {
			setContentView(R.layout.activity_regist);
			tel = (EditText) findViewById(R.id.tel);
			verfiyedt = (EditText) findViewById(R.id.verfiyedt);
			passWord = (EditText) findViewById(R.id.passWord);
			passWord2 = (EditText) findViewById(R.id.passWord2);
		} else {
			setContentView(R.layout.activity_complete_info);
			realName = (EditText) findViewById(R.id.realName);
			businessCard = (TextView) findViewById(R.id.businessCard);
			idCard = (TextView) findViewById(R.id.idCard);
			// Only the profile page subscribes to upload events.
			EventBus.getDefault().register(this);
		}
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		EventBus.getDefault().unregister(this);
	}

	/** 发送验证码(服务器生成) */
	public void getVerify(View view) {
		String phone = tel.getText().toString().trim();
		if (!Validator.isMobile(phone)) {
			toast("手机号码不正确");
			return;
		}
		RequestParams params = new RequestParams();
		params.put("mobile", phone);
		// This request carries no Authorization header.
		new AsyncHttpClient().post(getString(R.string.getVerify), params, new Response() {
			@Override
			void onResult(JSONObject json) {
				toast("验证码已发送");
			}
		});
	}

	/** page 1 注册, page 2 提交资料 */
	public void tijiao(View view) {
		RequestParams params = new RequestParams();
		AsyncHttpClient client = new AsyncHttpClient();
		// realName is bound only on page 2, so null means the registration page.
		if (realName == null) {
			final String phone = tel.getText().toString().trim(), pwd = passWord.getText().toString().trim();
			if (!Validator.isMobile(phone)) {
				toast("手机号码不正确");
			} else if (verfiyedt.getText().toString().trim().equals("")) {
				toast("验证码不能为空");
			} else if (!pwd.matches("^[a-zA-Z0-9]{6,10}$")) {
				toast("请输入6~10位密码, 只可以使用字母，数字");
			} else if (!pwd.equals(passWord2.getText().toString().trim())) {
				toast("两次密码不一致");
			} else {
				params.put("phoneNo", phone);
				params.put("password", pwd);
				params.put("validCode", verfiyedt.getText().toString().trim());
				client.post(getString(R.string.register), params, new Response() {
					@Override
					void onResult(JSONObject json) {
						toast("注册成功");
						// Result 222 hands the phone and password back to the caller.
						setResult(222, new Intent().putExtra("tel", phone).putExtra("password", pwd));
						finish();
					}
				});
			}
			// Page 1 ends here whether or not the form was valid.
			return;
		}
		User user = myApplication.getCurrentUser();
		params.put("name", realName.getText().toString().trim());
		// Image values are read from the current user object at submit time.
		params.put("businessCardImg", user.getbusinessCardImg());
		params.put("idCardImg", user.getidCardImg());
		client.addHeader("Authorization", "Bearer " + myApplication.getAccessToken().getAccessToken());
		client.post(getString(R.string.completeInfo), params, new Response() {
			@Override
			void onResult(JSONObject json) {
				myApplication.getCurrentUser().setName(realName.getText().toString().trim());
				myApplication.setUserStatu(json.getString("status"));
				toast("资料已提交");
				finish();
			}
		});
	}

	/** 选择名片或身份证图片 */
	public void pickPic(View view) {
		Intent intent = new Intent(Intent.ACTION_PICK).setType("image/*");
		// Request code 1 for the business card view, 2 for any other view; it later names the
		// copied file and tells Picture which image it is.
		startActivityForResult(intent, view.getId() == R.id.businessCard ? 1 : 2);
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// A cancelled pick or a result without a URI does nothing.
		if (resultCode != RESULT_OK || data == null || data.getData() == null) {
			return;
		}
		// 复制到本应用目录, saveUserPic 会压缩覆盖该文件
		File file = new File(getExternalFilesDir(null), "certificate" + requestCode + ".jpg");
		// Both streams close on any exit; a failed copy shows a toast and skips the upload.
		try (InputStream in = getContentResolver().openInputStream(data.getData()); OutputStream out = new FileOutputStream(file)) {
			byte[] buffer = new byte[8192];
			// read returns -1 at end of stream, which ends the loop.
			for (int n; (n = in.read(buffer)) > 0; ) {
				out.write(buffer, 0, n);
			}
		} catch (Exception e) {
			toast("读取图片失败");
			return;
		}
		new Picture(myApplication).saveUserPic(file, myApplication, requestCode, myApplication.getCurrentUser().getPhoneNo());
	}

	/** Picture 上传进度: 1011 开始, 10 名片完成, 11 身份证完成 */
	public void onEventMainThread(SendEvents event) {
		// onEventMainThread is the EventBus naming that delivers on the main thread, so the views
		// can be updated directly.
		if (event.getCode() == 1011) {
			toast(event.getMessage());
		} else if (event.getCode() == 10) {
			businessCard.setText(event.getMessage());
		} else if (event.getCode() == 11) {
			idCard.setText(event.getMessage());
		}
	}

	/** result=success 交给 onResult, 否则提示服务器原因; 401 时重新登录 */
	abstract class Response extends AsyncHttpResponseHandler {
		abstract void onResult(JSONObject json);

		@Override
		public void onSuccess(int statusCode, Header[] headers, byte[] responseBody) {
			JSONObject json = JSON.parseObject(new String(responseBody));
			// A missing result field counts as failure.
			if ("success".equals(json.getString("result"))) {
				onResult(json);
			} else {
				toast(json.getString("msg"));
			}
		}

		@Override
		public void onFailure(int statusCode, Header[] headers, byte[] responseBody, Throwable error) {
			// Same 401 handling as the customer progress screen: the saved password is cleared and
			// login starts in a fresh task.
			if (statusCode == 401) {
				toast("连接已失效，请重新登录");
				SharedPreferences.Editor editor = sp.edit();
				editor.putString("passWord", null);
				editor.commit();
				startActivity(new Intent(myApplication, LoginActivity.class).setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK));
			} else {
				toast("网络异常");
			}
		}
	}
}
