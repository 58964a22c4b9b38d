/*
 * Home page fragment: it embeds the headline carousel, loads news titles into it, and shows up to
 * four city activities. Taps on activities and on all projects are posted as BuilderEvents on the
 * default EventBus, with an activity's JSON as payload.
 */
package com.talvovio.aijiawang.broker.fragment.activity2;

import android.os.Bundle;
import android.support.annotation.Nullable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.talvovio.aijiawang.broker.R;
import com.talvovio.aijiawang.broker.activity.NewsContentActivity;
import com.talvovio.aijiawang.broker.fragment.BaseFragment;
import com.talvovio.aijiawang.broker.model.BuilderEvents;
import com.loopj.android.http.AsyncHttpClient;
import com.loopj.android.http.AsyncHttpResponseHandler;
import com.loopj.android.http.RequestParams;

import java.util.ArrayList;
import java.util.List;

import cn.alvenix.cycleviewpager.lib.TextViewpager;
import de.greenrobot.event.EventBus;

import org.apache.http.Header;

/**
 * 类介绍：首页，新闻头条轮播，当前城市的活动（BuilderEvents 885~888）和全部项目（999）
 */
public class HomeFragment extends BaseFragment {

	View view;
	private TextViewpager newsPager;
	/**
	 * Fixed four slots; server activities beyond the fourth are not shown.
	 */
	private TextView[] activityViews = new TextView[4];

	@Override
	@Nullable
	public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
		view = inflater.inflate(R.layout.fragment_activity_home, container, false);
		activityViews[0] = (TextView) view.findViewById(R.id.activity1);
		activityViews[1] = (TextView) view.findViewById(R.id.activity2);
		activityViews[2] = (TextView) view.findViewById(R.id.activity3);
		activityViews[3] = (TextView) view.findViewById(R.id.activity4);
		view.findViewById(R.id.allProjects).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				EventBus.getDefault().post(new BuilderEvents(999, null));
			}
		});
		// 头条轮播（TextViewpager是android.app.Fragment）
		newsPager = new TextViewpager();
		// The platform fragment manager is used because the carousel is an android.app.Fragment;
		// commit only schedules the replace.
		getActivity().getFragmentManager().beginTransaction().replace(R.id.newsPager, newsPager).commit();
		// Both requests run concurrently, and their callbacks may arrive in either order.
		getNews();
		getActivities();
		return view;
	}

	private AsyncHttpClient client() {
		AsyncHttpClient client = new AsyncHttpClient();
		client.addHeader("Authorization", "Bearer " + myApplication.getAccessToken().getAccessToken());
		return client;
	}

	// 新闻头条
	private void getNews() {
		client().get(getResources().getString(R.string.newsList), new AsyncHttpResponseHandler() {
			@Override
			public void onSuccess(int statusCode, Header[] headers, byte[] responseBody) {
				JSONObject jsonObject = JSON.parseObject(new String(responseBody));
				// A response that arrives after the fragment is detached is dropped, as is any
				// non-success result.
				if (getActivity() == null || !jsonObject.getString("result").equals("success")) {
					return;
				}
				final JSONArray news = jsonObject.getJSONArray("data");
				List<TextView> titles = new ArrayList<TextView>();
				List<TextView> tags = new ArrayList<TextView>();
				for (int i = 0; i < news.size(); i++) {
					// Each headline pairs a title view with a tag view at the same index.
					TextView title = new TextView(getActivity());
					title.setText(news.getJSONObject(i).getString("title"));
					titles.add(title);
					TextView tag = new TextView(getActivity());
					tag.setText("头条");
					tags.add(tag);
				}
				// Runs the pending replace first so the carousel fragment is added before setData.
				getActivity().getFragmentManager().executePendingTransactions();
				newsPager.setData(titles, tags, new TextViewpager.TextViewCycleOnclickListner() {
					@Override
					public void onTextClick(int position, View viewLayout) {
						Bundle bundle = new Bundle();
						// position indexes news in the order the title views were built, so it
						// picks the tapped headline's id.
						bundle.putString("newsId", news.getJSONObject(position).getString("id"));
						startActivity(NewsContentActivity.class, bundle);
					}
				});
				newsPager.setWheel(true);
			}

			@Override
			public void onFailure(int statusCode, Header[] headers, byte[] responseBody, Throwable error) {
				toast("网络异常");
			}
		});
	}

	// 当前城市的活动，点击后在项目页显示该活动的项目
	private void getActivities() {
		RequestParams params = new RequestParams();
		// The city id chosen on the city screen filters the activities.
		params.put("cityId", myApplication.getCityId());
		client().get(getResources().getString(R.string.activityList), params, new AsyncHttpResponseHandler() {
			@Override
			public void onSuccess(int statusCode, Header[] headers, byte[] responseBody) {
				JSONObject jsonObject = JSON.parseObject(new String(responseBody));
				if (!jsonObject.getString("result").equals("success")) {
					return;
				}
				JSONArray activities = jsonObject.getJSONArray("data");
				// Stops at the shorter of the server list and the four views.
				for (int i = 0; i < activities.size() && i < activityViews.length; i++) {
					// Slot i posts code 885 + i, so the first to fourth activities send 885 to
					// 888.
					final int code = 885 + i;
					// The activity is serialized to a JSON string once here, so the listener posts
					// text, not the live array entry.
					final String activity = activities.getJSONObject(i).toJSONString();
					activityViews[i].setText(activities.getJSONObject(i).getString("title"));
					// Slots are shown only when filled; slots without data keep their layout
					// visibility.
					activityViews[i].setVisibility(View.VISIBLE);
					activityViews[i].setOnClickListener(new View.OnClickListener() {
						@Override
						public void onClick(View v) {
							EventBus.getDefault().post(new BuilderEvents(code, activity));
						}
					});
				}
			}

			@Override
			public void onFailure(int statusCode, Header[] headers, byte[] responseBody, Throwable error) {
				toast("网络异常");
			}
		});
	}
}
