/*
 * Lists every installed package with its cache, data and code sizes, sorted by cache size from
 * largest to smallest. onCreate shows a progress dialog the user cannot cancel and starts a
 * background thread. That thread builds one PInfo per package and then asks the package manager,
 * through reflection, for each package's size stats. Each answer arrives in PkgSizeObserver, which
 * fills the matching entry and decrements count. When count reaches zero, finishedHandler sorts
 * the list, dismisses the dialog and sets the adapter.
 */
package com.raldaza;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.pm.IPackageStatsObserver;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.PackageStats;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;

public class ClearAllCache extends Activity {
	
	private static final String ATTR_PACKAGE_STATS = "PackageStats";
	/**
	 * PInfo here resolves to the nested class declared below. The list is filled on the background
	 * thread and updated in observer callbacks. The adapter reads it only after finishedHandler
	 * runs.
	 */
	ArrayList<PInfo> mArrayList;
	ListView memList;
	PackageStats packageStats;
	boolean loading = true;
	/**
	 * Number of size answers still outstanding.
	 */
	int count = 0;
	private ProgressDialog mDialog;
	private TextView tv;
	ImageView backImageView;
	
	OnClickListener backtohomeListener = new OnClickListener() {

	    @Override
	    public void onClick(View v) {
	    	finish();
	    	
	    }
	};
	
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        
        requestWindowFeature(Window.FEATURE_NO_TITLE);
		getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN 
		        , WindowManager.LayoutParams.FLAG_FULLSCREEN);
		setContentView(R.layout.mem_screen);
		mDialog = new ProgressDialog(this);
        mDialog.setMessage(getResources().getText(R.string.please_wait));
        mDialog.setIndeterminate(true);
        mDialog.setCancelable(false);
        mDialog.show();
        
		memList = (ListView)findViewById(R.id.mem_list);
		memList.setCacheColorHint(0);
		memList.setDividerHeight(0);
		mArrayList = new ArrayList<PInfo>();

		backImageView = (ImageView) findViewById(R.id.back_to_home);
		backImageView.setOnClickListener(backtohomeListener);
		
		// Package loading and the size requests run off the main thread; results come back through
		// finishedHandler.
		new Thread(new Runnable() {
			
			@Override
			public void run() {
				getInstalledApps();
			}
		}).start();
		
    }
    
    private void getInstalledApps() {
        mArrayList.clear();
 
        List<PackageInfo> packs = getPackageManager().getInstalledPackages(0);
        for (int i = 0; i < packs.size(); i++) {
            PackageInfo p = packs.get(i);
             
            Log.d("+++++++++++", "start " + p.packageName);
            
            PInfo newInfo = new PInfo();
            newInfo.appname = p.applicationInfo.loadLabel(getPackageManager()).toString();
            newInfo.pname = p.packageName;
            newInfo.versionName = p.versionName;
            newInfo.versionCode = p.versionCode;
            newInfo.icon = p.applicationInfo.loadIcon(getPackageManager());
            mArrayList.add(newInfo);
         }
        
        // count is set before the first request, so every callback decrements from the full total
        // and it reaches zero only after one answer per package.
        count = mArrayList.size();
        for (int i = 0; i < packs.size(); i++) {
            PackageInfo p = packs.get(i);
            getpkginfo(p.packageName);
         }
        
    }
    
    /**
     * Linear search by package name. Returns the first match, or 0 when no entry matches.
     */
    int getPinfoIndex(String packageName){
    	int result = 0;
    	for (int i = 0; i < mArrayList.size(); i++) {
			if(mArrayList.get(i).pname.equals(packageName)){
				result = i;
				break;
			}
		}
    	return result;
    }
    
    void doChooseSort(){
    	// 选择排序的算法。  
    	int l = mArrayList.size();  
    	for (int i = 0; i < l; i++)  
	    {  
		    PInfo temp = mArrayList.get(i);  
		    int largestLocation = i;  
		    for (int j = i + 1; j < l; j++)  
		    {  
		    	// The > comparison sorts in descending order of size.
		    	if (mArrayList.get(j).size  > temp.size)  
			    {  
			    	temp = mArrayList.get(j);  
			    	largestLocation = j;  
			    }  
		    }  
		    // These four calls swap entries i and largestLocation. With sizes [5, 9, 3] and i = 0:
		    // add(1, 5) gives [5, 5, 9, 3], remove(2) gives [5, 5, 3], add(0, 9) gives [9, 5, 5,
		    // 3], and remove(1) gives [9, 5, 3]. When largestLocation equals i, the list is left
		    // unchanged.
		    mArrayList.add(largestLocation, mArrayList.get(i));
		    mArrayList.remove(largestLocation + 1);
		    mArrayList.add(i, temp);
		    mArrayList.remove(i + 1);
	    }  
    }
    
    public void getpkginfo(String pkg){     
         PackageManager pm = ClearAllCache.this.getPackageManager();    
         Method getPackageSizeInfo;    
         try {    
        	 
		     // getPackageSizeInfo is called through reflection. A package whose call fails is
		     // counted as answered with no stats, so count still reaches zero.
		     getPackageSizeInfo = pm.getClass().getMethod("getPackageSizeInfo", String.class,    
		     IPackageStatsObserver.class);    
		     getPackageSizeInfo.invoke(pm, pkg, new PkgSizeObserver());    
         } catch (Exception e) {    
        	 new PkgSizeObserver().onGetStatsCompleted(null, false);
         }    
         return;    
    }    
    
    /**
     * Receives size results from the package manager. One instance is created per request.
     */
    class PkgSizeObserver extends IPackageStatsObserver.Stub{    
   	    
   	    @Override    
   	    public void onGetStatsCompleted(PackageStats pStats, boolean succeeded){   
   	    	synchronized (ClearAllCache.this) {
	   	    	// count is decremented even when pStats is null, so the total can still reach zero.
	   	    	// Callbacks come on several binder threads, so each runs whole under one lock: no
	   	    	// decrement is lost and the list is sorted only after every stat is stored.
	   	    	count--;
	   	    	if(pStats != null){
			    	// Stats are matched to their entry by package name, because callbacks can
			    	// arrive in any order.
			    	int i = getPinfoIndex(pStats.packageName);
		    	
			    	mArrayList.get(i).codesize = formatFileSize(pStats.codeSize);
			    	mArrayList.get(i).datasize = formatFileSize(pStats.dataSize);
			    	mArrayList.get(i).cachesize = formatFileSize(pStats.cacheSize);
			    	// size holds the raw cache byte count that doChooseSort orders by; the three
			    	// strings are for display only.
			    	mArrayList.get(i).size = pStats.cacheSize;
	   	    	}
   	    	
	   	    	if(count == 0){
					finishedHandler.sendEmptyMessage(0);
   	    		
	   	    	}
   	    	}
   	    }
    }
    
    //format the memory information
    public static String formatFileSize(long size) {    
    	String result = null;    
	    int sub_string = 0;    
	    // Picks the largest unit the size reaches and keeps two digits after the point by cutting
	    // the string, not by rounding. For 1536 bytes: 1536 / 1024 is 1.5, "1.5" has its point at
	    // index 1, and "1.5000" cut to 4 characters gives 1.50KB. The "000" padding keeps the cut
	    // within the string.
	    if (size >= 1073741824)
	    {    
	    	sub_string = String.valueOf((float) size/1073741824).indexOf(".");
	    	result = ((float) size / 1073741824 + "000").substring(0, sub_string + 3) + "GB";
	    }
	    else if (size >= 1048576)
	    {    
	    	sub_string = String.valueOf((float) size / 1048576).indexOf(".");
	    	result = ((float) size / 1048576 + "000").substring(0, sub_string + 3) + "MB";
	    }
	    else if (size >= 1024)
	    {    
	    	sub_string = String.valueOf((float) size / 1024).indexOf(".");
	    	result = ((float) size / 1024 + "000").substring(0, sub_string + 3) + "KB";
	    }
	    else if (size < 1024)
	    {    
	    	// Below 1024 the byte count is printed as it is; for example, 512 gives 512B.
	    	result = Long.toString(size) + "B";    
	    }    
	    return result;    
    }   
    
    /**
     * Holds one row's data: names and icon come from PackageInfo, and size and the formatted
     * strings come from the stats callback. Entries without stats keep size 0 and empty strings.
     */
    class PInfo{
    	private String appname = "";    
        private String pname = "";    
        private String versionName = "";    
        private int versionCode = 0;    
        private Drawable icon;
        long size;
        String codesize = "";
        String datasize = "";
        String cachesize = "";
    }
    
    class MemAdapter extends BaseAdapter{
    	LayoutInflater mInflater;    
	    public MemAdapter(Activity mOwnerActivity){    
	    	mInflater = LayoutInflater.from(mOwnerActivity);    
		}    

    	@Override
    	public int getCount() {
    		return mArrayList.size();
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
    		// Each row shows cache, data and code size in that order beside the icon. A new row
    		// view is inflated on every call.
    		convertView = mInflater.inflate(R.layout.mem_list_item, null);
    		ImageView img = (ImageView) convertView.findViewById(R.id.imageView1);
    		img.setBackgroundDrawable(mArrayList.get(position).icon);
			TextView textView = (TextView) convertView.findViewById(R.id.textView1);
			textView.setText(mArrayList.get(position).cachesize);
			textView = (TextView) convertView.findViewById(R.id.textView2);
			textView.setText(mArrayList.get(position).datasize);
			textView = (TextView) convertView.findViewById(R.id.textView3);
			textView.setText(mArrayList.get(position).codesize);
			
    		return convertView;
    	}
    }
    
    class CacheComparator implements Comparator{
		@Override
		public int compare(Object o1, Object o2) {
			PInfo p1 = (PInfo)o1;
			PInfo p2 = (PInfo)o2;
			
			if(p1.size < p2.size){
				Log.d("+++++++++", "now is bigger");
				return 1;
			}else {
				return 0;
			}
		}
    }
    
    /**
     * Created during activity construction on the main thread, so handleMessage runs there. It
     * logs sizes before and after doChooseSort, then dismisses the progress dialog, and only after
     * that gives the list an adapter.
     */
    Handler finishedHandler = new Handler(){
		@Override
		public void handleMessage(Message msg) {
			loading = false;

		       for (int i = 0; i < mArrayList.size(); i++) {
		    	   Log.d("+++++++++++", "" + mArrayList.get(i).size);
			}
		       
		       doChooseSort();
		       Log.d("++++++++++++++", "after sort the data");
		       for (int i = 0; i < mArrayList.size(); i++) {
		    	   Log.d("+++++++++++", "" + mArrayList.get(i).size);
			}
			mDialog.dismiss();
			memList.setAdapter(new MemAdapter(ClearAllCache.this));
		}
    };
}
