/*
 * Hosts five tab fragments in R.id.id_content and switches between them by hiding the current one
 * and showing or adding the target, which is tracked in contentfFragment. Each bottom-bar
 * LinearLayout gets an Onclick listener that calls the matching show method and then showEndTitle
 * to restyle every tab. On start, init checks the user's status and city before showing
 * HomeFragment. EventBus events with codes 885 to 888 or 999 open the project tab. Touch events
 * are copied to registered MyTouchListener objects before normal dispatch.
 */
package com.talvovio.aijiawang.broker.activity;

import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.support.v4.widget.DrawerLayout;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.alibaba.fastjson.JSONObject;
import com.talvovio.aijiawang.broker.R;
import com.talvovio.aijiawang.broker.activity.login.ChooseCityActivity;
import com.talvovio.aijiawang.broker.activity.login.RegistActivity;
import com.talvovio.aijiawang.broker.fragment.activity2.CommissionFragment;
import com.talvovio.aijiawang.broker.fragment.activity2.CustomerFragment;
import com.talvovio.aijiawang.broker.fragment.activity2.HomeFragment;
import com.talvovio.aijiawang.broker.fragment.activity2.ProjectFragment;
import com.talvovio.aijiawang.broker.fragment.activity2.SettingFragment;
import com.talvovio.aijiawang.broker.model.BuilderEvents;
import com.talvovio.aijiawang.broker.util.UpdateVersion;

import de.greenrobot.event.EventBus;

import java.util.ArrayList;

@SuppressLint("NewApi")
public class MainActivity extends MainSetUpActivity
{
	private TextView cityNameDraw;// 定位城市名称
	private Bundle bundle;
	private Bundle newBundle;
	private UpdateVersion manager;
	/**
	 * Public so MainSetUpActivity can cast itself to MainActivity and close the drawers on Back
	 * when the application reports the drawer as open.
	 */
	public DrawerLayout drawer_layout;// 侧滑导航

	private ImageView dataImage;
	private ImageView reportImage;
	private ImageView transImage;
	private ImageView projectImage;
	private ImageView homeImage;

	private TextView xiaokongText;
	private TextView homeText;
	private TextView transText;
	private TextView reportText;
	private TextView gongjuText;

	// 点击按钮切换fragment页面
	private LinearLayout gohomeFragment;

	private LinearLayout goprojectFragment;
	private LinearLayout gocustomerFragment;
	private LinearLayout gosettingFragment;
	private LinearLayout gocommissionFragment;

	private HomeFragment homeFragment;
	private ProjectFragment projectFragment;
	private CustomerFragment customerFragment;
	private SettingFragment settingFragment;
	private CommissionFragment commissionFragment;
	/**
	 * Fragment currently shown in id_content. setDefaultFragment sets it and switchContent updates
	 * it, and the next switch hides it, so switchContent depends on it having been set first.
	 */
	private Fragment contentfFragment;
	private TextView noneProject;
	private TextView projectNameDraw;

	/**
	 * Every touch event reaches each listener here in dispatchTouchEvent, so a listener added
	 * twice is called twice.
	 */
	private ArrayList<MyTouchListener> myTouchListeners = new ArrayList<MyTouchListener>();

	@Override
	public void onCreate(@Nullable Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_main);
		init();// 组件初始化
		onclick();// 点击事件
		// Registered after init, so the views touched by showEndTitle are already bound when an
		// event arrives. onDestroy unregisters it.
		EventBus.getDefault().register(this);
	}

	public void onEventMainThread(BuilderEvents builderEvents)
	{
		switch (builderEvents.getCode()) // 从event类中获得消息code，根据code分别处理
		{
			// Codes 885 to 888 are handled alike: the event's type string is parsed as a JSON
			// object and handed to the project fragment, whose tab is then highlighted.
			case 885:
				showXiaoKong(JSONObject.parseObject(builderEvents.getType()));
				showEndTitle(projectFragment);
				break;
			case 886:
				showXiaoKong(JSONObject.parseObject(builderEvents.getType()));
				showEndTitle(projectFragment);
				break;
			case 887:
				showXiaoKong(JSONObject.parseObject(builderEvents.getType()));
				showEndTitle(projectFragment);
				break;
			case 888:
				showXiaoKong(JSONObject.parseObject(builderEvents.getType()));
				showEndTitle(projectFragment);
				break;
			case 999:
				// Code 999 opens the project tab with no payload. Other codes, including 99990 to
				// 99992 that showEndTitle posts to this same bus, fall to default and are ignored.
				showXiaoKong(null);
				showEndTitle(projectFragment);
				break;
			default:
				break;
		}
	}

	@Override
	protected void onDestroy()
	{
		super.onDestroy();
		EventBus.getDefault().unregister(this);
	}

	// 点击事件
	private void onclick()
	{
		gohomeFragment.setOnClickListener(new Onclick());
		gocommissionFragment.setOnClickListener(new Onclick());
		gocustomerFragment.setOnClickListener(new Onclick());
		goprojectFragment.setOnClickListener(new Onclick());
		gosettingFragment.setOnClickListener(new Onclick());
	}

	private void init()
	{
		// Null when the starting Intent has no extras, and the checks below treat null the same as
		// newMain being false.
		newBundle = getIntent().getExtras();

		dataImage = (ImageView) findViewById(R.id.dataImage);
		reportImage = (ImageView) findViewById(R.id.reportImage);
		transImage = (ImageView) findViewById(R.id.transImage);
		projectImage = (ImageView) findViewById(R.id.projectImage);
		homeImage = (ImageView) findViewById(R.id.homeImage);

		homeText = (TextView) findViewById(R.id.homeText);
		xiaokongText = (TextView) findViewById(R.id.xiaokongText);
		transText = (TextView) findViewById(R.id.transText);
		reportText = (TextView) findViewById(R.id.reportText);
		gongjuText = (TextView) findViewById(R.id.gongjuText);

		gohomeFragment = (LinearLayout) this.findViewById(R.id.homeFragment);
		goprojectFragment = (LinearLayout) this.findViewById(R.id.xiaokongFragment);
		gocustomerFragment = (LinearLayout) this.findViewById(R.id.transFragment);
		gosettingFragment = (LinearLayout) this.findViewById(R.id.reportFragment);
		gocommissionFragment = (LinearLayout) this.findViewById(R.id.gongjuFragment);
		drawer_layout = (DrawerLayout) findViewById(R.id.drawer_layout);
		// Hands this activity to ProjectFragment through a static setter before any
		// ProjectFragment is created here.
		ProjectFragment.setDrawer(this);
		manager = new UpdateVersion(MainActivity.this);
		manager.checkUpdate(1);
		try
		{
			// Order of checks: an UN_SUBMIT agent is offered profile completion, and an UN_SUBMIT
			// non-agent goes straight to the home tab. Anyone else without the newMain flag and
			// with city id "0" is sent to ChooseCityActivity, and this activity finishes without a
			// home tab. Any exception in these checks is caught and ignored.
			if (myApplication.getUserStatu().equals("UN_SUBMIT"))
			{
				if (myApplication.getJob().equals("agent"))
				{
					// show() does not block, so setDefaultFragment below runs at once and the home
					// tab is already in place behind the dialog whichever button is pressed.
					new AlertDialog.Builder(this).setMessage("您尚未完善个人信息，是否立刻完善").setPositiveButton("确定", new DialogInterface.OnClickListener()
					{

						@Override
						public void onClick(DialogInterface dialog, int which)
						{
							// Opens RegistActivity at page 2 with FromMain and Complete set, and
							// this activity stays open underneath.
							Intent intent = new Intent(myApplication, RegistActivity.class);
							bundle = new Bundle();
							bundle.putInt("page", 2);
							bundle.putBoolean("FromMain", true);
							bundle.putBoolean("Complete", true);
							intent.putExtras(bundle);
							startActivity(intent);
						}
					}).setNegativeButton("取消", new DialogInterface.OnClickListener()
					{
						@Override
						public void onClick(DialogInterface dialog, int which)
						{
							// Cancelling repeats the city check of the non-UN_SUBMIT branch: with
							// no newMain flag and city id "0" the user is sent to choose a city
							// and this activity finishes.
							if (newBundle == null || !newBundle.getBoolean("newMain", false))
							{
								if (myApplication.getCityId().equals("0"))
								{
									toast("请先选择城市");
									Intent intent = new Intent(MainActivity.this, ChooseCityActivity.class);
									Bundle bundle = new Bundle();
									bundle.putBoolean("FromMain", true);
									intent.putExtras(bundle);
									startActivity(intent);
									finish();
								}
							}
						}

					}).show();
					setDefaultFragment();
				}
				else
				{
					setDefaultFragment();
				}
			}
			else
			{
				if (newBundle == null || !newBundle.getBoolean("newMain", false))
				{
					if (myApplication.getCityId().equals("0"))
					{
						toast("请先选择城市");
						Intent intent = new Intent(MainActivity.this, ChooseCityActivity.class);
						Bundle bundle = new Bundle();
						bundle.putBoolean("FromMain", true);
						intent.putExtras(bundle);
						finish();
						startActivity(intent);
					}
					else
					{
						setDefaultFragment();
					}
				}
				else
				{
					setDefaultFragment();
				}
			}
		}
		catch (Exception e)
		{
		}

	}

	// 设置默认fragment
	private void setDefaultFragment()
	{
		// Uses replace rather than add, so whatever sits in id_content is cleared. It also sets
		// contentfFragment, so later switchContent calls have a fragment to hide.
		homeFragment = new HomeFragment();
		getSupportFragmentManager().beginTransaction().replace(R.id.id_content, homeFragment, "showFragment").commit();
		contentfFragment = homeFragment;
		showEndTitle(homeFragment);
	}

	// 显示主页fragment
	public void showHome()
	{
		// Runs before homeFragment may exist. While it is still null, every instanceof test fails
		// and all tabs are styled unselected, so Onclick calls showEndTitle again once the
		// fragment is created.
		showEndTitle(homeFragment);
		if (homeFragment == null)
		{
			homeFragment = new HomeFragment();
		}
		switchContent(contentfFragment, homeFragment);
	}

	// 显示小空fragment
	public void showXiaoKong(JSONObject activity)
	{
		// Fragments are created lazily on first use and kept in fields, so later switches reuse
		// the same instance and its state.
		if (projectFragment == null)
		{
			projectFragment = new ProjectFragment();
		}
		// Set on every call, so a null from the tab button or from code 999 replaces any object
		// passed by an earlier event.
		projectFragment.setFromMainObject(activity);
		switchContent(contentfFragment, projectFragment);
	}

	// 显示客户fragment
	public void showTrans()
	{
		if (customerFragment == null)
		{
			customerFragment = new CustomerFragment();
		}
		switchContent(contentfFragment, customerFragment);
	}

	// 显示工具fragment
	public void showGongJu()
	{
		if (commissionFragment == null)
		{
			commissionFragment = new CommissionFragment();
		}
		switchContent(contentfFragment, commissionFragment);
	}

	// 显示报表fragment
	public void showReport()
	{
		if (settingFragment == null)
		{
			settingFragment = new SettingFragment();
		}
		switchContent(contentfFragment, settingFragment);
	}

	// 设置选中颜色
	public void showEndTitle(Fragment endfragment)
	{
		// Each tab is styled independently. The matching one gets a selected icon, white text and
		// a skyblue background, and the rest are unselected. A null argument leaves all tabs
		// unselected.
		if (endfragment instanceof HomeFragment)
		{
			homeImage.setSelected(true);
			homeText.setTextColor(getResources().getColor(R.color.white));
			gohomeFragment.setBackgroundResource(R.color.skyblue);
		}
		else
		{
			// 99990, 99991 and 99992 are posted whenever the home, project or setting tab,
			// respectively, is not the target. For example, showEndTitle(customerFragment) posts
			// all three, while the customer and commission tabs post nothing.
			EventBus.getDefault().post(new BuilderEvents(99990, "newMain"));
			homeImage.setSelected(false);
			homeText.setTextColor(getResources().getColor(R.color.qianhui));
			gohomeFragment.setBackgroundResource(R.color.white);
		}
		if (endfragment instanceof ProjectFragment)
		{
			projectImage.setSelected(true);
			xiaokongText.setTextColor(getResources().getColor(R.color.white));
			goprojectFragment.setBackgroundResource(R.color.skyblue);
		}
		else
		{
			EventBus.getDefault().post(new BuilderEvents(99991, "newMain"));
			projectImage.setSelected(false);
			xiaokongText.setTextColor(getResources().getColor(R.color.qianhui));
			goprojectFragment.setBackgroundResource(R.color.white);
		}
		if (endfragment instanceof CustomerFragment)
		{
			transImage.setSelected(true);
			transText.setTextColor(getResources().getColor(R.color.white));
			gocustomerFragment.setBackgroundResource(R.color.skyblue);
		}
		else
		{
			transImage.setSelected(false);
			transText.setTextColor(getResources().getColor(R.color.qianhui));
			gocustomerFragment.setBackgroundResource(R.color.white);
		}
		if (endfragment instanceof SettingFragment)
		{
			reportImage.setSelected(true);
			reportText.setTextColor(getResources().getColor(R.color.white));
			gosettingFragment.setBackgroundResource(R.color.skyblue);
		}
		else
		{
			EventBus.getDefault().post(new BuilderEvents(99992, "newMain"));
			reportImage.setSelected(false);
			reportText.setTextColor(getResources().getColor(R.color.qianhui));
			gosettingFragment.setBackgroundResource(R.color.white);
		}
		if (endfragment instanceof CommissionFragment)
		{
			dataImage.setSelected(true);
			gongjuText.setTextColor(getResources().getColor(R.color.white));
			gocommissionFragment.setBackgroundResource(R.color.skyblue);
		}
		else
		{
			dataImage.setSelected(false);
			gongjuText.setTextColor(getResources().getColor(R.color.qianhui));
			gocommissionFragment.setBackgroundResource(R.color.white);
		}
	}

	// 跳转fragment
	public void switchContent(Fragment from, Fragment to)
	{
		// Switching to the fragment already shown does nothing. Otherwise the target becomes
		// current and the old fragment is hidden rather than removed. The target is added on its
		// first visit and only shown after that.
		if (from != to)
		{
			contentfFragment = to;
			if (!to.isAdded())
			{
				getSupportFragmentManager().beginTransaction().hide(from).add(R.id.id_content, to, "fragmentShow").commit();
			}
			else
			{
				getSupportFragmentManager().beginTransaction().hide(from).show(to).commit();
			}
		}
	}

	// 点击事件方法
	public class Onclick implements View.OnClickListener
	{
		@Override
		public void onClick(View v)
		{
			// View ids map to tabs: homeFragment to HomeFragment, xiaokongFragment to
			// ProjectFragment, transFragment to CustomerFragment, gongjuFragment to
			// CommissionFragment and reportFragment to SettingFragment.
			switch (v.getId())
			{
				case R.id.homeFragment:
					showHome();
					showEndTitle(homeFragment);
					break;
				case R.id.xiaokongFragment:
					showXiaoKong(null);
					showEndTitle(projectFragment);
					break;
				case R.id.transFragment:
					showTrans();
					showEndTitle(customerFragment);
					break;
				case R.id.gongjuFragment:
					showGongJu();
					showEndTitle(commissionFragment);
					break;
				case R.id.reportFragment:
					showReport();
					showEndTitle(settingFragment);
					break;
				default:
					break;
			}
		}
	}

	/**
	 * Callback for observing this activity's raw touches. It returns nothing, so it cannot consume
	 * or alter dispatch.
	 */
	public interface MyTouchListener
	{
		public void onTouchEvent(MotionEvent ev);
	}

	public void registerMyTouchListener(MyTouchListener listener)
	{
		myTouchListeners.add(listener);
	}

	public void unRegisterMyTouchListener(MyTouchListener listener)
	{
		// ArrayList.remove drops only the first matching entry, so a listener registered twice
		// stays once.
		myTouchListeners.remove(listener);
	}

	@Override
	public boolean dispatchTouchEvent(MotionEvent ev)
	{
		// Listeners run in registration order before normal dispatch, and the result is always
		// whatever super returns. Registering or unregistering from inside onTouchEvent would make
		// this ArrayList iteration throw ConcurrentModificationException.
		for (MyTouchListener listener : myTouchListeners)
		{
			listener.onTouchEvent(ev);
		}
		return super.dispatchTouchEvent(ev);
	}
}
