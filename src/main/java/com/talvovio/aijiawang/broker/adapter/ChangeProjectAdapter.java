/*
 * Builds one row per city name, and each row holds a nested ListView of every name in project2;
 * every city shows the same list. Tapping a project shows its name in a toast, closes both the
 * MainActivity drawer and the drawer passed in, and clears the application's drawer-open flag. It
 * then restarts MainActivity through startAndFinshActivity. The nested list's height is set
 * explicitly from the number of projects.
 */
package com.talvovio.aijiawang.broker.adapter;

import android.app.Activity;
import android.support.v4.widget.DrawerLayout;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.talvovio.aijiawang.broker.R;
import com.talvovio.aijiawang.broker.activity.MainActivity;
import com.talvovio.aijiawang.broker.myapplication.MyApplication;
import com.talvovio.aijiawang.broker.util.DensityUtil;

import java.util.ArrayList;
import java.util.List;

public class ChangeProjectAdapter extends BaseAdapter {
	
	private MyApplication myApplication;
	/**
	 * 城市名字list
	 */
	private List<String> cityNames;
	private Activity activity;
	private DrawerLayout drawerLayout;
	private List<String> project2;
	private List<String> projectNew;
	public ChangeProjectAdapter(MyApplication myApplication,List<String> project2,List<String> cityNames,Activity activity,DrawerLayout drawerLayout){
		this.myApplication=myApplication;
		this.project2=project2;
		this.cityNames=cityNames;
		this.activity=activity;
		this.drawerLayout=drawerLayout;
	}

	@Override
	public int getCount() {
		// The row count comes from cityNames only; project2 sets the length of each nested list.
		return cityNames.size();
	}

	@Override
	public Object getItem(int position) {
		return null;
	}

	@Override
	public long getItemId(int position) {
		return 0;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		View view=convertView;
		if(convertView==null){
			view=View.inflate(myApplication, R.layout.item_changeproject, null);
		}
		TextView cityName=(TextView) view.findViewById(R.id.cityName);
		cityName.setText(cityNames.get(position));
		ListView allProject=(ListView) view.findViewById(R.id.allProject);
		
		// This copy is used only to size the nested list below. The field is overwritten for each
		// row bound.
		projectNew=new ArrayList<String>();
		for(String name : project2){
			projectNew.add(name);
		}
		// The nested adapter reads project2 directly, not the copy.
		allProject.setAdapter(new AllCityItem(project2));
		
		allProject.setOnItemClickListener(new AdapterView.OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> parent, View view,
					int position, long id) {
				// The project name is read back from the tapped row's TextView rather than from
				// the list by position.
				TextView vTextView=(TextView) view.findViewById(R.id.allCityItemName);
				Toast.makeText(myApplication, vTextView.getText().toString(), Toast.LENGTH_SHORT).show();
				((MainActivity)activity).drawer_layout.closeDrawers();
				for(String name :project2){
					if(name.equals(vTextView.getText().toString()))
					{
						break;
					}
				}
				drawerLayout.closeDrawers();
				// Records in MyApplication that the drawer is now closed.
				myApplication.setDrawIsOpen(false);
				((MainActivity)activity).startAndFinshActivity(MainActivity.class);
			}
		});
		// size the nested list to show every project row
		ViewGroup.LayoutParams params=allProject.getLayoutParams();
		// Each project gets 40dp, converted to pixels. For example, 3 projects give 120dp.
		params.height=DensityUtil.dip2px(myApplication, projectNew.size()*40);
		allProject.setLayoutParams(params);
		return view;
	}
	
	/**
	 * Inner adapter that shows one TextView per string. It is non-static so it can use the outer
	 * myApplication to inflate rows.
	 */
	private class AllCityItem extends BaseAdapter{

		public List<String> projects;
		public AllCityItem(List<String> projects){
			this.projects=projects;
		}
		@Override
		public int getCount() {
			return projects.size();
		}

		@Override
		public Object getItem(int position) {
			return null;
		}

		@Override
		public long getItemId(int position) {
			return 0;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			View view=convertView;
			if(convertView==null)
			{
				view=View.inflate(myApplication, R.layout.item_item_changeproject, null);
			}
			TextView allCityItemName=(TextView) view.findViewById(R.id.allCityItemName);
			allCityItemName.setText(projects.get(position));
			return view;
		}
		
	}

}
