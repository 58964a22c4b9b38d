/*
 * Shows the signed-in broker's customers in a pull-to-refresh list, filtered by one of six
 * statuses picked from a popup, and opens the search, add and detail screens from it. getCustomer
 * posts the first page and builds a fresh adapter over the returned array. add posts the next page
 * and appends it to that array, while the shared page object carries the index and total between
 * the two. Each first-page load re-registers the pull listeners with its own status and keyword,
 * so later pulls repeat that filter. An EventBus event and touches forwarded by MainActivity reach
 * the fragment only while its view exists, either reloading the list or closing the popup.
 */
package com.talvovio.aijiawang.broker.fragment.activity2;

import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.drawable.ColorDrawable;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.view.animation.AnimationSet;
import android.view.animation.ScaleAnimation;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.PopupWindow;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.talvovio.aijiawang.broker.R;
import com.talvovio.aijiawang.broker.activity.MainActivity;
import com.talvovio.aijiawang.broker.activity.customer.AddBuilderActivity;
import com.talvovio.aijiawang.broker.activity.customer.CustomerDetailsActivity;
import com.talvovio.aijiawang.broker.activity.customer.SearchBuilderActivity;
import com.talvovio.aijiawang.broker.activity.login.LoginActivity;
import com.talvovio.aijiawang.broker.adapter.CustomerListAdapter;
import com.talvovio.aijiawang.broker.fragment.BaseFragment;
import com.talvovio.aijiawang.broker.model.Page;
import com.talvovio.aijiawang.broker.model.SendEvents;
import com.talvovio.aijiawang.broker.util.DensityUtil;
import com.handmark.pulltorefresh.library.PullToRefreshBase;
import com.handmark.pulltorefresh.library.PullToRefreshListView;
import com.loopj.android.http.AsyncHttpClient;
import com.loopj.android.http.AsyncHttpResponseHandler;
import com.loopj.android.http.RequestParams;

import de.greenrobot.event.EventBus;

import org.apache.http.Header;

/**
 * 类介绍：客户
 */
public class CustomerFragment extends BaseFragment implements
		View.OnClickListener {

	/**
	 * Root view inflated in onCreateView; every widget lookup in init searches inside it, so it
	 * must be set first.
	 */
	View view;
	/**
	 * one to six are the popup's option labels, looked up again each time the popup is built;
	 * customer shows the text of the chosen option.
	 */
	private TextView one, two, three, four, five, six, customer;
	private RelativeLayout selectRel;
	private ImageView upordown, search, plus;
	private EditText userName;
	private String keyWord;
	/**
	 * Replaced by a new adapter on each successful first-page load; add only notifies whichever
	 * adapter is current.
	 */
	private CustomerListAdapter customerListAdapter;
	private PullToRefreshListView customerList;
	private View popuCustm;
	private PopupWindow popupWindowCustm;
	
	/**
	 * Rows per request, sent as length and stored in page after each successful first-page load.
	 */
	private int pageSize = 10;
	/**
	 * Ranges 0 to 5, matching popup options one to six; the initial 0 is the same filter as option
	 * one.
	 */
	private int customerStatus = 0;
	/**
	 * Array behind the current adapter; a reload assigns a new one, and load-more appends to the
	 * one captured when it started.
	 */
	private JSONArray jsonArray;

	/**
	 * Paging state shared by both requests: getCustomer sets index 0 and the total, pull-up raises
	 * the index, a failed load-more lowers it again.
	 */
	private Page page = new Page();

	@Override
	@Nullable
	public View onCreateView(LayoutInflater inflater,
			@Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
		view = inflater.inflate(R.layout.fragment_activity_customer, container,
				false);
		((MainActivity) getActivity()).registerMyTouchListener(mTouchListener);
		
		// Order matters: init finds the widgets that initList, onClick and getCustomer all use.
		init();
		initList();
		onClick();
		getCustomer(customerStatus, keyWord);

		// Registered after the first load; onDestroyView unregisters it, so a new view registers again.
		EventBus.getDefault().register(this);
		
		return view;

	}

	/**
	 * greenrobot EventBus calls this on the main thread because of its name; only code 144 with
	 * message addBuilder does anything.
	 */
	public void onEventMainThread(SendEvents event) {
		switch (event.getCode()) {
		case 144:
			// 添加客户后刷新列表
			if (event.getMessage().equals("addBuilder")) {
				// Reloads from the first page with the current status but no keyword.
				getCustomer(customerStatus, null);
			}
			break;
		default:
			break;
		}
	}

	@Override
	public void onDestroyView() {
		super.onDestroyView();
		// Unregistering together with the view keeps events and touches from reaching widgets of a
		// destroyed view.
		EventBus.getDefault().unregister(this);
		((MainActivity) getActivity()).unRegisterMyTouchListener(mTouchListener);
	}

	private void onClick() {
	
		selectRel.setOnClickListener(this);
		search.setOnClickListener(this);
		plus.setOnClickListener(this);

		customerList.setOnItemClickListener(new AdapterView.OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> parent, View view,
					int position, long id) {

				// The row's JSON object; only its customerId string is passed to the detail
				// screen.
				JSONObject jsonObject = (JSONObject) customerListAdapter
						.getItem(position);
				System.out.println(jsonObject.toJSONString());

				Bundle bundle = new Bundle();
				bundle.putString("customerId", jsonObject.getString("customerId"));
				startActivity(CustomerDetailsActivity.class, bundle);
			}
		});

	}

	private void init() {

		selectRel = (RelativeLayout) view.findViewById(R.id.selectRel);
		upordown = (ImageView) view.findViewById(R.id.upordown);
		search = (ImageView) view.findViewById(R.id.search);
		plus = (ImageView) view.findViewById(R.id.plus);
		customer = (TextView) view.findViewById(R.id.customer);

		userName = (EditText) view.findViewById(R.id.userName);

		customerList = (PullToRefreshListView) view
				.findViewById(R.id.customerList);
	}

	@Override
	public void onClick(View v) {

		// search, selectRel and plus are wired once in onClick(); the six options are wired each
		// time the popup is built.
		switch (v.getId()) {

		case R.id.search:
			startActivity(SearchBuilderActivity.class);
			break;
			
		case R.id.selectRel:
			
			// A new popup view and window are created on every tap, overwriting the previous
			// references.
			popuCustm = View.inflate(myApplication, R.layout.popupwindow_customer_level, null);
			one = (TextView) popuCustm.findViewById(R.id.one);
			two = (TextView) popuCustm.findViewById(R.id.two);
			three = (TextView) popuCustm.findViewById(R.id.three);
			four = (TextView) popuCustm.findViewById(R.id.four);
			five = (TextView) popuCustm.findViewById(R.id.five);
			six = (TextView) popuCustm.findViewById(R.id.six);
			
			// arrow6 marks the popup as open; every path that closes it sets arrow5 back.
			upordown.setBackground(getResources().getDrawable(R.drawable.arrow6));

			one.setOnClickListener(this);
			two.setOnClickListener(this);
			three.setOnClickListener(this);
			four.setOnClickListener(this);
			five.setOnClickListener(this);
			six.setOnClickListener(this);
			

			popupWindowCustm = new PopupWindow(popuCustm,
					ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
			popupWindowCustm.setBackgroundDrawable(new ColorDrawable(
					0x00000000));

			int[] location = new int[2];
			selectRel.getLocationInWindow(location);
			// Left edge aligned with selectRel, top placed 25 dp (converted to pixels) below
			// selectRel's top in window coordinates.
			popupWindowCustm.showAtLocation(v, Gravity.NO_GRAVITY,
					location[0], location[1]
							+ DensityUtil.dip2px(myApplication, 25));

			// Grows from half to full size around the left edge's vertical middle while fading
			// from half to full opacity, both over 200 ms; AnimationSet(false) keeps each
			// animation's own interpolator.
			ScaleAnimation sa = new ScaleAnimation(0.5f, 1.0f, 0.5f, 1.0f,
					Animation.RELATIVE_TO_SELF, 0.0f,
					Animation.RELATIVE_TO_SELF, 0.5f);
			sa.setDuration(200);

			AlphaAnimation aa = new AlphaAnimation(0.5f, 1.0f);
			aa.setDuration(200);
			AnimationSet set = new AnimationSet(false);
			set.addAnimation(aa);
			set.addAnimation(sa);
			popuCustm.startAnimation(set);
			
			break;
		
		case R.id.plus:
			startActivity(AddBuilderActivity.class);
			
			break;

		// Each option closes the popup, clears its reference so the touch listener skips it, shows
		// the option's text and reloads without keyword; for example six sets customerStatus 5.
		case R.id.one:

			upordown.setBackground(getResources().getDrawable(R.drawable.arrow5));
			popupWindowCustm.dismiss();
			popupWindowCustm = null;

			customer.setText(one.getText().toString());
			customerStatus = 0;
			getCustomer(customerStatus, null);
			break;
			
		case R.id.two:

			upordown.setBackground(getResources().getDrawable(R.drawable.arrow5));
			popupWindowCustm.dismiss();
			popupWindowCustm = null;

			customer.setText(two.getText().toString());
			customerStatus = 1;
			getCustomer(customerStatus, null);
			break;
			
		case R.id.three:

			upordown.setBackground(getResources().getDrawable(R.drawable.arrow5));
			popupWindowCustm.dismiss();
			popupWindowCustm = null;

			customer.setText(three.getText().toString());
			customerStatus = 2;
			getCustomer(customerStatus, null);
			break;
			
		case R.id.four:

			upordown.setBackground(getResources().getDrawable(R.drawable.arrow5));
			popupWindowCustm.dismiss();
			popupWindowCustm = null;

			customer.setText(four.getText().toString());
			customerStatus = 3;
			getCustomer(customerStatus, null);
			break;
			
		case R.id.five:

			upordown.setBackground(getResources().getDrawable(R.drawable.arrow5));
			popupWindowCustm.dismiss();
			popupWindowCustm = null;

			customer.setText(five.getText().toString());
			customerStatus = 4;
			getCustomer(customerStatus, null);
			break;
			
		case R.id.six:

			upordown.setBackground(getResources().getDrawable(R.drawable.arrow5));
			popupWindowCustm.dismiss();
			popupWindowCustm = null;

			customer.setText(six.getText().toString());
			customerStatus = 5;
			getCustomer(customerStatus, null);
			break;
		}

	}

	//获取客户信息
	private void getCustomer(final int customerStatus, final String keyWord) {

		// Index back to 0 so this load starts over and later pull-ups count on from here.
		page.setpageIndex(0);
		// Restores the footer label, which a pull-up past the last page changes to the no-more
		// message.
		customerList.getLoadingLayoutProxy(false, true).setRefreshingLabel("正在加载");

		AsyncHttpClient client = new AsyncHttpClient();
		try {
			// If the token lookup throws, the request is still sent, just without the
			// Authorization header.
			client.addHeader("Authorization", "Bearer "
					+ myApplication.getAccessToken().getAccessToken());
		} catch (Exception e) {

		}

		// Endpoint is the string resource with the current user's id appended.
		String urlString = myApplication.getResources().getString(
				R.string.CustomerProjectListByuserId)
				+ myApplication.getCurrentUser().getId();

		RequestParams requestParams = new RequestParams();
		// start is read from page right after its index was reset.
		requestParams.put("start", page.getStart());
		requestParams.put("length", pageSize);
		// sorted and filtered as the load-more requests are, so later pages continue this one
		requestParams.put("ordercol", "createDate");
		requestParams.put("city", myApplication.getCityId());

		requestParams.put("customerStatus", customerStatus);
		if (keyWord != null) {
			requestParams.put("keywords", keyWord);
		}

		// The listener is registered again on every load, before its answer, so a failed load can
		// be pulled again. It captures this call's customerStatus and keyWord, so pull gestures
		// repeat the last filter.
		customerList
				.setOnRefreshListener(new PullToRefreshBase.OnRefreshListener2() {

					@Override
					public void onPullDownToRefresh(
							PullToRefreshBase refreshView) {
						// Pull-down reloads page one with the captured filter and replaces the
						// adapter.
						getCustomer(customerStatus, keyWord);
						// Closes the indicator after a fixed 2 s, whether or not the request has
						// answered.
						new FinishRefresh().execute();
						
					}

					@Override
					public void onPullUpToRefresh(
							PullToRefreshBase refreshView) {
						
						// Incremented before the check: when getTotalPage() returns 3, pulls that
						// raise the index to 1, 2 and 3 load data, and the pull that raises it to
						// 4 only changes the label.
						page.setpageIndex(page.getpageIndex() + 1);
						if (page.getpageIndex() > page
								.getTotalPage()) {
							customerList
									.getLoadingLayoutProxy(false,
											true)
									.setRefreshingLabel("没有更多的项目了");
						} else {
							add(customerStatus, keyWord);
						}

						new FinishRefresh().execute();
						
					}
				});

		// AsyncHttpClient delivers these callbacks on the thread that made the request, here the
		// main thread, so they may update views.
		client.post(urlString, requestParams, new AsyncHttpResponseHandler() {
			@Override
			public void onSuccess(int statusCode, Header[] headers,
					byte[] responseBody) {
				System.out.println(new String(responseBody));
				JSONObject jsonObject = JSON.parseObject(new String(
						responseBody));
				// On success the old adapter and any appended pages are dropped; otherwise the
				// server's msg is shown and the list is left as it was.
				if (jsonObject.getString("result").equals("success")) {

					page.setTotal(jsonObject.getIntValue("total"));
					page.setpageSize(pageSize);

					jsonArray = jsonObject.getJSONArray("data");

					customerListAdapter = new CustomerListAdapter(
							myApplication, jsonArray);
					customerList.setAdapter(customerListAdapter);

				} else {
					toast("获取项目列表失败: " + jsonObject.getString("msg"));
				}
			}

			@Override
			public void onFailure(int statusCode, Header[] headers,
					byte[] responseBody, Throwable error) {
				// 401 erases the saved password and opens login in a new task, clearing the back
				// stack.
				if (statusCode == 401) {
					toast("连接已失效，请重新登录");

					SharedPreferences.Editor editor = sp.edit();
					editor.putString("passWord", null);
					editor.commit();

					Intent intent = new Intent(myApplication,
							LoginActivity.class)
							.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK
									| Intent.FLAG_ACTIVITY_CLEAR_TASK);
					startActivity(intent);
				} else {
					toast("网络异常");
				}
			}
		});
	}

	/**
	 * Loads the next page for the given status and keyword; only the pull-up listener calls it,
	 * after raising the page index.
	 */
	private void add(final int type, final String keyWord) {

		AsyncHttpClient client = new AsyncHttpClient();
		client.addHeader("Authorization", "Bearer "
				+ myApplication.getAccessToken().getAccessToken());

		String urlString = myApplication.getResources().getString(
				R.string.CustomerProjectListByuserId)
				+ myApplication.getCurrentUser().getId();

		RequestParams requestParams = new RequestParams();
		// start comes from page's current index, already raised by the pull-up that triggered this
		// call.
		requestParams.put("start", page.getStart());
		requestParams.put("length", pageSize);

		// The load-more request sorts by createDate and filters by the current city, as page one does.
		requestParams.put("ordercol", "createDate");
		requestParams.put("city", myApplication.getCityId());
		requestParams.put("customerStatus", type);
		if (keyWord != null) {
			requestParams.put("keywords", keyWord);
		}
		// the list this page belongs to; once a reload has replaced it, the page stays out
		final JSONArray shown = jsonArray;

		client.post(urlString, requestParams, new AsyncHttpResponseHandler() {
			@Override
			public void onSuccess(int statusCode, Header[] headers,
					byte[] responseBody) {

				System.out.println("add:  " + new String(responseBody));
				JSONObject jsonObject = JSON.parseObject(new String(
						responseBody));
				if (jsonObject.getString("result").equals("success")) {

					shown.addAll(jsonObject.getJSONArray("data"));
					// The current adapter redraws; rows appended to a replaced array are not
					// shown.
					customerListAdapter.notifyDataSetChanged();

				}
			}

			@Override
			public void onFailure(int statusCode, Header[] headers,
					byte[] responseBody, Throwable error) {
				// the next pull-up asks for this page again
				if (shown == jsonArray) {
					page.setpageIndex(page.getpageIndex() - 1);
				}
				toast("网络异常");
			}
		});

	}

	private void initList() {

		// BOTH enables the header pull-down and the footer pull-up; the proxy with (false, true)
		// sets footer labels and (true, false) sets header labels.
		customerList.setMode(PullToRefreshBase.Mode.BOTH);
		customerList.getLoadingLayoutProxy(false, true).setPullLabel("上拉加载更多");
		customerList.getLoadingLayoutProxy(false, true).setReleaseLabel("放开加载更多");
		customerList.getLoadingLayoutProxy(false, true).setRefreshingLabel("正在加载");

		customerList.getLoadingLayoutProxy(true, false).setPullLabel("下拉刷新");
		customerList.getLoadingLayoutProxy(true, false).setReleaseLabel("放开刷新");
		customerList.getLoadingLayoutProxy(true, false).setRefreshingLabel("正在刷新");

	}
	//关闭提示语框
	private class FinishRefresh extends AsyncTask<Void, Void, Void> {
		/**
		 * Sleeps 2 s on a worker thread; an interrupt just ends the wait early.
		 */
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
			// Runs on the UI thread, hiding whichever pull indicator is showing.
			customerList.onRefreshComplete();
		}
	}
	
	/**
	 * MainActivity forwards its touch events here while the view exists; any touch closes an open
	 * popup.
	 */
	private MainActivity.MyTouchListener mTouchListener = new MainActivity.MyTouchListener() {

		@Override
		public void onTouchEvent(MotionEvent event) {
			
			// The reference is null before the first open and after every close, so repeated
			// touches do nothing.
			if(popupWindowCustm != null && popupWindowCustm.isShowing()) {
				popupWindowCustm.dismiss();
				popupWindowCustm = null;
				upordown.setBackground(getResources().getDrawable(R.drawable.arrow5));
			}

		}
	};
}
