/*
 * Lets the user pick a city: getCities fills the list with names from the server and keeps the raw
 * array in cities, and a tap sends that city's id back to the server, storing id and name in the
 * application and opening the main page only after the server reports success.
 */
package com.talvovio.aijiawang.broker.activity.login;

import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.talvovio.aijiawang.broker.R;
import com.talvovio.aijiawang.broker.activity.BaseActivity;
import com.talvovio.aijiawang.broker.activity.MainActivity;
import com.loopj.android.http.AsyncHttpClient;
import com.loopj.android.http.AsyncHttpResponseHandler;
import com.loopj.android.http.RequestParams;

import java.util.ArrayList;
import java.util.List;

import org.apache.http.Header;

/**
 * 选择城市：服务器的城市列表，选中的城市记为用户的城市，然后进入主页
 */
public class ChooseCityActivity extends BaseActivity {
	private ListView cityList;
	/**
	 * Set by getCities; row positions line up with its indexes because names is built in the same
	 * order.
	 */
	private JSONArray cities;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_choose_city);
		cityList = (ListView) findViewById(R.id.cityList);
		cityList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				// Rows exist only after cities is set, so a click can't reach a null array.
				chooseCity(cities.getJSONObject(position));
			}
		});
		getCities();
	}

	private AsyncHttpClient client() {
		// Each request gets a fresh client carrying the current bearer token.
		AsyncHttpClient client = new AsyncHttpClient();
		client.addHeader("Authorization", "Bearer " + myApplication.getAccessToken().getAccessToken());
		return client;
	}

	private void getCities() {
		client().get(getResources().getString(R.string.cityList), new AsyncHttpResponseHandler() {
			@Override
			public void onSuccess(int statusCode, Header[] headers, byte[] responseBody) {
				JSONObject jsonObject = JSON.parseObject(new String(responseBody));
				if (jsonObject.getString("result").equals("success")) {
					cities = jsonObject.getJSONArray("data");
					List<String> names = new ArrayList<String>();
					for (int i = 0; i < cities.size(); i++) {
						names.add(cities.getJSONObject(i).getString("name"));
					}
					cityList.setAdapter(new ArrayAdapter<String>(ChooseCityActivity.this, android.R.layout.simple_list_item_1, names));
				} else {
					// The server's failure message is shown as is.
					toast(jsonObject.getString("msg"));
				}
			}

			@Override
			public void onFailure(int statusCode, Header[] headers, byte[] responseBody, Throwable error) {
				toast("网络异常");
			}
		});
	}

	/**
	 * city is final so the response callback can read its id and name later.
	 */
	private void chooseCity(final JSONObject city) {
		RequestParams params = new RequestParams();
		params.put("cityId", city.getString("id"));
		client().post(getResources().getString(R.string.chooseCity), params, new AsyncHttpResponseHandler() {
			@Override
			public void onSuccess(int statusCode, Header[] headers, byte[] responseBody) {
				JSONObject jsonObject = JSON.parseObject(new String(responseBody));
				if (jsonObject.getString("result").equals("success")) {
					// Local state changes only after the server has accepted the choice, so a
					// failed request leaves the old city in place.
					myApplication.setCityId(city.getString("id"));
					myApplication.setCityName(city.getString("name"));
					// Finishing here keeps back from returning to the city list.
					startAndFinshActivity(MainActivity.class);
				} else {
					toast(jsonObject.getString("msg"));
				}
			}

			@Override
			public void onFailure(int statusCode, Header[] headers, byte[] responseBody, Throwable error) {
				toast("网络异常");
			}
		});
	}
}
