/*
 * Shows the broker's customers from a paged POST endpoint, and narrows the list by a typed keyword
 * after a pause in typing. The text watcher starts a Timer, and the Timer's task posts the text to
 * a main-thread Handler. The Handler calls getList, which loads the first page and binds the pull
 * listeners to that keyword; pulling up then calls add to append later pages. getList and add
 * share the page counter, the displayed JSONArray and its adapter, and add keeps a reference to
 * the array it started from. Tapping a row opens a quick-recommend or a customer-detail screen,
 * depending on the "From" extra.
 */
package com.talvovio.aijiawang.broker.activity.customer;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.talvovio.aijiawang.broker.R;
import com.talvovio.aijiawang.broker.activity.BaseActivity;
import com.talvovio.aijiawang.broker.activity.login.LoginActivity;
import com.talvovio.aijiawang.broker.adapter.CustomerListAdapter;
import com.talvovio.aijiawang.broker.model.Page;
import com.handmark.pulltorefresh.library.PullToRefreshBase;
import com.handmark.pulltorefresh.library.PullToRefreshListView;
import com.loopj.android.http.AsyncHttpClient;
import com.loopj.android.http.AsyncHttpResponseHandler;
import com.loopj.android.http.RequestParams;

import java.util.Timer;
import java.util.TimerTask;

import org.apache.http.Header;

public class SearchBuilderActivity extends BaseActivity {

	private ImageView search;

	private EditText searchEdit;

	/**
	 * Items requested per call, sent as length by both getList and add, and given to page once a
	 * first page arrives.
	 */
	private int pageSize = 10;

	private PullToRefreshListView searchCustList;

	/**
	 * Paging state shared by getList and add: getList resets its index to 0, a pull-up raises it
	 * before add reads getStart(), and a failed add lowers it again.
	 */
	private Page page = new Page();

	/**
	 * The array the adapter currently shows; add compares its snapshot to this by identity to tell
	 * whether its page still belongs to the visible list.
	 */
	private JSONArray jsonArray;

	private CustomerListAdapter customerListAdapter;

	private TextView back;

	/**
	 * Null when the screen was opened without extras; item clicks then take the customer-detail
	 * branch.
	 */
	private Bundle extras;

	/**
	 * Pending search timer, replaced on every text change.
	 */
	Timer timer;
	Message message;
	/**
	 * Last trimmed search text, written only on the main thread by handler.
	 */
	private String keyword;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_search_builder);

		search = (ImageView) findViewById(R.id.search);
		searchEdit = (EditText) findViewById(R.id.searchEdit);
		searchCustList = (PullToRefreshListView) findViewById(R.id.searchCustList);
		back = (TextView) findViewById(R.id.back);

		initList();

		extras = getIntent().getExtras();

		// Unfiltered first load: a null keyword leaves out the keywords parameter.
		getList(null);
		Listener();

		back.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				onBackPressed();
			}
		});

	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		// a search still waiting for its 1500 ms ends with the screen
		if (timer != null) {
			timer.cancel();
		}
	}

	@Override
	protected void onActivityResult(int arg0, int arg1, Intent arg2) {
		super.onActivityResult(arg0, arg1, arg2);
		// Result code 1 from either screen opened by a row tap (both use request code 9) is passed
		// back to whoever opened this screen, and this screen closes; any other code keeps it
		// open.
		if (arg1 == 1) {
			setResult(1);
			finish();
		}
	}

	/**
	 * 搜索监听器
	 */
	private void Listener() {
		searchEdit.addTextChangedListener(new TextWatcher() {
			@Override
			public void beforeTextChanged(CharSequence s, int start, int count, int after) {
			}

			@Override
			public void onTextChanged(final CharSequence s, int start, int before, int count) {
				// Each keystroke cancels the pending search and restarts the 1500 ms wait, so
				// typing "ab" then "abc" within that time sends one search, for "abc", 1500 ms
				// after the last change.
				if (timer != null) {
					timer.cancel();
				}
				timer = new Timer();
				timer.schedule(new TimerTask() {
					@Override
					public void run() {
						// Runs on the timer's own thread, so it only posts the text and leaves the
						// UI work to handler; cleared text sends nothing and keeps the current
						// list.
						if (!TextUtils.isEmpty(s.toString())) {
							message = handler.obtainMessage();
							message.obj = s.toString();
							handler.sendMessage(message);
						}
					}
				}, 1500);
			}

			@Override
			public void afterTextChanged(Editable s) {
			}
		});
	}

	/**
	 * Created on the main thread together with the activity, so handleMessage runs there and may
	 * touch views.
	 */
	private Handler handler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			// Text made only of spaces passes the emptiness check before trimming, so it reaches
			// getList as an empty keyword rather than null.
			keyword = ((String) msg.obj).trim();
			toast("正在查询,请稍后");
			InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
			imm.hideSoftInputFromWindow(searchEdit.getWindowToken(), 0);
			getList(keyword);
			// 调用搜索方法
		}
	};

	public void getList(final String keyWord) {
		// Every call restarts at the first page; the label reset undoes the no-more text left by a
		// pull-up past the last page.
		page.setpageIndex(0);
		searchCustList.getLoadingLayoutProxy(false, true).setRefreshingLabel("正在加载");

		AsyncHttpClient client = new AsyncHttpClient();

		client.addHeader("Authorization", "Bearer " + myApplication.getAccessToken().getAccessToken());

		String urlString = myApplication.getResources().getString(R.string.CustomerProjectListByuserId) + myApplication.getCurrentUser().getId();

		RequestParams requestParams = new RequestParams();
		requestParams.put("start", page.getStart());
		requestParams.put("length", pageSize);
		// sorted and filtered as add() asks, so later pages continue this one
		requestParams.put("ordercol", "createDate");
		requestParams.put("city", myApplication.getCityId());
		requestParams.put("customerStatus", 0);
		if (keyWord != null) {
			requestParams.put("keywords", keyWord);
		}

		// Registered on every load, before its answer, so a failed load can be pulled again.
		searchCustList.setOnRefreshListener(new PullToRefreshBase.OnRefreshListener2<ListView>() {
			@Override
			public void onPullDownToRefresh(PullToRefreshBase<ListView> refreshView) {
				// Pull-down repeats the same search from the first page, which also registers a
				// fresh listener.
				getList(keyWord);
				// FinishRefresh closes the indicator after 2 s, whether or not the request has
				// answered.
				new FinishRefresh().execute();
			}

			@Override
			public void onPullUpToRefresh(PullToRefreshBase<ListView> refreshView) {
				// The index is raised before add reads page.getStart(), so add fetches the
				// following page; no request is sent once the index passes getTotalPage().
				page.setpageIndex(page.getpageIndex() + 1);
				if (page.getpageIndex() > page.getTotalPage()) {
					searchCustList.getLoadingLayoutProxy(false, true).setRefreshingLabel("没有更多的项目了");
				} else {
					add(keyWord);
				}
				new FinishRefresh().execute();
			}
		});

		client.post(urlString, requestParams, new AsyncHttpResponseHandler() {
			@Override
			public void onSuccess(int statusCode, Header[] headers, byte[] responseBody) {
				System.out.println(new String(responseBody));
				JSONObject jsonObject = JSON.parseObject(new String(responseBody));
				if (jsonObject.getString("result").equals("success")) {
					page.setTotal(jsonObject.getIntValue("total"));
					page.setpageSize(pageSize);
					jsonArray = jsonObject.getJSONArray("data");

					// A first-page load replaces the adapter and list. The click listener is
					// then registered again; the refresh listener, registered with this call's
					// keyWord before the request, pages through the same search.
					customerListAdapter = new CustomerListAdapter(myApplication, jsonArray);
					searchCustList.setAdapter(customerListAdapter);

					searchCustList.setOnItemClickListener(new AdapterView.OnItemClickListener() {

						@Override
						public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
							JSONObject jsonObject = (JSONObject) customerListAdapter.getItem(position);
							System.out.println(jsonObject.toJSONString());

							// When opened from a project detail, the tap hands customer and
							// project data to FastRcmdActivity; otherwise only customerId goes to
							// CustomerDetailsActivity.
							if (extras != null && extras.getString("From").equals("projectDetail")) {
								// 项目详情过来的
								Bundle bundle = new Bundle();
								bundle.putString("customerId", jsonObject.getString("customerId"));
								bundle.putString("projectId", extras.getString("projectId"));
								bundle.putString("projectName", extras.getString("projectName"));
								bundle.putString("customerName", jsonObject.getString("customerName"));
								bundle.putBoolean("gender", jsonObject.getBooleanValue("gender"));
								bundle.putString("tel", jsonObject.getString("phoneNo"));

								startActivityForResult(FastRcmdActivity.class, bundle, 9);
							} else {
								Bundle bundle = new Bundle();
								bundle.putString("customerId", jsonObject.getString("customerId"));
								startActivityForResult(CustomerDetailsActivity.class, bundle, 9);
							}
						}
					});

				} else {
					toast("获取项目列表失败: " + jsonObject.getString("msg"));
				}
			}

			@Override
			public void onFailure(int statusCode, Header[] headers, byte[] responseBody, Throwable error) {
				// On 401 the token was refused: the saved password is cleared, and the login
				// screen starts in a new task that replaces the whole back stack, so Back cannot
				// return here.
				if (statusCode == 401) {
					toast("连接已失效，请重新登录");
					// 注销
					SharedPreferences.Editor editor = sp.edit();
					editor.putString("passWord", null);
					editor.commit();

					// 跳转至登录页面
					Intent intent = new Intent(myApplication, LoginActivity.class).setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
					startActivity(intent);
				} else {
					toast("网络异常");
				}
			}
		});
	}

	/***
	 * 上拉获取更多列表
	 */
	private void add(String keyWord) {

		AsyncHttpClient client = new AsyncHttpClient();

		client.addHeader("Authorization", "Bearer " + myApplication.getAccessToken().getAccessToken());

		String urlString = myApplication.getResources().getString(R.string.CustomerProjectListByuserId) + myApplication.getCurrentUser().getId();
		RequestParams requestParams = new RequestParams();
		// Like getList, this request also sends ordercol and city.
		requestParams.put("start", page.getStart());
		requestParams.put("length", pageSize);
		requestParams.put("ordercol", "createDate");
		requestParams.put("city", myApplication.getCityId());
		requestParams.put("customerStatus", 0);
		if (keyWord != null) {
			requestParams.put("keywords", keyWord);
		}
		// the list this page belongs to; once a new search has replaced it, the page stays out
		final JSONArray shown = jsonArray;

		client.post(urlString, requestParams, new AsyncHttpResponseHandler() {
			@Override
			public void onSuccess(int statusCode, Header[] headers, byte[] responseBody) {
				System.out.println("add:  " + new String(responseBody));
				JSONObject jsonObject = JSON.parseObject(new String(responseBody));
				if (jsonObject.getString("result").equals("success")) {
					// Appends to the snapshot; if a newer search has replaced jsonArray, this page
					// lands in the old array and the shown list does not change.
					shown.addAll(jsonObject.getJSONArray("data"));
					customerListAdapter.notifyDataSetChanged();
				} else {
					toast("获取列表失败： " + jsonObject.getString("msg"));
				}
			}

			@Override
			public void onFailure(int statusCode, Header[] headers, byte[] responseBody, Throwable error) {
				// the next pull-up asks for this page again
				if (shown == jsonArray) {
					// Only the current list's index is rolled back, so a late failure from an
					// older search cannot shift the paging of a newer one.
					page.setpageIndex(page.getpageIndex() - 1);
				}
				toast("网络异常");
			}
		});

	}

	/**
	 * 延时两秒后结束刷新状态
	 */
	private class FinishRefresh extends AsyncTask<Void, Void, Void> {
		@Override
		protected Void doInBackground(Void... params) {
			try {
				// Sleeps on a background thread; an interrupt only ends the wait early, and the
				// refresh still completes.
				Thread.sleep(2000);
			} catch (InterruptedException e) {
			}
			return null;
		}

		@Override
		protected void onPostExecute(Void result) {
			// Runs on the main thread after the delay and closes whichever pull indicator is
			// showing.
			searchCustList.onRefreshComplete();
		}
	}

	/**
	 * Enables both pull directions and sets the labels of the footer loading layout (pull-up,
	 * false/true) and the header loading layout (pull-down, true/false).
	 */
	private void initList() {
		// 设置上拉加载下拉刷新模式
		searchCustList.setMode(PullToRefreshBase.Mode.BOTH);

		// 上拉加载更多的文字，下拉刷新
		// 上拉加载更多
		searchCustList.getLoadingLayoutProxy(false, true).setPullLabel("上拉加载更多");
		// 释放开始加载
		searchCustList.getLoadingLayoutProxy(false, true).setReleaseLabel("放开加载更多");
		// 正在加载...
		searchCustList.getLoadingLayoutProxy(false, true).setRefreshingLabel("正在加载");

		// 下拉刷新
		searchCustList.getLoadingLayoutProxy(true, false).setPullLabel("下拉刷新");
		// 释放开始刷新
		searchCustList.getLoadingLayoutProxy(true, false).setReleaseLabel("放开刷新");
		// 正在刷新
		searchCustList.getLoadingLayoutProxy(true, false).setRefreshingLabel("正在刷新");

	}
}
