/*
 * Builds the export/import form: a segmented choice between SD card and device storage, a passcode
 * field, a download-folder checkbox and the export and import buttons. The passcode is kept in
 * AppPreferences encrypted with an AES cipher keyed by the app's backup password and
 * Base64-encoded; it is decrypted when the view is created and saved again before each
 * confirmation. Choosing a storage, or toggling the download folder, passes the chosen path to
 * ExportStorage.exportTo and shows it. When storage needs permission the user picks a document
 * tree, and onActivityResult saves and persists the granted URI. Confirmations are answered by
 * ExportImportActivity.
 */
package com.zennolix.memotto.core.vc.etc;

import com.zennolix.memotto.R;
import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.Resources;
import android.net.Uri;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;

import app.cloud.AesCipher;

import com.zennolix.libs.app.ConfirmDialog;
import com.zennolix.libs0.storage.io.StorageUtils;
import com.zennolix.libs0.p.widget.CCViewUtils;
import com.zennolix.libs0.p.widget.KeyboardUtils;
import com.zennolix.memotto.core.model.AppPreferences;
import com.zennolix.memotto.core.model.ExportStorage;
import com.zennolix.memotto.core.photoview.BaseFragment;
import com.zennolix.memotto.drawable.IdResources;
import com.zennolix.memotto.drawable.MemottoAppBase;
import com.zennolix.memotto.drawable.StringIds;

import info.hoang8f.android.segmented.SegmentedGroup;

import javax.crypto.Cipher;

public class ExportImportFragment extends BaseFragment implements View.OnClickListener
{

	@Override
	public void onClick(View v) {
		// The fragment is the click listener of three views, so the view ID selects the action.
		int id = v.getId();
		if(id == IdResources.btn_export) {
			// Saving first makes the stored passcode match the field at the moment of
			// confirmation.
			savePasscode();
			KeyboardUtils.hideKeyboard(getActivity());
			// 1001 and 1002 are the request codes ExportImportActivity maps to export and import.
			showConfirmDialog(1001, StringIds.message_confirm_export);
		}else if(id == IdResources.btn_import) {
			savePasscode();
			KeyboardUtils.hideKeyboard(getActivity());
			showConfirmDialog(1002, StringIds.message_confirm_import);
		} else if (id == IdResources.use_download_folder) {
			// The cast holds because only the checkbox is registered under this ID.
			toggleDownloadFolder((CheckBox)v);
		}
	}


	private void loadPasscode(View v, AppPreferences prefs)
	{
		Context context = getActivity();
		String token, comKey = prefs.getExportPassCode();

		// TextUtils.isEmpty covers both null and empty, and in that case decryption is skipped.
		token = TextUtils.isEmpty(comKey) ? "" :
				StorageUtils.decryptFromBase64(createCipher(context, prefs, Cipher.DECRYPT_MODE), comKey);
		passcodeView.setText(token);
	}

	private ExportStorage getStorageHelper()
	{
		Activity activity = getActivity();
		AppPreferences prefs = new AppPreferences(activity);
		// Built from the current preference on each call, so a checkbox change takes effect the
		// next time.
		return new ExportStorage(activity, prefs.isUseDownloadFolder());
	}

	private void savePasscode()
	{
		Context context = getActivity();
		AppPreferences prefs = new AppPreferences(context);

		String token = passcodeView.getText().toString();
		// The reverse of loadPasscode: an empty field is stored without encryption.
		String comKey = TextUtils.isEmpty(token) ? "" :
				StorageUtils.encryptToBase64(createCipher(context, prefs, Cipher.ENCRYPT_MODE), token);
		prefs.setExportPassCode(comKey);
	}

	private void onStorageChosen(int id)
	{
		ExportStorage es = getStorageHelper();
		Resources rc = getActivity().getResources();

		String path;
		// No checked radio button gives an ID of -1 from getCheckedRadioButtonId, which falls to
		// the last branch and shows a placeholder path.
		if(id == IdResources.sdcard)
		{
			path = es.getSecondaryExportFile().getPath();
			es.exportTo(path);
		} else if(id == IdResources.inDevice) {
			path = es.getPrimaryExportFile().getPath();
			es.exportTo(path);
		}else {
			es.exportTo("");
			path = "/???";
		}

		String sPath = rc.getString(StringIds.message_exported_path, path);
		// Replaces the not-supported message set in setupStorage.
		exportedPathView.setText(sPath);
	}

	// result of the SD card access permission request
	@SuppressLint("NewApi")
	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent resultData) {
		// Request code 1 is the one passed to openDocumentTree in requestSdcardPermission.
		if (requestCode == 1 && resultCode == Activity.RESULT_OK) {
			Uri uri = resultData.getData();
			Activity activity = getActivity();
			AppPreferences prefs = new AppPreferences(activity);
			prefs.setExtSdcardUri(uri);
			// A persistable grant keeps read and write access to the tree across restarts.
			activity.getContentResolver().takePersistableUriPermission(uri,
					Intent.FLAG_GRANT_READ_URI_PERMISSION | Intent.FLAG_GRANT_WRITE_URI_PERMISSION);
			sdcardRadio.setEnabled(true);
			// Checking the button fires the group listener, so onStorageChosen updates the shown
			// path.
			segmentedGroup.check(IdResources.sdcard);
		}
	}

	@Override
	protected View createView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
	{
		View v = inflater.inflate(R.layout.fragment_export_import, container, false);
		segmentedGroup = v.findViewById(IdResources.segmented);
		exportedPathView = ((TextView) v.findViewById(IdResources.exported_path));
		passcodeView = ((TextView) v.findViewById(IdResources.passcode));
		AppPreferences prefs = new AppPreferences(getActivity());

		// setupStorage uses segmentedGroup and exportedPathView, so they are looked up first.
		setupStorage(v);
		loadPasscode(v, prefs);
		bindButtons(v, prefs);
		return v;
	}

	private void setupStorage(View v)
	{
		ExportStorage es = getStorageHelper();
		Context context = getActivity();
		RadioButton rbSd = v.findViewById(IdResources.sdcard);
		RadioButton rbDev = v.findViewById(IdResources.inDevice);
		sdcardRadio = rbSd;
		exportedPathView.setText(context.getString(StringIds.message_exported_path_not_supported));
		int primaryColor = CCViewUtils.getThemeTypedColor(context, R.attr.ccColorPrimaryDark);
		segmentedGroup.setTintColor(primaryColor);
		// Set before the check calls below, so the initial selection already runs onStorageChosen
		// and shows its path.
		segmentedGroup.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {
			@Override
			public void onCheckedChanged(RadioGroup group, int checkedId)
			{
				onStorageChosen(checkedId);
			}
		});

		rbSd.setEnabled(es.isExportAvailable());
		rbDev.setEnabled(es.isPrimaryMounted());

		// The SD card is preferred; if neither option is enabled nothing is checked and the
		// not-supported message stays.
		if(rbSd.isEnabled())
			segmentedGroup.check(IdResources.sdcard);
		else if(rbDev.isEnabled())
			segmentedGroup.check(IdResources.inDevice);

		// request permission to access external storage if necessary
		requestSdcardPermission(es);
	}

	private void bindButtons(View v, AppPreferences prefs)
	{
		((Button) v.findViewById(IdResources.btn_export)).setOnClickListener(this);
		((Button) v.findViewById(IdResources.btn_import)).setOnClickListener(this);
		CheckBox useDownloadFolderCheckBox = v.findViewById(IdResources.use_download_folder);
		// Mirrors the stored preference; clicks are handled in onClick through
		// toggleDownloadFolder.
		useDownloadFolderCheckBox.setChecked(prefs.isUseDownloadFolder());
		useDownloadFolderCheckBox.setOnClickListener(this);
	}

	private Cipher createCipher(Context context, AppPreferences prefs, int comMode)
	{
		MemottoAppBase app = (MemottoAppBase)context.getApplicationContext();
		// Encryption and decryption derive the key the same way, so a stored passcode reads back
		// only while the backup password stays the same.
		return AesCipher.createCipher(app.createKeyManager().getBackupPassword(prefs), comMode);
	}

	private void toggleDownloadFolder(CheckBox checkBox) {
		AppPreferences prefs = new AppPreferences(getActivity());
		prefs.setUseDownloadFolder(checkBox.isChecked());
		// Re-applies the current radio choice so the shown path reflects the new folder setting.
		onStorageChosen(segmentedGroup.getCheckedRadioButtonId());
	}

	/**
	 * Views looked up in createView and setupStorage and used by the handlers.
	 */
	SegmentedGroup segmentedGroup;
	TextView exportedPathView;
	TextView passcodeView;
	RadioButton sdcardRadio;

	void requestSdcardPermission(final ExportStorage es)
	{
		// No dialog is shown when ExportStorage reports no permission is needed.
		if (!es.needsPermission())
			return;

		AlertDialog.Builder b = new AlertDialog.Builder(getActivity());
		b.setTitle(StringIds.dlg_ttl_sdcard_access_permission);
		b.setMessage(StringIds.dlg_msg_sdcard_access_permission);
		b.setCancelable(true);
		b.setPositiveButton(StringIds.dlg_btn_permit, new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				// The picker result arrives in onActivityResult with request code 1.
				es.openDocumentTree(ExportImportFragment.this, 1);
			}
		});
		// Cancelling leaves the SD card option as setupStorage set it.
		b.setNegativeButton(android.R.string.cancel, null);
		b.show();
	}

	private void showConfirmDialog(int id, int messageId) {

		// The cast requires the host to be ExportImportActivity, which receives the result in
		// onDialogResult.
		ConfirmDialog.Builder builder = new ConfirmDialog.Builder((ExportImportActivity) getActivity());
		builder.setMessage(messageId);
		// The request code tells onDialogResult which service to start.
		builder.setRequestCode(id);
		builder.setPositiveButton(android.R.string.ok);
		builder.setNegativeButton(android.R.string.cancel);
		builder.show();
	}

}
