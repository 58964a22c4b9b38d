/*
 * Shows a paged, pull-to-refresh list of projects the user can pick for recommendation, then
 * either hands the picks back to the calling screen or posts them to the server. onCreate reads
 * the caller's extras, builds the views, and loads the first page through getList. getList
 * replaces the shared dataArray, resets each item's isSelect flag, and installs a fresh adapter
 * plus the refresh listener, which calls getList again on pull-down and add on pull-up. The
 * fastFollow click handler walks dataArray for items flagged isSelect and builds the submission
 * from them.
 */
package com.talvovio.aijiawang.broker.activity.project;

import android.content.Intent;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.talvovio.aijiawang.broker.R;
import com.talvovio.aijiawang.broker.activity.BaseActivity;
import com.talvovio.aijiawang.broker.activity.login.LoginActivity;
import com.talvovio.aijiawang.broker.adapter.AddRcmdPrjctAdapter;
import com.talvovio.aijiawang.broker.model.Page;
import com.talvovio.aijiawang.broker.model.SendEvents;
import com.talvovio.aijiawang.broker.util.ZProgressHUD;
import com.handmark.pulltorefresh.library.PullToRefreshBase;
import com.handmark.pulltorefresh.library.PullToRefreshListView;
import com.loopj.android.http.AsyncHttpClient;
import com.loopj.android.http.AsyncHttpResponseHandler;
import com.loopj.android.http.RequestParams;

import de.greenrobot.event.EventBus;

import org.apache.http.Header;

public class AddRcmdProjectActivity extends BaseActivity {
	private RelativeLayout title;
	private Button back;
	/**
	 * chosed displays the current number of picked projects; the submit handler parses its text as
	 * that count, so it must always hold a plain integer.
	 */
	private TextView chosed, fastFollow, activeCountPrj;
	private PullToRefreshListView addRecommandList;
	private AddRcmdPrjctAdapter addRcmdPrjctAdapter;
	private int count = 0;
	/**
	 * Page size sent as "length" in every list request; it is also copied into page so page can
	 * work out how many pages there are.
	 */
	private int pageSize = 10;
	private Page page = new Page();
	private String keyword = null, projectId = null;
	/**
	 * Shared by getList, add and the submit handler: getList replaces it, add appends to it, and
	 * submit scans it for isSelect.
	 */
	JSONArray dataArray;
	private Bundle bundle;
	/**
	 * Upper bound on how many projects may be submitted, taken from the "activeCount" extra and
	 * shown in activeCountPrj.
	 */
	private int activeCount = 0;
	ZProgressHUD progressHUD;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_add_rcmd_project);
		bundle = this.getIntent().getExtras();
		// The extras must be read before init, because init writes activeCount into its label.
		activeCount = bundle.getInt("activeCount");
		init();
		initList();
		OnClick();
		getList(keyword);
		EventBus.getDefault().register(this);
	}

	/**
	 * Reacts only to events whose message is "qwer": code 1072 creates and shows the progress
	 * overlay, and code 1073 dismisses it. The null check covers a 1073 that arrives before any
	 * 1072.
	 */
	public void onEventMainThread(SendEvents event) {
		if (event.getMessage().equals("qwer")) {
			if (event.getCode() == 1072) {
				progressHUD = ZProgressHUD.getInstance(this);
				progressHUD.show();
			} else if (event.getCode() == 1073) {
				if (progressHUD != null) {
					progressHUD.dismiss();
				}
			}
		}
	};

	@Override
	protected void onDestroy() {
		super.onDestroy();
		// Unregisters from EventBus so the bus stops delivering events to this destroyed activity.
		EventBus.getDefault().unregister(this);
	}

	/**
	 * Fetches the next page for pull-up and appends it to dataArray. Unlike getList, it leaves
	 * each appended item's isSelect exactly as the server sent it; the later getBooleanValue reads
	 * a missing key as false.
	 */
	private void add(String kWord) {
		AsyncHttpClient client = new AsyncHttpClient();
		client.addHeader("Authorization", "Bearer "
				+ myApplication.getAccessToken().getAccessToken());
		String urlString = getResources().getString(R.string.projectListToPush);
		RequestParams params = new RequestParams();
		params.put("start", page.getStart());
		params.put("length", pageSize);
		params.put("city", myApplication.getCityId());
		// If customerId is present, it wins and phoneNo is not sent. phoneNo is sent only when the
		// caller also set FromAdd to true.
		if (bundle != null) {
			if(bundle.containsKey("customerId")){
				params.put("customerId", bundle.getString("customerId"));
			}else if(bundle.containsKey("phoneNo")&&bundle.getBoolean("FromAdd")){
				params.put("phoneNo", bundle.getString("phoneNo"));
			}
		}
		client.post(urlString, params, new AsyncHttpResponseHandler() {

			@Override
			public void onSuccess(int statusCode, Header[] headers, byte[] responseBody) {
				JSONObject jsonObject = JSON.parseObject(new String(responseBody));
				if (jsonObject.getString("result").equals("success")) {
					dataArray.addAll(jsonObject.getJSONArray("data"));
					addRcmdPrjctAdapter.notifyDataSetChanged();
				} else {
					toast(jsonObject.getString("msg"));
				}
			}

			@Override
			public void onFailure(int statusCode, Header[] headers, byte[] responseBody,
					Throwable error) {
				toast("网络异常");
			}
		});
	}

	/**
	 * Reloads from the first page. It resets the page index before computing "start", so a
	 * pull-down always starts over no matter how far paging had gone.
	 */
	private void getList(String kWord) {
		page.setpageIndex(0);
		AsyncHttpClient client = new AsyncHttpClient();
		client.addHeader("Authorization", "Bearer "
				+ myApplication.getAccessToken().getAccessToken());
		String urlString = getResources().getString(R.string.projectListToPush);
		RequestParams params = new RequestParams();
		params.put("start", page.getStart());
		params.put("length", pageSize);
		params.put("city", myApplication.getCityId());
		if (bundle != null) {
			if(bundle.containsKey("customerId")){
				params.put("customerId", bundle.getString("customerId"));
			}else if(bundle.containsKey("phoneNo")&&bundle.getBoolean("FromAdd")){
				params.put("phoneNo", bundle.getString("phoneNo"));
			}
		}
		client.post(urlString, params, new AsyncHttpResponseHandler() {

			@Override
			public void onSuccess(int statusCode, Header[] headers, byte[] responseBody) {
				JSONObject jsonObject = JSON.parseObject(new String(responseBody));
				System.out.println("推荐项目：  " + jsonObject);
				if (jsonObject.getString("result").equals("success")) {
					// Stores the server's total and the page size so the pull-up handler can
					// compare the page index with getTotalPage.
					page.setTotal(jsonObject.getIntValue("total"));
					page.setpageSize(pageSize);
					if (jsonObject.getJSONArray("data") != null) {
						dataArray = jsonObject.getJSONArray("data");
						for (int i = 0; i < dataArray.size(); i++) {
							JSONObject jsonObject2 = dataArray
									.getJSONObject(i);
							try {
								// Removing the key and then putting false gives every item an
								// unselected state on each reload, whatever the server returned.
								jsonObject2.remove("isSelect");
							} catch (Exception e) {
							}
							jsonObject2.put("isSelect", false);
						}
						// A new adapter is built on each successful load and receives the chosed
						// view, so it starts over with the current count.
						addRcmdPrjctAdapter = new AddRcmdPrjctAdapter(
								dataArray, myApplication, count, chosed,AddRcmdProjectActivity.this);
						addRecommandList.setAdapter(addRcmdPrjctAdapter);
						// The listener is installed again on every successful load, which means
						// pull-to-refresh does nothing until the first load succeeds.
						addRecommandList
								.setOnRefreshListener(new PullToRefreshBase.OnRefreshListener2() {

									@Override
									public void onPullDownToRefresh(
											PullToRefreshBase refreshView) {
										getList(keyword);
										new FinishRefresh().execute();
									}

									@Override
									public void onPullUpToRefresh(
											PullToRefreshBase refreshView) {
										// The index is incremented before the check. Once it
										// passes the total page count, no request is made and the
										// footer's refreshing label switches to "no more
										// projects".
										page.setpageIndex(page.getpageIndex() + 1);
										if (page.getpageIndex() > page.getTotalPage()) {
											addRecommandList
													.getLoadingLayoutProxy(
															false, true)
													.setRefreshingLabel(
															"没有更多的项目了");
										} else {
											add(keyword);
										}
										new FinishRefresh().execute();
									}
								});
					}
				} else {
					toast("获取项目列表失败");
				}

			}

			@Override
			public void onFailure(int statusCode, Header[] headers, byte[] responseBody,
					Throwable error) {
				// A 401 means the token is no longer accepted. The stored password is cleared so
				// no automatic re-login happens, and the login screen is opened.
				if (statusCode == 401) {
					toast("连接已失效，请重新登录");
					SharedPreferences.Editor editor = sp.edit();
					editor.putString("passWord", null);
					editor.commit();
					// NEW_TASK is required because the intent is started from the application
					// context, and CLEAR_TASK removes this screen from the back stack.
					Intent intent = new Intent(myApplication,
							LoginActivity.class)
							.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TASK
									| Intent.FLAG_ACTIVITY_NEW_TASK); // 跳转到登陆界面
					startActivity(intent);
				} else {
					toast("网络异常");
				}
			}
		});
	}

	/**
	 * Waits two seconds on a background thread, then ends the refresh animation on the UI thread.
	 * The timing does not depend on whether the request has finished.
	 */
	private class FinishRefresh extends AsyncTask<Void, Void, Void> {

		@Override
		protected Void doInBackground(Void... params) {
			try {
				Thread.sleep(2000);
			} catch (InterruptedException e) {
			}
			return null;
		}

		@Override
		protected void onPostExecute(Void result) {
			addRecommandList.onRefreshComplete();
		}
	}

	private void init() {
		title = (RelativeLayout) findViewById(R.id.title);
		back = (Button) findViewById(R.id.back);
		activeCountPrj = (TextView) findViewById(R.id.activeCountPrj);
		activeCountPrj.setText("最多可推荐" + activeCount + "个楼盘");
		addRecommandList = (PullToRefreshListView) findViewById(R.id.addRecommandList);
		chosed = (TextView) findViewById(R.id.chosed);
		fastFollow = (TextView) findViewById(R.id.fastFollow);
		// The counter starts at count, which is 0, so submitting before any item is picked fails
		// the range check.
		chosed.setText(count + "");
	}

	private void OnClick() {
		back.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				onBackPressed();
			}
		});

		fastFollow.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				// The button is disabled at once to block a double submit. Every failure path
				// below enables it again.
				fastFollow.setEnabled(false);
				System.out.println("count  "
						+ Integer
								.parseInt(chosed.getText().toString()));
				// 判断推荐项目的数量是否符合要求
				if (Integer.parseInt(chosed.getText().toString()) >= 1
						&& Integer.parseInt(chosed.getText()
								.toString()) <= activeCount) {
					String projectIds = null;
					JSONArray pjtArray = new JSONArray();
					if (dataArray != null) {
						for (int i = 0; i < dataArray.size(); i++) {
							JSONObject jsonObject = dataArray
									.getJSONObject(i);
							if (jsonObject.getBooleanValue("isSelect")) {
								// projectIds is built as comma-separated "id:counsellor" pairs,
								// with the counsellor left out when it is null. For example, items
								// id 5 with counsellor 9 and id 7 with no counsellor give
								// "5:9,7:".
								if (projectIds != null
										&& projectIds.length() != 0) {
									projectIds = projectIds
											+ ","
											+ jsonObject
													.getString("id")
											+ ":";
									if (jsonObject.getString("counsellor") != null){
										projectIds = projectIds + jsonObject.getString("counsellor");
									}
								} else {
									projectIds = jsonObject
											.getString("id")
											+ ":";
									if (jsonObject.getString("counsellor") != null){
										projectIds = projectIds + jsonObject.getString("counsellor");
									}
								}
								// Full JSON objects of the picked items are collected so the
								// calling screen can display them without fetching them again.
								pjtArray.add(jsonObject);
							}
						}
					} else {
						toast("无项目列表数据");
						fastFollow.setEnabled(true);
					}
					System.out.println("projectIds  " + projectIds);
					// When the caller set FromAdd, nothing is posted. The picks go back through
					// the caller's own bundle with result code 121.
					if (bundle.getBoolean("FromAdd",false)) {
						Intent intent = new Intent();
						bundle.putString("projectIds", projectIds );
						System.out.println("projectIds  " + projectIds);
						bundle.putString("pjtArray", pjtArray.toJSONString());
						System.out.println("pjtArray.toJSONString():" + pjtArray.toJSONString());
						intent.putExtras(bundle);
						setResult(121, intent);
						onBackPressed();
					}else{
						AsyncHttpClient client = new AsyncHttpClient();
						client.addHeader("Authorization", "Bearer "
								+ myApplication.getAccessToken()
										.getAccessToken());
						String urlString = getResources().getString(
								R.string.recommendCustomer);
						RequestParams params = new RequestParams();
						// Only customerId and projectIds are sent here; phoneNo is not part of
						// this request.
						if(bundle != null){
							if(bundle.containsKey("customerId")){
								params.put("customerId", bundle.getString("customerId"));
							}
						}
						params.put("projectIds", projectIds);
						client.post(urlString, params,
								new AsyncHttpResponseHandler() {

									@Override
									public void onSuccess(int statusCode,
											Header[] headers, byte[] responseBody) {
										JSONObject jsonObject = JSON
												.parseObject(new String(responseBody));
										if (jsonObject.getString("result")
												.equals("success")) {
											toast("提交成功");
											// Result code 996 tells the caller that the
											// recommendation was submitted to the server.
											setResult(996);
											onBackPressed();
										} else {
											toast("提交失败: "+jsonObject.getString("msg"));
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
															| Intent.FLAG_ACTIVITY_NEW_TASK); // 跳转到登陆界面
											startActivity(intent);
										} else {
											toast("网络异常");
											fastFollow.setEnabled(true);
										}
									}
								});
					}
				}else{
					toast("请选择正确数量的推荐楼盘");
					fastFollow.setEnabled(true);
				}
			}
		});
	}

	private void initList() {
		// BOTH turns on pull-down for a reload and pull-up for the next page.
		addRecommandList.setMode(PullToRefreshBase.Mode.BOTH);
		// 设置下拉时上拉和下拉时的提示文字
		addRecommandList.getLoadingLayoutProxy(false, true)
				.setPullLabel("上拉加载更多");
		addRecommandList.getLoadingLayoutProxy(false, true).setReleaseLabel(
				"放开加载更多");
		addRecommandList.getLoadingLayoutProxy(false, true).setRefreshingLabel(
				"正在加载");
		addRecommandList.getLoadingLayoutProxy(true, false).setPullLabel(
				"下拉刷新");
		addRecommandList.getLoadingLayoutProxy(true, false).setReleaseLabel(
				"放开刷新");
		addRecommandList.getLoadingLayoutProxy(true, false).setRefreshingLabel(
				"正在刷新");
	}
}
