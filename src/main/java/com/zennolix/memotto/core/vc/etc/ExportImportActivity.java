/*
 * Hosts the export/import screen and starts ExportService or ImportService as a foreground service
 * after the user confirms. Confirmation dialogs raised by ExportImportFragment report back to
 * onDialogResult, where request code 1001 means export and 1002 means import. A result other than
 * RESULT_OK, or any other code, does nothing, and the up button finishes the activity.
 */
package com.zennolix.memotto.core.vc.etc;

import com.zennolix.memotto.R;
import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.MenuItem;

import androidx.appcompat.app.ActionBar;
import androidx.core.content.ContextCompat;

import com.zennolix.libs.app.ConfirmDialog;
import com.zennolix.memotto.core.photoview.MemottoActivity;
import com.zennolix.memotto.core.service.ExportService;
import com.zennolix.memotto.core.service.ImportService;

public class ExportImportActivity extends MemottoActivity implements ConfirmDialog.Callback {

	//
	// エクスポート/インポートサービスの起動
	//
	private void startInForeground(Class<?> svcClass)
	{
		Intent intent = new Intent(this, svcClass);
		// ContextCompat uses startForegroundService on API 26 and later and startService below
		// that.
		ContextCompat.startForegroundService(this, intent);
	}

	//
	// 確認ダイアログ処理・コールバック
	//
	@Override
	public void onDialogResult(int requestCode, int result, Bundle data) {
		if(result != Activity.RESULT_OK)
			return;
		// These codes must match those passed by ExportImportFragment.showConfirmDialog.
		switch(requestCode)
		{
			case 1001:
				startInForeground(ExportService.class);
				break;
			case 1002:
				startImport();
				break;
		}
	}

	private void startImport()
	{
		startInForeground(ImportService.class);
	}

	@Override
	public void onDialogAction(int requestCode, Bundle data) {

	}

	@Override
	public void setupContent(Bundle savedInstanceState) {
		setContentView(R.layout.activity_export_import_2);
		ActionBar actionBar = getSupportActionBar();
		// Up navigation is handled in onOptionsItemSelected.
		actionBar.setDisplayHomeAsUpEnabled(true);
	}


	/*
	 * オプションメニュー操作
	 */

	// Menu item selected
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {

		switch (item.getItemId()) {
			// home (up) button was pressed
			case android.R.id.home:
				finish();
				return true;
			default:
				return super.onOptionsItemSelected(item);
		}
	}
}
