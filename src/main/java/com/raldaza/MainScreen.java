/*
 * Shows a grid of four phone tools (clear caches, end user processes, lock the screen, call a
 * saved contact) and runs whichever one is tapped. onCreate loads Setting and creates sourceMaps.
 * onResume then rebuilds sourceMaps and attaches a MainListAdapter, which draws one cell per map
 * by position. A tap on a cell goes to clickListener, while a tap on a cell's show_specific region
 * opens a detail screen instead. The cache and process tools show mCacheDialog, and cacheHandler
 * dismisses it when they finish. The lock tool may first need device admin rights, and
 * onActivityResult finishes that step.
 */
package com.raldaza;

import android.app.Activity;
import android.app.ActivityManager;
import android.app.ProgressDialog;
import android.app.admin.DevicePolicyManager;
import android.content.ComponentName;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.IPackageDataObserver;
import android.content.pm.PackageManager;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Message;
import android.os.RemoteException;
import android.os.StatFs;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import java.io.File;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

public class MainScreen extends Activity {
	/**
	 * One map per grid cell in display order, keyed by title_pic, title and specific_pic;
	 * clickListener and the adapter both treat indexes 0 to 3 as cache, process, lock and call.
	 */
	ArrayList<HashMap<String, Object>> sourceMaps;
	GridView mainDataView;
	
	private ImageView mExit;
	
	/**
	 * Shared by the cache and process tools; cacheHandler dismisses whichever dialog was assigned
	 * last, so it must be set before either tool runs.
	 */
	private ProgressDialog mCacheDialog;
	
	protected void onResume() {
		super.onResume();
		// Rebuilt on each resume so the ok or fail icons follow the current Setting values;
		// sourceMaps must already exist from onCreate, which runs first.
		setSourceMap();
		
		mainDataView = (GridView)findViewById(R.id.main_list);
		mainDataView.setCacheColorHint(0);
		// A fresh adapter reads sourceMaps as just rebuilt.
		mainDataView.setAdapter(new MainListAdapter(this));
		mainDataView.setOnItemClickListener(new AdapterView.OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> parent, View view,
					int position, long id) {
				clickListener(position);
			}
			
		});
		
	}
	
	/**
	 * Runs the tool for a grid position; positions outside 0 to 3 do nothing.
	 */
	void clickListener(int position) {
		switch (position) {
		case 0:
			//	清理缓存
			mCacheDialog = new ProgressDialog(MainScreen.this);
			mCacheDialog.setMessage(getResources().getText(R.string.please_wait));
			mCacheDialog.setIndeterminate(true);
			mCacheDialog.setCancelable(false);
			mCacheDialog.show();
			// The dialog is shown first because it closes only when cacheHandler gets a message or
			// an exception in clearAllCache dismisses it.
			clearAllCache();
			break;
			
		case 1:
			//	结束进程
			mCacheDialog = new ProgressDialog(MainScreen.this);
			mCacheDialog.setMessage(getResources().getText(R.string.please_wait));
			mCacheDialog.setIndeterminate(true);
			mCacheDialog.setCancelable(false);
			mCacheDialog.show();
			// This runs on the calling thread and returns after posting message 1, so the dialog
			// stays up until every running process has been tried.
			killingAllUserProcess();
			break;
			
		case 2:
			//	锁屏
			if(Setting.isUpper22()) {
				// When Setting.isUpper22() is false, only the low22_tip toast shows and no admin
				// state is touched.
				mDevicepolicymanager =(DevicePolicyManager) getSystemService(DEVICE_POLICY_SERVICE);
				mComponentname = new ComponentName(MainScreen.this, LockScreenAdmin.class);
				if (mDevicepolicymanager.isAdminActive(mComponentname)) {	//	已设置管理员，直接锁屏
					mDevicepolicymanager.lockNow();
					// The activity closes right after locking.
					finish();
				}else {	//	未设置管理员，跳转至管理员设置页面
					Intent intent = new Intent(DevicePolicyManager.ACTION_ADD_DEVICE_ADMIN);
					intent.putExtra(DevicePolicyManager.EXTRA_DEVICE_ADMIN, mComponentname);
					intent.putExtra(DevicePolicyManager.EXTRA_ADD_EXPLANATION, getResources().getString(R.string.need_admin));
					// The result returns to onActivityResult under RESULT_ENABLE, which locks at
					// once if the admin is then active.
					startActivityForResult(intent, RESULT_ENABLE);
				}
			
			}else {
				Toast.makeText(MainScreen.this, getResources().getString(R.string.low22_tip), Toast.LENGTH_LONG).show();
			}
			break;
			
		case 3:
			//	快捷联系人
			if(Setting.name.equals("")) {
				// Only the name is checked; with it empty a short toast shows and no call starts,
				// while the number is used as stored.
				Toast.makeText(MainScreen.this, getResources().getString(R.string.fail_call_tip), Toast.LENGTH_SHORT).show();
				return;
			}
			// ACTION_CALL places the call directly rather than opening the dialer for
			// confirmation.
			Intent myIntentDial = new Intent(Intent.ACTION_CALL,Uri.parse("tel:" + Setting.number));
			startActivity(myIntentDial);
			break;

		default:
			break;
		}
	}
	
	/**
	 * Ends every running non-system app except this one, handling one package per process, then
	 * signals cacheHandler.
	 */
	void killingAllUserProcess() {
		ActivityManager activityManager = (ActivityManager)getSystemService(ACTIVITY_SERVICE);
		PackageManager pm = this.getPackageManager();
		List<ActivityManager.RunningAppProcessInfo> procList = activityManager.getRunningAppProcesses();
        for (ActivityManager.RunningAppProcessInfo runningAppProcessInfo : procList) {
            String[] list = runningAppProcessInfo.pkgList;
            //	only the first package of each process is handled
            if (list.length > 0) {
            	String packageName = list[0];
            	ApplicationInfo applicationInfo = null;
        		try {
        			// A package that cannot be found is logged and skipped, and the loop goes on.
        			applicationInfo = pm.getApplicationInfo(packageName, PackageManager.GET_UNINSTALLED_PACKAGES);
        			if (applicationInfo != null &&
        					(applicationInfo.flags & ApplicationInfo.FLAG_SYSTEM) == 0) {	//	取得所有非系统应用
        				// Skipping its own package keeps the loop from ending this app.
        				if(applicationInfo.packageName.equals(getPackageName())) continue;	//	除去当前应用
        				if(Setting.isUpper22()) {
            				try {
        						// killBackgroundProcesses is looked up by reflection and given the
        						// package name; any failure is only logged, so one package cannot
        						// stop the loop.
        						Method method = activityManager.getClass().getMethod("killBackgroundProcesses", String.class);
        						method.invoke(activityManager, applicationInfo.packageName);   
        					} catch (SecurityException e) {
        						e.printStackTrace();
        					} catch (NoSuchMethodException e) {
        						e.printStackTrace();
        					} catch (Exception e) {
        						e.printStackTrace();
        					}				  
        				}else
        				{
        					// On the other branch restartPackage is called with the same package
        					// name.
        					activityManager.restartPackage(applicationInfo.packageName);
        				}
        				
					}
        			
        		} catch (PackageManager.NameNotFoundException e) {
        			e.printStackTrace();
        		}
			}
		}
        // Message 1 is posted after the loop whether or not any package was ended.
        cacheHandler.sendEmptyMessage(1);
	}
	
	/**
	 * Built in a field initializer, so it belongs to the thread that creates the activity, and
	 * messages posted from the observer callback in clearAllCache are handled there. The message
	 * code is never read: 0 from the cache clear and 1 from the process kill both show the
	 * finished_kill toast and dismiss mCacheDialog.
	 */
	Handler cacheHandler = new Handler() {

		@Override
		public void handleMessage(Message msg) {
			super.handleMessage(msg);
			Toast.makeText(MainScreen.this, getResources().getString(R.string.finished_kill), Toast.LENGTH_SHORT).show();
			mCacheDialog.dismiss();
		}
		
	};
	
	/**
	 * Requests a free-space target just below the data volume's whole size. When the package
	 * manager reports back, onRemoveCompleted posts message 0 so the toast and dismissal run on
	 * cacheHandler's thread.
	 */
	void clearAllCache() {
		PackageManager pm = getPackageManager();
		Method method;
		try {
			// freeStorageAndNotify is reached by reflection; a missing method or denied permission
			// is logged and closes the dialog, with no finished toast.
			method = pm.getClass().getMethod("freeStorageAndNotify", long.class, IPackageDataObserver.class);
			method.invoke(pm, getEnvironmentSize() - 1, new IPackageDataObserver.Stub() {

				@Override
				public void onRemoveCompleted(String packageName,
						boolean succeeded) throws RemoteException {
					Log.d("+++++++", "now completed removed");
					cacheHandler.sendEmptyMessage(0);
				}
			});
		} catch (SecurityException e) {
			e.printStackTrace();
			mCacheDialog.dismiss();
		} catch (NoSuchMethodException e) {
			e.printStackTrace();
			mCacheDialog.dismiss();
		} catch (Exception e) {
			e.printStackTrace();
			mCacheDialog.dismiss();
		}
	}
	
	/**
	 * Returns the total capacity, not the free space, of the data directory's volume, in bytes.
	 */
	long getEnvironmentSize() {
		File file = Environment.getDataDirectory();
		Log.d("+++++++", "file path : " + file.getAbsolutePath());
		long r_size = 0;
		String path = file.getPath(); 
		StatFs stat = new StatFs(path);
		long blockSize = stat.getBlockSize();
		long totalBlocks = stat.getBlockCount();
		// Both factors are long, so the product does not wrap at the int limit: 4096-byte blocks
		// times 1,000,000 blocks give 4,096,000,000, which clearAllCache lowers to 4,095,999,999.
		r_size = blockSize * totalBlocks;
	    return r_size;
	}
	
	/**
	 * Fills sourceMaps with the four cells in the order clickListener expects; clear() first keeps
	 * repeated resumes from adding duplicates.
	 */
	void setSourceMap() {
		sourceMaps.clear();
		
		HashMap<String, Object> cacheClearHashMap = new HashMap<String, Object>();
		cacheClearHashMap.put("title_pic", getResources().getDrawable(R.drawable.cleancache));
		cacheClearHashMap.put("title", getResources().getString(R.string.cache_clean));
		cacheClearHashMap.put("specific_pic", getResources().getDrawable(R.drawable.more));
		sourceMaps.add(cacheClearHashMap);
		
		
		HashMap<String, Object> processKillHashMap = new HashMap<String, Object>();
		processKillHashMap.put("title_pic", getResources().getDrawable(R.drawable.kill_all));
		processKillHashMap.put("title", getResources().getString(R.string.kill_user_process));
		processKillHashMap.put("specific_pic", getResources().getDrawable(R.drawable.more));
		sourceMaps.add(processKillHashMap);
		
		HashMap<String, Object> lockscreenHashMap = new HashMap<String, Object>();
		lockscreenHashMap.put("title_pic", getResources().getDrawable(R.drawable.lock));
		lockscreenHashMap.put("title", getResources().getString(R.string.lock_screen));
		// The lock cell shows ok or fail from Setting.isUpper22(), matching the branch
		// clickListener takes for position 2.
		if(Setting.isUpper22()) {
			lockscreenHashMap.put("specific_pic", getResources().getDrawable(R.drawable.ok));
		}else {
			lockscreenHashMap.put("specific_pic", getResources().getDrawable(R.drawable.fail));
		}
		sourceMaps.add(lockscreenHashMap);
		
		HashMap<String, Object> quickCallHashMap = new HashMap<String, Object>();
		quickCallHashMap.put("title_pic", getResources().getDrawable(R.drawable.callshow));
		quickCallHashMap.put("title", getResources().getString(R.string.quick_call));
		// The call cell uses the same empty-name test as clickListener, so a fail icon means a tap
		// only shows the toast.
		if(Setting.name.equals("")) {
			quickCallHashMap.put("specific_pic", getResources().getDrawable(R.drawable.fail));
		}else{
			quickCallHashMap.put("specific_pic", getResources().getDrawable(R.drawable.ok));
		}
		sourceMaps.add(quickCallHashMap);
	}
	
	/**
	 * Window features must be requested before setContentView, so the no-title and fullscreen
	 * settings come first.
	 */
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,
				WindowManager.LayoutParams.FLAG_FULLSCREEN);
		setContentView(R.layout.mainscreen);
		
		mExit = (ImageView)findViewById(R.id.back_to_home);
		mExit.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				finish();
			}
		});
		
		// Setting is loaded here, before onResume reads Setting.name and Setting.isUpper22() for
		// the cell icons.
		Setting.Load(this);
		sourceMaps = new ArrayList<HashMap<String,Object>>();
	}
	
	/**
	 * Draws one cell per sourceMaps entry; the item and the id are both just the position.
	 */
	class MainListAdapter extends BaseAdapter {
		LayoutInflater layoutInflater;
		
		public MainListAdapter(Activity activity) {
			layoutInflater = activity.getLayoutInflater();
		}

		@Override
		public int getCount() {
			return sourceMaps.size();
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
			// A new view is inflated on every call and convertView is not reused, so each cell
			// gets its own listeners.
			convertView = layoutInflater.inflate(R.layout.mainlist_item, null);
			
			ImageView mImg1 = (ImageView)convertView.findViewById(R.id.imageView1);
			mImg1.setBackgroundDrawable((Drawable)sourceMaps.get(position).get("title_pic"));
			ImageView mImg2 = (ImageView)convertView.findViewById(R.id.imageView2);
			mImg2.setBackgroundDrawable((Drawable)sourceMaps.get(position).get("specific_pic"));
			LinearLayout linearLayout = (LinearLayout)convertView.findViewById(R.id.show_specific);
			TextView mTextView = (TextView)convertView.findViewById(R.id.textView1);
			mTextView.setText((String)sourceMaps.get(position).get("title"));
			TextView miniTextView = (TextView)convertView.findViewById(R.id.mini_text);
			// Only the call cell shows the saved name, in brackets: a name X appears as (X).
			if(pos == 3)
				miniTextView.setText("(" + Setting.name+")");
			TextView mWestTextView = (TextView)convertView.findViewById(R.id.show_west);
			// The lock cell hides show_west, and its show_specific region has no case in the
			// listener below, so a tap there does nothing.
			if(pos == 2)
				mWestTextView.setVisibility(View.GONE);
			
			// Once this region has its own click listener, taps on it are handled here and do not
			// reach the grid's item click, so they open a detail screen for positions 0, 1 and 3
			// instead of running the tool.
			linearLayout.setOnClickListener(new View.OnClickListener() {
				
				@Override
				public void onClick(View v) {
					switch (pos) {
					case 0:
						//	进入缓存显示细节
						startActivity(new Intent(MainScreen.this, ClearAllCache.class));
						break;
						
					case 1:
						//	进入进程显示
						startActivity(new Intent(MainScreen.this, ProcessMonitorScreen.class));
						break;
						
					case 3:
						//	settings
						startActivity(new Intent(MainScreen.this, CallSetting.class));
						break;

					default:
						break;
					}
				}
			});
			return convertView;
		}
	}
	
    /**
     * Both are request codes for startActivityForResult, matched in onActivityResult;
     * clickListener also uses RESULT_ENABLE.
     */
    static final int RESULT_ENABLE = 1;
    static final int RESULT_EXIT = 2;
    /**
     * These are set only in the lock branch of clickListener and read back in onActivityResult,
     * which relies on that branch having run first.
     */
    ComponentName mComponentname;
    DevicePolicyManager mDevicepolicymanager;

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		switch (requestCode){
        case RESULT_ENABLE:
                if (resultCode == Activity.RESULT_OK) {
                        Log.i("LockScreenAdmin", "Admin enabled!");
                } else {
                        Log.i("LockScreenAdmin", "Admin enable FAILED!");
                }
                // The admin state decides whether to lock; resultCode only picks the log line.
                if (mDevicepolicymanager.isAdminActive(mComponentname)) {
                        mDevicepolicymanager.lockNow();
                }
			break;

		case RESULT_EXIT:
			//	IntroAndExit: 5 exits, 99 continues
			if (resultCode == 5)
				finish();
			break;

		default:
			break;
		}
	}
	
	@Override
	public void onBackPressed() {
		// Back does not close this screen directly: IntroAndExit opens, and its result under
		// RESULT_EXIT decides whether to finish.
		startActivityForResult(new Intent(MainScreen.this, IntroAndExit.class), RESULT_EXIT);
	}
}
