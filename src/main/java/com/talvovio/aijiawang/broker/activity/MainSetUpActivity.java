package com.talvovio.aijiawang.broker.activity;

import android.view.KeyEvent;
import android.widget.Toast;

import java.util.Timer;
import java.util.TimerTask;

public class MainSetUpActivity extends MainSlideActivity
{
	/**
	 * Static, so the flag is shared by every instance of this class.
	 */
	private static Boolean isExit = false;

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event)
	{
		if (keyCode == KeyEvent.KEYCODE_BACK)
		{
			if (!slidingMenu.isMenuShowing() && !myApplication.isDrawIsOpen()) // 判断菜单是否显示的方法
			{
				exitBy2Click(); // 调用双击退出函数
			}
			if (myApplication.isDrawIsOpen())
			{
				MainActivity mainActivity = (MainActivity) this;
				mainActivity.drawer_layout.closeDrawers();
			}
			return true;
		}
		return super.onKeyDown(keyCode, event);
	}

	/**
	 * 双击退出函数
	 */
	protected void exitBy2Click()
	{

		// A second Back press within 2000 ms of the first ends the process. Otherwise the timer
		// thread clears the flag and ends.
		if (isExit == false)
		{
			isExit = true;
			Toast.makeText(this, "再按一次退出程序", Toast.LENGTH_SHORT).show();

			Timer tExit = new Timer();
			tExit.schedule(new TimerTask()
			{
				@Override
				public void run()
				{
					isExit = false; // 取消退出
					tExit.cancel();
				}
			}, 2000);

		}
		else
		{
			finish();
			System.exit(0);
		}
	}
}
