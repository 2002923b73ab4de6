/*
 * Lists the apps behind running processes, with user apps first and system apps after, each group
 * under a header row that shows its count. A delete icon on each app row ends that package.
 * refreshUI builds listItem, sorts it, inserts the two headers, sets count and attaches a new
 * ProcessShowAdapter. It runs in onCreate, again on each resume, and after each delete. The
 * adapter picks a row layout from each map's flag: 0 and 1 mark apps, 3 and 4 mark the user and
 * system headers.
 */
package com.raldaza;

import android.app.Activity;
import android.app.ActivityManager;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import java.text.Collator;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;

public class ProcessMonitorScreen extends Activity {
	ListView processListView;
	/**
	 * Row maps shared with the adapter: app rows hold ItemImage, ItemTitle, ItemText (the package
	 * name) and flag, while header rows hold only flag.
	 */
	ArrayList<HashMap<String, Object>> listItem;
	ImageView backHomeImg;
	/**
	 * Set by refreshUI and read by the adapter for the user header's number.
	 */
	int count;
	ListAdapter listAdapter;
	View.OnClickListener backHomeListener = new View.OnClickListener() {
		
		@Override
		public void onClick(View v) {
			finish();
		}
	};
	
	protected void onResume() {
		super.onResume();
		refreshUI();
	}
	
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,
				WindowManager.LayoutParams.FLAG_FULLSCREEN);
		setContentView(R.layout.process_monitor_screen);
		backHomeImg = (ImageView)findViewById(R.id.back_to_home);
		backHomeImg.setOnClickListener(backHomeListener);
		
		listItem = new ArrayList<HashMap<String, Object>>();
		processListView = (ListView)findViewById(R.id.list_process);
		
		processListView.setDividerHeight(0);
		processListView.setCacheColorHint(0);
		refreshUI();
		
	}
	
	/**
	 * Clearing first keeps the second call, from onResume right after onCreate, from doubling the
	 * rows.
	 */
	void refreshUI() {
		listItem.clear();
		
		ActivityManager activityManager = (ActivityManager)getSystemService(ACTIVITY_SERVICE);
		PackageManager pm = this.getPackageManager();
		List<ActivityManager.RunningAppProcessInfo> procList = activityManager.getRunningAppProcesses();
        for (ActivityManager.RunningAppProcessInfo runningAppProcessInfo : procList) {
            String[] list = runningAppProcessInfo.pkgList;
            //	only the first package of each process is listed
            if (list.length > 0) {
            	String packageName = list[0];
            	ApplicationInfo applicationInfo = null;
        		try {
        			applicationInfo = pm.getApplicationInfo(packageName, PackageManager.GET_UNINSTALLED_PACKAGES);
        			if (applicationInfo != null) {
        				HashMap<String, Object> map = new HashMap<String, Object>();
        				
        				map.put("ItemImage", pm.getApplicationIcon(applicationInfo));
        				map.put("ItemTitle", pm.getApplicationLabel(applicationInfo).toString());
        				map.put("ItemText", packageName);
        				// FLAG_SYSTEM is the lowest bit, so this stores Integer 0 for user apps
        				// and 1 for system apps; the sort, the header search and the adapter all
        				// compare against these values.
        				map.put("flag", applicationInfo.flags & ApplicationInfo.FLAG_SYSTEM);
        				listItem.add(map);
					}
        		} catch (PackageManager.NameNotFoundException e) {
        			// A package that cannot be resolved is left out of the list.
        			e.printStackTrace();
        		}
              
            }
        }
        final Collator c = Collator.getInstance(Locale.getDefault());
        // Comparing the flags as strings puts "0" before "1", so user apps come first;
        // Collections.sort is stable, so each group keeps the order from getRunningAppProcesses.
        Collections.sort(listItem, new Comparator<HashMap<String, Object>>() {
			@Override
			public int compare(HashMap<String, Object> lhs,
					HashMap<String, Object> rhs) {
				 return c.compare(lhs.get("flag").toString(), rhs.get("flag").toString());
			}

			
        	
        });
        // Example: 3 user and 2 system apps become [3, u, u, u, 4, s, s]. count is the first
        // system index before the insert (4), so the user header shows count - 1 = 3, and the
        // system header at position 4 shows 7 - 4 - 1 = 2. With no system app, count is the
        // size after the insert, so the user header still shows every user row.
        HashMap<String, Object> showUserHashMap = new HashMap<String,Object>();
        showUserHashMap.put("flag", 3);
        listItem.add(0, showUserHashMap);
        count = listItem.size();
        for (int i = 0; i < listItem.size(); i++) {
			// The header at index 0 has flag 3 and is passed over; the first flag 1 marks where
			// system apps start, and the system header is inserted there, pushing that app down
			// one place.
			if((Integer)listItem.get(i).get("flag") == 1){
				count = i;
				HashMap<String, Object> showsystem = new HashMap<String,Object>();
		        showsystem.put("flag", 4);
		        listItem.add(i, showsystem);
				break;
			}
		}
        // A new adapter on each refresh binds the list view to the rebuilt rows and the new count.
        processListView.setAdapter(new ProcessShowAdapter(this, listItem));
	}
	
	class ProcessShowAdapter extends BaseAdapter {
		private LayoutInflater mInflater;
	    private ArrayList<HashMap<String, Object>> list;
		public ProcessShowAdapter(Activity mOwnerActivity,ArrayList<HashMap<String, Object>> list) {
			mInflater = LayoutInflater.from(mOwnerActivity);
			this.list = list;
		}

		@Override
		public int getCount() {
			return list.size();
		}

		@Override
		public Object getItem(int position) {
			return position;
		}

		@Override
		public long getItemId(int position) {
			return position;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			final int pos = position;
			// Every flag was autoboxed to Integer, so equals(1) and equals(0) match only app rows,
			// and header rows fall to the else branch.
			if(list.get(position).get("flag").equals(1)||list.get(position).get("flag").equals(0)){
				convertView=mInflater.inflate(R.layout.process_monitor_list_item, null);
				ImageView mImg = (ImageView)convertView.findViewById(R.id.ItemImage);
				mImg.setImageDrawable((Drawable) list.get(position).get("ItemImage"));
				TextView tView = (TextView)convertView.findViewById(R.id.ItemText);
				tView.setText((String)list.get(position).get("ItemText"));
				TextView tTitleView = (TextView)convertView.findViewById(R.id.ItemTitle);
				tTitleView.setText((String)list.get(position).get("ItemTitle"));
				ImageView imgDelete = (ImageView)convertView.findViewById(R.id.delete_image);
				imgDelete.setImageDrawable(getResources().getDrawable(R.drawable.remove_poi));
				imgDelete.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						ActivityManager am; 
		    			am = (ActivityManager) getSystemService(ACTIVITY_SERVICE);
		    			// pos is captured per row, so the icon ends the package shown on that row;
		    			// refreshUI then rebuilds the whole list from the processes still running.
		    			am.restartPackage(list.get(pos).get("ItemText").toString());
		    			refreshUI();
					}
				});
				return convertView;
			}
			else
			{
				if(list.get(position).get("flag").equals(4)){
					convertView = mInflater.inflate(R.layout.intro_list_item, null);
					Button button = (Button)convertView.findViewById(R.id.intro_btn);
					
					// Every row after this header is a system app, so the number is the count of
					// rows that follow it.
					button.setText(getResources().getString(R.string.system_process) + "  " + (list.size() - position -1));
				}else{
					
					convertView = mInflater.inflate(R.layout.intro_list_item, null);
					Button button = (Button)convertView.findViewById(R.id.intro_btn);
					
					// Reads the count field from the latest refreshUI, so it matches only while
					// this adapter comes from that same refresh.
					button.setText(getResources().getString(R.string.user_process) + "  " + (count -1));
					
				}
				
				return convertView;
				
				
			}
				
			
		}

	}

}
