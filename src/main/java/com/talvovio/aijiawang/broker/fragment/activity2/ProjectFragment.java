/*
 * Shows the projects of the current city, or only those of an activity handed in from the home
 * screen, and opens SearchBuilderActivity for a tapped project. Both the list and the static
 * setDrawer helper fetch from the same project-list endpoint through the static getProjects, which
 * sends the session's bearer token. The instance path needs MyApplication's city and token, and it
 * reloads whenever setFromMainObject is called after the view exists. setDrawer fills
 * MainActivity's drawer list with the city's project names and keeps MyApplication's drawer-open
 * flag in step with the drawer.
 */
package com.talvovio.aijiawang.broker.fragment.activity2;

import android.graphics.Bitmap;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.widget.DrawerLayout;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.TextView;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.talvovio.aijiawang.broker.R;
import com.talvovio.aijiawang.broker.activity.MainActivity;
import com.talvovio.aijiawang.broker.activity.customer.SearchBuilderActivity;
import com.talvovio.aijiawang.broker.adapter.ChangeProjectAdapter;
import com.talvovio.aijiawang.broker.adapter.ProjectAdapter;
import com.talvovio.aijiawang.broker.fragment.BaseFragment;
import com.talvovio.aijiawang.broker.myapplication.MyApplication;
import com.loopj.android.http.AsyncHttpClient;
import com.loopj.android.http.AsyncHttpResponseHandler;
import com.loopj.android.http.RequestParams;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.apache.http.Header;

/**
 * 类介绍：项目，当前城市的全部项目或首页所选活动的项目；点击项目为其推荐客户
 */
public class ProjectFragment extends BaseFragment {

	/**
	 * Null until onCreateView runs; setFromMainObject checks it to decide whether it can reload at
	 * once.
	 */
	View view;
	private TextView projectTitle;
	private ListView projectList;
	private ProjectAdapter projectAdapter;
	/** 首页传来的活动，null为城市全部项目 */
	private JSONObject fromMainObject;
	/** 已加载的项目图片 */
	private List<Bitmap> bitlist = new ArrayList<Bitmap>();

	@Override
	@Nullable
	public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
		view = inflater.inflate(R.layout.fragment_activity_project, container, false);
		projectTitle = (TextView) view.findViewById(R.id.projectTitle);
		projectList = (ListView) view.findViewById(R.id.projectList);
		projectList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				// Items are the JSON objects of the response's "data" array that was given to
				// ProjectAdapter, so each has "id" and "projectName".
				JSONObject project = (JSONObject) projectAdapter.getItem(position);
				Bundle bundle = new Bundle();
				// The bundle tells SearchBuilderActivity where it was opened from and which
				// project the customer is recommended to.
				bundle.putString("From", "projectDetail");
				bundle.putString("projectId", project.getString("id"));
				bundle.putString("projectName", project.getString("projectName"));
				startActivity(SearchBuilderActivity.class, bundle);
			}
		});
		// The first load uses whatever fromMainObject was set before the view existed; with none
		// set, it loads the city-wide list.
		getProjects();
		return view;
	}

	public void setFromMainObject(JSONObject activity) {
		fromMainObject = activity;
		// Before onCreateView the title and list views are still null, so the object is only
		// stored and onCreateView loads it later.
		if (view != null) {
			getProjects();
		}
	}

	private void getProjects() {
		// With no activity the title is the city name followed by the all-projects suffix;
		// otherwise it is the activity's own "title".
		projectTitle.setText(fromMainObject == null ? myApplication.getCityName() + "全部项目" : fromMainObject.getString("title"));
		RequestParams params = new RequestParams();
		params.put("cityId", myApplication.getCityId());
		// activityId is sent only for an activity, which narrows the list to that activity's
		// projects; cityId is always sent.
		if (fromMainObject != null) {
			params.put("activityId", fromMainObject.getString("id"));
		}
		getProjects(myApplication, params, new AsyncHttpResponseHandler() {
			@Override
			public void onSuccess(int statusCode, Header[] headers, byte[] responseBody) {
				JSONObject jsonObject = JSON.parseObject(new String(responseBody));
				if (jsonObject.getString("result").equals("success")) {
					// Each successful reply builds a new adapter that replaces the earlier list,
					// and the same bitlist instance is passed to every adapter this fragment
					// creates.
					projectAdapter = new ProjectAdapter(myApplication, jsonObject.getJSONArray("data"), bitlist);
					projectList.setAdapter(projectAdapter);
				} else {
					// On a refusal the server's "msg" is shown and the list keeps its previous
					// adapter.
					toast(jsonObject.getString("msg"));
				}
			}

			@Override
			public void onFailure(int statusCode, Header[] headers, byte[] responseBody, Throwable error) {
				// Any HTTP or connection failure shows the same network-error toast, whatever the
				// status code.
				toast("网络异常");
			}
		});
	}

	/**
	 * Static so that setDrawer, which has no fragment instance, can share it. It needs a signed-in
	 * session, because it reads the token that MyApplication holds.
	 */
	private static void getProjects(MyApplication myApplication, RequestParams params, AsyncHttpResponseHandler handler) {
		AsyncHttpClient client = new AsyncHttpClient();
		client.addHeader("Authorization", "Bearer " + myApplication.getAccessToken().getAccessToken());
		// A new client is made for each call; the endpoint comes from the string resource and the
		// params go with the GET request.
		client.get(myApplication.getResources().getString(R.string.projectList), params, handler);
	}

	/**
	 * MainActivity的侧滑抽屉：当前城市的项目名称（ChangeProjectAdapter），抽屉开关记在MyApplication
	 */
	public static void setDrawer(final MainActivity activity) {
		final MyApplication myApplication = (MyApplication) activity.getApplication();
		// This runs on every drawer open and close, so MyApplication.isDrawIsOpen always reflects
		// the drawer without any reference to the layout.
		activity.drawer_layout.addDrawerListener(new DrawerLayout.SimpleDrawerListener() {
			@Override
			public void onDrawerOpened(View drawerView) {
				myApplication.setDrawIsOpen(true);
			}

			@Override
			public void onDrawerClosed(View drawerView) {
				myApplication.setDrawIsOpen(false);
			}
		});
		// Only cityId is sent here, so the drawer lists every project of the city, whatever
		// activity the fragment shows.
		RequestParams params = new RequestParams();
		params.put("cityId", myApplication.getCityId());
		getProjects(myApplication, params, new AsyncHttpResponseHandler() {
			@Override
			public void onSuccess(int statusCode, Header[] headers, byte[] responseBody) {
				JSONObject jsonObject = JSON.parseObject(new String(responseBody));
				if (jsonObject.getString("result").equals("success")) {
					List<String> names = new ArrayList<String>();
					JSONArray projects = jsonObject.getJSONArray("data");
					for (int i = 0; i < projects.size(); i++) {
						// Names keep the server's order; only "projectName" is kept, so the ids
						// are not available from the drawer list.
						names.add(projects.getJSONObject(i).getString("projectName"));
					}
					((ListView) activity.findViewById(R.id.changeProject)).setAdapter(new ChangeProjectAdapter(myApplication, names,
							Collections.singletonList(myApplication.getCityName()), activity, activity.drawer_layout));
				}
			}

			// Failures are ignored, so the drawer list keeps its previous adapter, or stays empty
			// if it was never filled.
			@Override
			public void onFailure(int statusCode, Header[] headers, byte[] responseBody, Throwable error) {
			}
		});
	}
}
