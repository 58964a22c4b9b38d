/*
 * Hosts three loan pages in a ViewPager with a tab indicator: commercial, housing-fund and
 * combined. Once the pager has laid out its pages, it downloads the rate list. It writes each rate
 * into the matching fragment's EditText and also keeps it in public static fields. The nx and lv
 * arrays are public constants that nothing here reads.
 */
package com.talvovio.aijiawang.broker.activity.personalcenter;

import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentPagerAdapter;
import android.support.v4.view.ViewPager;
import android.widget.EditText;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.talvovio.aijiawang.broker.R;
import com.talvovio.aijiawang.broker.activity.BaseActivity;
import com.talvovio.aijiawang.broker.fragment.FdjsqGongJiJingFragment;
import com.talvovio.aijiawang.broker.fragment.FdjsqShangDaiFragment;
import com.talvovio.aijiawang.broker.fragment.FdjsqZhuHeFragment;
import com.loopj.android.http.AsyncHttpClient;
import com.loopj.android.http.AsyncHttpResponseHandler;
import com.viewpagerindicator.TabPageIndicator;

import java.util.ArrayList;
import java.util.List;

import org.apache.http.Header;

public class FdjsqActivity extends BaseActivity implements ViewPager.OnPageChangeListener {
	private TabPageIndicator indicator;
	public ViewPager fangdai;
	private List<Fragment> fragments;
	private Fragment shangdai;
	private Fragment gongjijin;
	private Fragment hunhedai;
	/**
	 * Static, so the last fetched rates are shared across instances and outlive this activity;
	 * they stay 0.0 until a response succeeds.
	 */
	public static double SHANGDAI=0.0;
	public static double GONGJIJIN=0.0;
	public static double GONGJIJINDOWN=0.0;

	/**
	 * Tab titles, indexed to match the order in which fragments are added in init.
	 */
	public static final String[] TITLES = new String[] { "商业贷款", "公积金贷款", "混合贷款" };
	
	 public static final String[] nx = new String[] {"1","2","3","4","5"
		 ,"6","7","8","9","10","11","12","13","14","15","16","17","18","19","20"
		 ,"21","22","23","24","25","26","27","28","29","30"
  };
	
	 public static final String[] lv = new String[] {
		 "最新基准利率7折",
		 "最新基准利率7.5折",
		 "最新基准利率8折",
		 "最新基准利率8.5折",
		 "最新基准利率9折",
		 "最新基准利率9.5折",
		 "最新基准利率",
		 "最新基准利率1.1倍",
		 "最新基准利率1.2倍",
		 "最新基准利率1.3倍",
};
	@Override
	public void onCreate(@Nullable Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_fdjsq);
		init();
		// 利率要写进三个页面，等ViewPager建好页面后再请求
		fangdai.post(new Runnable() {
			@Override
			public void run() {
				getLilv();
			}
		});
	}

	private void getLilv() {
		AsyncHttpClient client = new AsyncHttpClient();
		String urlString = getResources().getString(R.string.findAllLilv);
		client.get(urlString, new AsyncHttpResponseHandler() {
			
			@Override
			public void onSuccess(int statusCode, Header[] headers, byte[] responseBody) {
				// 页面已关闭（或重建），三个页面的视图已不在
				if (hunhedai.getView() == null) return;
				JSONObject jsonObject = JSON.parseObject(new String(responseBody));
				JSONArray jsonArray = jsonObject.getJSONArray("list");
				// Example: the list [{id:1,value:4.9},{id:2,value:3.25},{id:3,value:2.75}] sets
				// SHANGDAI to 4.9 and shows "4.9" on the commercial and combined pages, sets
				// GONGJIJIN to 3.25, and stores 2.75 in GONGJIJINDOWN.
				for(int i=0;i<jsonArray.size();i++){
					JSONObject jsonObject2 = jsonArray.getJSONObject(i);
					if(jsonObject2.getInteger("id")==1){
						SHANGDAI = jsonObject2.getDoubleValue("value");
						((EditText)shangdai.getView().findViewById(R.id.lvvv1)).setText(SHANGDAI+"");
						((EditText)hunhedai.getView().findViewById(R.id.lvvvx2)).setText(SHANGDAI+"");
					}else if(jsonObject2.getInteger("id")==2){
						GONGJIJIN =jsonObject2.getDoubleValue("value");
						((EditText)gongjijin.getView().findViewById(R.id.lvvvj1)).setText(GONGJIJIN+"");
						((EditText)hunhedai.getView().findViewById(R.id.lvvvx1)).setText(GONGJIJIN+"");
					}else{
						// Any id other than 1 or 2 lands here, so when there are several such
						// entries the last one wins.
						GONGJIJINDOWN =jsonObject2.getDoubleValue("value");
					}
				}
				
			}
			
			// On failure nothing is shown, and the static rates keep whatever values they already
			// had.
			@Override
			public void onFailure(int statusCode, Header[] headers, byte[] responseBody, Throwable error) {
			}
		});
		
	}

	private void init() {
		indicator = (TabPageIndicator) findViewById(R.id.indicator);
		fangdai = (ViewPager) findViewById(R.id.fangdai);
		// With three pages, a limit of 2 keeps all three fragments created from the first page on,
		// so all three views exist when the rates arrive.
		fangdai.setOffscreenPageLimit(2);
		fragments = new ArrayList<>();
		shangdai = new FdjsqShangDaiFragment();
		gongjijin = new FdjsqGongJiJingFragment();
		hunhedai = new FdjsqZhuHeFragment();
		fragments.add(shangdai);
		fragments.add(gongjijin);
		fragments.add(hunhedai);

		fangdai.setAdapter(new MyFragmentAdapter(getSupportFragmentManager()));
		indicator.setViewPager(fangdai);
		// The indicator is set as the pager's listener and passes page events on to this activity,
		// whose callbacks are empty.
		indicator.setOnPageChangeListener(this);

	}

	public class MyFragmentAdapter extends FragmentPagerAdapter {

		public MyFragmentAdapter(FragmentManager fm) {
			super(fm);
		}

		@Override
		public Fragment getItem(int position) {
			return fragments.get(position);
		}

		@Override
		public int getCount() {
			return fragments.size();
		}

		@Override
		public CharSequence getPageTitle(int position) {
			// The modulo keeps the index inside TITLES; with three fragments and three titles,
			// each position maps directly to its title.
			return TITLES[position % TITLES.length];
		}
	}

	@Override
	public void onPageScrollStateChanged(int arg0) {
	}

	@Override
	public void onPageScrolled(int arg0, float arg1, int arg2) {
	}

	@Override
	public void onPageSelected(int arg0) {
	}

}
