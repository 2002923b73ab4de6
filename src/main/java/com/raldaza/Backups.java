/*
 * Shows two checkbox lists on one screen: APK files found in the folder built from
 * Util.getSDPath() and Util.BACKUPDIRNAME, and installed apps. Ticking a row adds its entry to
 * that list's selection. The three buttons then act on every selected entry: restoring backups by
 * installing them, deleting backup files, or uninstalling apps. refreshUI reloads both lists from
 * Util and rebuilds both adapters, and it runs on create, on every resume and after a deletion.
 * The adapters and checkbox listeners share the activity's list fields, so those fields must be
 * assigned before any adapter is set.
 */
package com.raldaza;

import android.app.Activity;
import android.app.ProgressDialog;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.CompoundButton.OnCheckedChangeListener;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import java.util.ArrayList;

public class Backups extends Activity{
	Button recoveryButton, uninstallButton, deleteButton;
	ListView backupListView, installedListView;
	/**
	 * Entries ticked in the backup list. The listeners add and remove the same PInfo objects held
	 * in backupApksList, so contains and remove match them by PInfo.equals.
	 */
	ArrayList<PInfo> selectedBackupArrayList;
	/**
	 * Entries ticked in the installed list, filled the same way from installedSource.
	 */
	ArrayList<PInfo> selectedUinstallArrayList;
	/**
	 * Rows of the backup list, replaced by each refreshUI call.
	 */
	ArrayList<PInfo> backupApksList;
	/**
	 * Rows of the installed list, also replaced by each refreshUI call.
	 */
	ArrayList<PInfo> installedSource;
	ImageView backImageView;
	private ProgressDialog mDialog;
	
	OnClickListener backtohomeListener = new OnClickListener() {

	    @Override
	    public void onClick(View v) {
	    	finish();
	    	
	    }
	};
	
	OnClickListener recoveryButtonlClickListener = new OnClickListener() {
		
		public void onClick(View v) {
			// An empty selection only shows the select tip. Otherwise each selected backup is
			// passed to Util.installPackage by its pName. The lists are not reloaded here;
			// onResume reloads them when the screen returns to the front.
			if (null == selectedBackupArrayList || selectedBackupArrayList.size() < 1)
				tip(getResources().getString(R.string.select_tip));
			else {
				for(PInfo pInfo : selectedBackupArrayList)
					Util.installPackage(Backups.this, pInfo.pName);
				selectedBackupArrayList.clear();
			}
		}
	};
	
	OnClickListener deleteButtOnClickListener = new OnClickListener() {
		
		public void onClick(View v) {
			if (null == selectedBackupArrayList || selectedBackupArrayList.size() < 1)
				tip(getResources().getString(R.string.select_tip));
			else {
				for(PInfo pInfo : selectedBackupArrayList)
					Util.deleteApkFile(pInfo.pName);
				selectedBackupArrayList.clear();
				// Files are deleted first, and then refreshUI rereads the backup folder so the
				// removed files drop out of the list.
				refreshUI();
			}
		}
	};
	
	OnClickListener uninstallButtonClickListener = new OnClickListener() {
		
		public void onClick(View v) {
			if (null == selectedUinstallArrayList || selectedUinstallArrayList.size() < 1)
				tip(getResources().getString(R.string.select_tip));
			else {
				// Each selected app goes to Util.removePackage by package name. As with restore,
				// the lists reload in onResume rather than here.
				for(PInfo pInfo : selectedUinstallArrayList)
					Util.removePackage(Backups.this, pInfo.pName);
				
				selectedUinstallArrayList.clear();
			}
		}
	};
	
	@Override
	protected void onResume() {
		// Reloads both lists and empties both selections whenever the screen returns to the front,
		// for example after an install or uninstall. On first launch this runs right after the call
		// in onCreate, so the lists load twice.
		refreshUI();
		super.onResume();
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.backups);
		
		//Init all item
		recoveryButton = (Button) findViewById(R.id.recovery_btn);
		uninstallButton = (Button) findViewById(R.id.uninstall_btn);
		deleteButton = (Button) findViewById(R.id.delete_btn);
		
		recoveryButton.setOnClickListener(recoveryButtonlClickListener);
		uninstallButton.setOnClickListener(uninstallButtonClickListener);
		deleteButton.setOnClickListener(deleteButtOnClickListener);
		
		backupListView = (ListView) findViewById(R.id.backup_list);
		installedListView = (ListView) findViewById(R.id.installed_list);
		
		backImageView = (ImageView) findViewById(R.id.back_to_home);
		backImageView.setOnClickListener(backtohomeListener);

		// Both selections must exist before refreshUI, which clears them, and before any checkbox
		// listener fires.
		selectedBackupArrayList = new ArrayList<PInfo>();
		selectedUinstallArrayList = new ArrayList<PInfo>();
		
		refreshUI();
	}

	/**
	 * The adapters read installedSource and backupApksList directly. Both fields must be assigned
	 * before the adapters are set. The selections hold entries of the old lists, so they are
	 * emptied, matching the unticked new rows.
	 */
	void refreshUI(){
		selectedBackupArrayList.clear();
		selectedUinstallArrayList.clear();
		installedSource = Util.getInstalledApps(this, false);
		backupApksList = Util.getApksFromFile(this, Util.getSDPath() + Util.BACKUPDIRNAME, 
				"apk", true);

		installedListView.setAdapter(new InstalledAdapter(this));
		backupListView.setAdapter(new BackupApksAdapter(this));
	}
	
	/**
	 * Shows the given text in a short toast; it is used for the empty-selection message.
	 */
	void tip(String string){
		Toast toast = Toast.makeText(this, string, Toast.LENGTH_SHORT);
		
		toast.show();
	}
	
	class BackupApksAdapter extends BaseAdapter{
		private LayoutInflater mInflater;
        public BackupApksAdapter(Activity mOwnerActivity){
            mInflater = LayoutInflater.from(mOwnerActivity);
        }

		@Override
		public int getCount() {
			return backupApksList.size();
		}

		@Override
		public Object getItem(int position) {
			// Because getItem returns null, code that reads rows must index backupApksList by
			// position instead.
			return null;
		}

		@Override
		public long getItemId(int position) {
			return position;
		}

		@Override
		public View getView(final int position, View convertView, ViewGroup parent) {
			// A fresh row is inflated on every call instead of reusing convertView. Each checkbox
			// therefore carries no listener left from another row, and shows whether its entry is
			// selected before its listener is set.
			convertView = mInflater.inflate(R.layout.backup_list_item, null);
			ImageView img = (ImageView) convertView.findViewById(R.id.app_icon);
			img.setImageDrawable(backupApksList.get(position).icon);
			TextView textView = (TextView) convertView.findViewById(R.id.app_name);
			textView.setText(backupApksList.get(position).appName);
			
			CheckBox checkBox = (CheckBox) convertView.findViewById(R.id.checkbox);
			checkBox.setChecked(selectedBackupArrayList.contains(backupApksList.get(position)));
			checkBox.setOnCheckedChangeListener(new OnCheckedChangeListener() {
				
				@Override
				public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
					if (isChecked) {
						// position is captured as final, so this listener always refers to this
						// row's entry in the current backupApksList.
						selectedBackupArrayList.add(backupApksList.get(position));
					} else {
						selectedBackupArrayList.remove(backupApksList.get(position));
					}
				}
			});
			
			return convertView;
		}
	}
	
	/**
	 * Uses the same row layout and selection logic as BackupApksAdapter, applied to
	 * installedSource and selectedUinstallArrayList.
	 */
	class InstalledAdapter extends BaseAdapter{
		private LayoutInflater mInflater;
        public InstalledAdapter(Activity mOwnerActivity){
            mInflater = LayoutInflater.from(mOwnerActivity);
        }

		@Override
		public int getCount() {
			return installedSource.size();
		}

		@Override
		public Object getItem(int position) {
			return null;
		}

		@Override
		public long getItemId(int position) {
			return position;
		}

		@Override
		public View getView(final int position, View convertView, ViewGroup parent) {
			convertView = mInflater.inflate(R.layout.backup_list_item, null);
			ImageView img = (ImageView) convertView.findViewById(R.id.app_icon);
			img.setImageDrawable(installedSource.get(position).icon);
			TextView textView = (TextView) convertView.findViewById(R.id.app_name);
			textView.setText(installedSource.get(position).appName);
			
			CheckBox checkBox = (CheckBox) convertView.findViewById(R.id.checkbox);
			// This app's own row gets a disabled checkbox, so it cannot be ticked and handed to
			// the uninstall action.
			if(installedSource.get(position).pName.equals(Backups.this.getPackageName())){
				checkBox.setEnabled(false);
			}
			checkBox.setChecked(selectedUinstallArrayList.contains(installedSource.get(position)));
			checkBox.setOnCheckedChangeListener(new OnCheckedChangeListener() {
				
				@Override
				public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
					if (isChecked) {
						selectedUinstallArrayList.add(installedSource.get(position));
					} else {
						selectedUinstallArrayList.remove(installedSource.get(position));
					}
				}
			});
			
			return convertView;
		}
	}
}
