/*
 * Shows one customer and one project taken from the launching intent's extras, and lets the user
 * submit a recommendation of that customer to the project, with an optional chosen counselor. The
 * shared projectIds string links the two click handlers. It starts as the project id plus a colon.
 * Picking a counselor from a list fetched per project rewrites it, and the submit handler posts it
 * with the customer id and remark. On either request, an HTTP 401 clears the stored password and
 * restarts the task at LoginActivity, while other failures show a toast and re-enable the tapped
 * control.
 */
package com.talvovio.aijiawang.broker.activity.customer;

import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.view.Gravity;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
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

public class FastRcmdActivity extends BaseActivity {
	/**
	 * Picker labels, rebuilt on each successful fetch, with the random-assignment label always at
	 * index 0.
	 */
	private ArrayList<String> counserList;
	private TextView rcmdproject, customerName, customerTel, Sex, choseCouns,
			fastFollow;
	private EditText remark;
	private JSONObject itemobject;
	private Button back;
	private Bundle bundle;
	private RelativeLayout selectCounslorRel;
	private OptionsPopupWindow pwOptions;

	/**
	 * Either "<projectId>:" for random assignment or "<projectId>:<counselorId>", e.g. "12:" or
	 * "12:7"; it is posted unchanged on submit.
	 */
	String projectIds = "";

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_fast_rcmd1);
		// The intent must carry extras, since every field below and both requests read
		// customerName, gender, tel, projectName, projectId and customerId from this bundle.
		bundle = getIntent().getExtras();
		selectCounslorRel = (RelativeLayout) findViewById(R.id.selectCounslorRel);
		choseCouns = (TextView) findViewById(R.id.choseCouns);
		fastFollow = (TextView) findViewById(R.id.fastFollow);
		back = (Button) findViewById(R.id.back);
		rcmdproject = (TextView) findViewById(R.id.rcmdproject);
		customerName = (TextView) findViewById(R.id.customerName);
		Sex = (TextView) findViewById(R.id.Sex);
		customerTel = (TextView) findViewById(R.id.customerTel);
		remark = (EditText) findViewById(R.id.remark);

		customerName.setText(bundle.getString("customerName"));
		// gender defaults to true when absent, so a missing extra shows 先生.
		if (bundle.getBoolean("gender", true))
			Sex.setText("先生");
		else
			Sex.setText("女士");
		customerTel.setText(bundle.getString("tel"));
		rcmdproject.setText(bundle.getString("projectName"));
		// Begins with no counselor, matching picker row 0, so submitting without opening the
		// picker requests random assignment.
		projectIds = bundle.getString("projectId") + ":";
		OnClick();
	}

	private void OnClick() {
		back.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				onBackPressed();
			}
		});

		selectCounslorRel.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Blocks repeat fetches while a request is in flight; every branch below
				// re-enables it except the 401 branch, which leaves for the login screen.
				selectCounslorRel.setEnabled(false);
				AsyncHttpClient client = new AsyncHttpClient();
				client.addHeader("Authorization",
						"Bearer " + myApplication.getAccessToken().getAccessToken());
				// The counselorList string resource is a URL prefix that the project id completes.
				String urlString = myApplication.getResources().getString(
						R.string.counselorList)
						+ bundle.getString("projectId");
				client.get(urlString, new AsyncHttpResponseHandler() {
					@Override
					public void onSuccess(int statusCode, Header[] headers,
							byte[] responseBody) {
						JSONObject counserObject = JSON.parseObject(new String(
								responseBody));
						System.out.println("顾问列表：" + counserObject);
						if (counserObject.getString("result").equals("success")) {
							final JSONArray counserArray = counserObject
									.getJSONArray("list");
							if (counserArray != null
									&& counserArray.size() != 0) {
								counserList = new ArrayList<String>();
								// Row 0 is the random-assignment entry, so picker row n is read
								// from array element n - 1. Nameless counselors leave the array too.
								counserList.add("随机分配");
								itemobject = new JSONObject();
								// i-- after remove rechecks the element that slid into slot i;
								// e.g. names [A, null, B] leave the array as [A, B] and the list
								// as [随机分配, A, B], so row 2 reads element 1, B.
								for (int i = 0; i < counserArray.size(); i++) {
									itemobject = counserArray.getJSONObject(i);
									if (itemobject.getString("name") != null)
										counserList.add(itemobject
												.getString("name"));
									else
										counserArray.remove(i--);
								}
								// A fresh popup is built per successful fetch; the listener below
								// captures this fetch's filtered array.
								pwOptions = new OptionsPopupWindow(
										FastRcmdActivity.this);
								pwOptions.setPicker(counserList);
								pwOptions.setTimeChoice("置业顾问");
								pwOptions.showAtLocation(selectCounslorRel,
										Gravity.BOTTOM, 0, 0);
								pwOptions.setSelectOptions(0);
								pwOptions
										.setOnoptionsSelectListener(new OptionsPopupWindow.OnOptionsSelectListener() {
											@Override
											public void onOptionsSelect(
													int options1, int option2,
													int options3) {
												// Picking row 0 restores random assignment.
												choseCouns.setText(counserList.get(options1));
												if (options1 == 0)
													projectIds = bundle
															.getString("projectId")
															+ ":";
												else {
													projectIds = bundle
															.getString("projectId")
															+ ":"
															+ counserArray
																	.getJSONObject(
																			options1 - 1)
																	.getString(
																			"id");
													toast("选择成功："
															+ counserArray
																	.getJSONObject(
																			options1 - 1)
																	.getString(
																			"name"));
												}
											}
										});
								// Re-enabled as soon as the popup is shown, so another tap fetches
								// the list again.
								selectCounslorRel.setEnabled(true);
							} else {
								// A success reply with an empty or absent list falls here and
								// shows the server's msg.
								toast(counserObject.getString("msg"));
								selectCounslorRel.setEnabled(true);
							}
						} else {
							toast("该项目暂无销售");
							selectCounslorRel.setEnabled(true);
						}
					}

					@Override
					public void onFailure(int statusCode, Header[] headers,
							byte[] responseBody, Throwable error) {
						// 401 means the bearer token was refused; nulling passWord and clearing
						// the task sends the user to log in again with no way back to this screen.
						if (statusCode == 401) {
							toast("连接已失效，请重新登录");
							SharedPreferences.Editor editor = sp.edit();
							editor.putString("passWord", null);
							editor.commit();
							Intent intent = new Intent(myApplication,
									LoginActivity.class).setFlags(
									Intent.FLAG_ACTIVITY_CLEAR_TASK
											| Intent.FLAG_ACTIVITY_NEW_TASK);
							startActivity(intent);
						} else {
							Toast.makeText(myApplication, "网络异常", Toast.LENGTH_SHORT).show();
							selectCounslorRel.setEnabled(true);
						}
					}
				});

			}
		});

		fastFollow.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(final View v) {
				// Stays disabled on success because the screen closes; re-enabled on a failed
				// result or non-401 error.
				fastFollow.setEnabled(false);
				AsyncHttpClient client = new AsyncHttpClient();
				client.addHeader("Authorization", "Bearer "
						+ myApplication.getAccessToken().getAccessToken());
				String urlString = getResources().getString(
						R.string.recommendCustomer);
				RequestParams requestParams = new RequestParams();
				requestParams.put("customerId", bundle.getString("customerId"));
				requestParams.put("projectIds", projectIds);
				requestParams.put("remark", remark.getText().toString());
				client.post(urlString, requestParams,
						new AsyncHttpResponseHandler() {
							@Override
							public void onSuccess(int statusCode,
									Header[] headers, byte[] responseBody) {
								JSONObject jsonObject = JSONObject
										.parseObject(new String(responseBody));
								if (jsonObject.getString("result").equals(
										"success")) {
									toast("提交成功");
									// Result code 1 tells the caller a recommendation was
									// accepted.
									setResult(1);
									onBackPressed();
								} else {
									toast("提交失败"
											+ jsonObject.getString("msg"));
									fastFollow.setEnabled(true);
								}
							}

							@Override
							public void onFailure(int statusCode,
									Header[] headers, byte[] responseBody,
									Throwable error) {
								if (statusCode == 401) {
									toast("连接已失效，请重新登录");
									SharedPreferences.Editor editor = sp.edit();
									editor.putString("passWord", null);
									editor.commit();
									Intent intent = new Intent(myApplication,
											LoginActivity.class)
											.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TASK
													| Intent.FLAG_ACTIVITY_NEW_TASK);
									startActivity(intent);
								} else {
									toast("网络异常");
									fastFollow.setEnabled(true);
								}
							}
						});
			}
		});
	}
}
