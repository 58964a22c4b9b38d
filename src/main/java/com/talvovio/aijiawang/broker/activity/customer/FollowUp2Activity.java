/*
 * Records a follow-up for one customer passed in the intent extras. It shows the customer's name,
 * title and phone, and the phone is masked unless the caller marks it visible. Two option pickers
 * fill the follow type and customer level labels from fixed lists. Save treats a label still
 * showing its prompt text as unselected. It posts the displayed labels with the customer id and
 * note, and on success returns result code 996. Unlike the other handlers, the dial button uses
 * the phone label's current text, and it is only visible when that text is the full number.
 */
package com.talvovio.aijiawang.broker.activity.customer;

import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Bundle;
import android.view.Gravity;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;
import com.bigkoo.pickerview.OptionsPopupWindow;
import com.talvovio.aijiawang.broker.R;
import com.talvovio.aijiawang.broker.activity.BaseActivity;
import com.talvovio.aijiawang.broker.activity.login.LoginActivity;
import com.loopj.android.http.AsyncHttpClient;
import com.loopj.android.http.AsyncHttpResponseHandler;
import com.loopj.android.http.RequestParams;

import java.util.ArrayList;

import org.apache.http.Header;

public class FollowUp2Activity extends BaseActivity {
	private Bundle bundle;
	private Button back;
	private TextView name, sex, tel;
	private ImageView lianxi;
	private RelativeLayout followUpType, keHuDengJi;
	private TextView opportItems, kehudengjiValue;
	private EditText beizhu;
	private LinearLayout saveFollowUp;
	/**
	 * Fixed picker choices; the picker's first index maps directly into these lists, and the
	 * chosen string itself is what gets posted.
	 */
	private ArrayList<String> followTypes, customerLevels;

	/**
	 * Stays null when the intent has no tel extra.
	 */
	private String telnum = null;

	private OptionsPopupWindow pwOptions;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_followup_details);
		init();
		OnClick();
	}

	private void init() {
		// Extras must be present; the save request later reads customerId from the same bundle.
		bundle = this.getIntent().getExtras();

		followTypes = new ArrayList<String>();
		followTypes.add("接电");
		followTypes.add("去电");
		followTypes.add("短信");
		followTypes.add("微信");
		followTypes.add("接访");

		customerLevels = new ArrayList<String>();
		customerLevels.add("A");
		customerLevels.add("B");
		customerLevels.add("C");
		customerLevels.add("D");
		back = (Button) this.findViewById(R.id.back);
		name = (TextView) this.findViewById(R.id.name);
		sex = (TextView) this.findViewById(R.id.sex);
		tel = (TextView) this.findViewById(R.id.tel);
		lianxi = (ImageView) this.findViewById(R.id.lianxi);
		followUpType = (RelativeLayout) this.findViewById(R.id.followUpType);
		opportItems = (TextView) this.findViewById(R.id.opportItems);
		keHuDengJi = (RelativeLayout) this.findViewById(R.id.keHuDengJi);
		kehudengjiValue = (TextView) this.findViewById(R.id.kehudengjiValue);
		beizhu = (EditText) this.findViewById(R.id.beizhu);
		saveFollowUp = (LinearLayout) this.findViewById(R.id.saveFollowUp);

		if (bundle.getString("name") != null) {
			name.setText(bundle.getString("name"));
		}
		if (bundle.getString("sex") != null) {
			// Any sex value other than "male" shows 女士.
			if (bundle.getString("sex").equals("male")) {
				sex.setText("先生");
			} else {
				sex.setText("女士");
			}
		}
		if (bundle.getString("tel") != null) {
			tel.setText(bundle.getString("tel"));
			telnum = bundle.getString("tel");
			// Unless visible is true, the middle four digits are hidden and the dial button is
			// removed, e.g. 12345678901 shows as 123****8901 and 10086 as 100****.
			if (!bundle.getBoolean("visible", false)) {
				tel.setText(telnum.substring(0, Math.min(3, telnum.length())) + "****"
						+ telnum.substring(Math.min(7, telnum.length()), telnum.length()));
				lianxi.setVisibility(View.GONE);
			}
		}

	}

	private void OnClick() {
		back.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				onBackPressed();
			}
		});
		lianxi.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				Intent intent = new Intent(Intent.ACTION_DIAL);
				// Dials whatever the phone label shows, which is the unmasked number because
				// masking also hides this button.
				intent.setData(Uri.parse("tel:" + tel.getText().toString()));
				startActivity(intent);
				overridePendingTransition(R.anim.next_in, R.anim.next_out);
			}
		});
		followUpType.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Each click builds a new popup into the shared pwOptions field, so both pickers
				// reuse one reference.
				pwOptions = new OptionsPopupWindow(FollowUp2Activity.this);
				pwOptions.setPicker(followTypes);
				pwOptions.setTimeChoice("跟进方式");
				pwOptions.showAtLocation(followUpType, Gravity.BOTTOM, 0, 0);
				// Highlights the first option, but a label only changes when the user confirms a
				// choice.
				pwOptions.setSelectOptions(0);
				pwOptions
						.setOnoptionsSelectListener(new OptionsPopupWindow.OnOptionsSelectListener() {
							@Override
							public void onOptionsSelect(int options1,
									int option2, int options3) {
								opportItems.setText(followTypes.get(options1));
							}
						});
			}
		});
		keHuDengJi.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				pwOptions = new OptionsPopupWindow(FollowUp2Activity.this);
				pwOptions.setPicker(customerLevels);
				pwOptions.setTimeChoice("客户等级");
				pwOptions.showAtLocation(keHuDengJi, Gravity.BOTTOM, 0, 0);
				pwOptions.setSelectOptions(0);
				pwOptions
						.setOnoptionsSelectListener(new OptionsPopupWindow.OnOptionsSelectListener() {
							@Override
							public void onOptionsSelect(int options1,
									int option2, int options3) {
								kehudengjiValue.setText(customerLevels
										.get(options1));
							}
						});
			}
		});
		saveFollowUp.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Disabled up front to stop double submits; each validation failure and non-401
				// error re-enables it.
				saveFollowUp.setEnabled(false);
				// A label still holding its prompt text means nothing was picked, so the request
				// is not sent.
				if (opportItems.getText().toString() == null
						|| opportItems.getText().toString()
								.equals("请选择跟进方式")) {
					toast("请选择跟进方式");
					saveFollowUp.setEnabled(true);
				} else if (kehudengjiValue.getText().toString() == null
						|| kehudengjiValue.getText().toString()
								.equals("请选择客户等级")) {
					toast("请选择客户等级");
					saveFollowUp.setEnabled(true);
				} else {
					AsyncHttpClient client = new AsyncHttpClient();
					client.addHeader("Authorization",
							"Bearer " + myApplication.getAccessToken().getAccessToken());
					String urlString = getResources().getString(
							R.string.addFollowInfo);
					RequestParams requestParams = new RequestParams();
					// Sends the visible label text, e.g. 去电 or B, not a picker index.
					requestParams.put("followType", opportItems.getText()
							.toString());
					requestParams.put("customerId",
							bundle.getString("customerId"));
					requestParams.put("content", beizhu.getText().toString());
					requestParams.put("customerLevel", kehudengjiValue.getText()
							.toString());
					client.post(urlString, requestParams,
							new AsyncHttpResponseHandler() {
								@Override
								public void onSuccess(int statusCode,
										Header[] headers, byte[] responseBody) {
									JSONObject jsonObject = JSON.parseObject(
											new String(responseBody));
									System.out.println("快速跟进： "+jsonObject);
									if (jsonObject.getString("result").equals(
											"success")) {
										toast("跟进成功");
										// Result code 996 tells the caller a follow-up was saved.
										setResult(996);
										onBackPressed();
									} else {
										// A non-success result shows the server's msg and allows
										// another try.
										toast(jsonObject.getString("msg"));
										saveFollowUp.setEnabled(true);
									}
								}

								@Override
								public void onFailure(int statusCode,
										Header[] headers, byte[] responseBody,
										Throwable error) {
									// Same 401 handling as elsewhere: drop the stored password and
									// restart the task at LoginActivity, leaving the button
									// disabled.
									if (statusCode == 401) {
										toast("连接已失效，请重新登录");
										SharedPreferences.Editor editor = sp
												.edit();
										editor.putString("passWord", null);
										editor.commit();
										Intent intent = new Intent(
												myApplication,
												LoginActivity.class)
												.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TASK
														| Intent.FLAG_ACTIVITY_NEW_TASK);
										startActivity(intent);
									} else {
										toast("网络异常");
										saveFollowUp.setEnabled(true);
									}
								}
							});
				}
			}
		});
	}
}
