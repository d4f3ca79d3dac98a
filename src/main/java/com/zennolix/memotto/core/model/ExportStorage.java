/*
 * Picks a primary and a secondary storage volume once, at construction, and answers whether and
 * where an export file can go. Before API 21, availability and the secondary file come from the
 * chosen volume's mount state and path. From API 21, availability depends on a document tree URI
 * stored in AppPreferences, which needsPermission also checks for read and write access. The
 * export folder chosen by the user is saved to and read back from AppPreferences.
 */
package com.zennolix.memotto.core.model;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.text.TextUtils;

import androidx.documentfile.provider.DocumentFile;
import androidx.fragment.app.Fragment;

import com.zennolix.libs0.storage.io.StorageInfo;
import com.zennolix.libs0.storage.io.StorageUtils;

import java.io.File;
import java.util.Set;

public class ExportStorage {

	private Context context;
	private StorageInfo primaryStorage;
	private StorageInfo secondaryStorage;

	// USB volumes are skipped; a removable or non-default volume becomes the secondary storage
	@SuppressLint("DefaultLocale") 
	public ExportStorage(Context context, boolean checkWriteablePath) {
		this.context = context;

		Set<StorageInfo> storageInfoList;
		String tag = null;
		storageInfoList = StorageUtils.getStorageVolumes(this.context, checkWriteablePath);
		for (StorageInfo info : storageInfoList) {
			tag = " ** storage info:" + info.toString();
			// The last non-USB volume that is the default and not removable becomes primary,
			// whatever the order of the set; the other volumes become the secondary.
			if (info.path.toLowerCase().indexOf("usb") != -1) continue;
			if (info.isDefault && !info.isRemovable) this.primaryStorage = info;
			if (info.isRemovable) {
				this.secondaryStorage = info;	
			}
			if (!info.isDefault) {
				this.secondaryStorage = info;	
			}
		}
		// When one volume ended up as both primary and secondary, it is kept only as the
		// secondary.
		if (primaryStorage == secondaryStorage) {
			primaryStorage = null;
		} 
	}

	public void exportTo(String folder) {
		AppPreferences prefs = new AppPreferences(this.context);
		prefs.setExportPath(folder);
	}

	/**
	 * Null unless a primary volume was found and is mounted.
	 */
	public File getPrimaryExportFile() {
		if (!isPrimaryMounted()) {
			return  null;
		}
		return new File(this.primaryStorage.path, "exported.json");
	}

	/**
	 * Null when export is not available. From API 21 it returns a bare relative name; earlier, the
	 * name sits in the secondary volume's root.
	 */
	public File getSecondaryExportFile() {
		if (!isExportAvailable()) {
			return  null;
		}
		if (android.os.Build.VERSION.SDK_INT >= 21){
			return  new File("exported.json");
		}
		return new File(this.secondaryStorage.path, "exported.json");
	}

	public boolean isPrimaryMounted() {
		if (this.primaryStorage == null) return false;
		return this.primaryStorage.isMounted;
	}
	
	
	/**
	 * Before API 21 it is always false. From API 21 it is true when no tree URI is stored, or when
	 * the stored tree cannot be both read and written.
	 */
	public boolean needsPermission(){
		if (android.os.Build.VERSION.SDK_INT < 21) return false;
		
		AppPreferences prefs = new AppPreferences(this.context);
		Uri treeUri = prefs.getExtSdcardUri();
		if (treeUri == null) return true;
		
		DocumentFile documentFile = DocumentFile.fromTreeUri(this.context, treeUri);
		return ! (documentFile.canRead() && documentFile.canWrite());
	}
	
	public boolean isExportAvailable() {
		if (android.os.Build.VERSION.SDK_INT >= 21){
			AppPreferences prefs = new AppPreferences(this.context);
			Uri uri = prefs.getExtSdcardUri();
			return (uri == null) ? false:true;
		}

		if (this.secondaryStorage == null) return false;
		return this.secondaryStorage.isMounted;
	}
	/**
	 * Null when no export path has been saved or the saved path is empty.
	 */
	public File getExportFile() {
		AppPreferences prefs = new AppPreferences(this.context);
		String path = prefs.getExportPath();
		if (TextUtils.isEmpty(path)){
			return null;
		}
		return new File(path);
	}
	
	/**
	 * Opens the system folder picker; the choice comes back to the fragment's activity result
	 * under requestCode.
	 */
	public void openDocumentTree(Fragment fragment, int requestCode) {
		Intent intent = new Intent(Intent.ACTION_OPEN_DOCUMENT_TREE);
		fragment.startActivityForResult(intent, requestCode);
	}
	
	
}
