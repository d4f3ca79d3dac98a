/*
 * Screen that drives MigrationService entirely by local broadcasts. setupContent starts the
 * service, and each resume registers the receiver and asks for the current status. STATUS and
 * PROGRESS replies update the processing flag, the button and the progress bar. The end of a run
 * opens one confirmation that chooses between migrated and previous data and stores the choice in
 * StorageSettings. A Dropbox sign-in through Auth leaves a token that is checked with fetchAccount
 * before the Dropbox option is enabled.
 */
package com.zennolix.memotto.core.vc.etc;

import com.zennolix.memotto.R;
import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.ProgressBar;
import android.widget.Toast;

import androidx.appcompat.app.ActionBar;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import app.cloud.DropboxUtil;

import com.dropbox.core.android.Auth;
import com.dropbox.core.v2.users.FullAccount;
import com.zennolix.libs.app.ConfirmDialog;
import com.zennolix.memotto.core.photoview.MemottoActivity;
import com.zennolix.memotto.core.service.MigrationService;
import com.zennolix.memotto.drawable.IdResources;
import com.zennolix.memotto.drawable.StringIds;
import com.zennolix.memotto.storage.StorageSettings;

/**
 * Moves the older store's entries (and, when chosen, its Dropbox revisions) into the new store by
 * asking MigrationService over local broadcasts, and shows the progress it reports back.
 */
public class MigrationActivity extends MemottoActivity implements View.OnClickListener, ConfirmDialog.Callback {

	// same placeholder as the app's Dropbox session (MemottoAppBase)
	private static final String DROPBOX_APP_KEY = "YOUR_DROPBOX_APP_KEY";

	/**
	 * Request codes that tell apart the ConfirmDialog results arriving in onDialogResult.
	 */
	private static final int REQUEST_MIGRATE = 1;
	private static final int REQUEST_SHOW_MIGRATED = 2;
	private static final int REQUEST_SHOW_PREVIOUS = 3;

	private Button migrateButton;
	private CheckBox fromDropboxCheck;
	private ProgressBar progressBar;
	/**
	 * Token whose account lookup was last started; set back to null when the lookup fails, so the
	 * next resume tries the same token again.
	 */
	private String accessToken;
	/**
	 * processing mirrors the service, started becomes true only in startMigration, and finished
	 * keeps the completion dialog to one per run.
	 */
	private boolean processing = false;
	private boolean started = false;
	private boolean finished = false;

	private final BroadcastReceiver receiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			if ("com.zennolix.memotto.core.action.STATUS".equals(action)) {
				// The end of a run is seen as processing going from true to false; a STATUS report
				// of false while nothing was running does nothing.
				boolean wasProcessing = processing;
				processing = intent.getBooleanExtra("processing_now", false);
				migrateButton.setEnabled(!processing);
				if (processing) {
					// Each STATUS report of a running job asks for progress once more.
					requestService("com.zennolix.memotto.core.action.REQUEST_PROGRESS");
				} else if (wasProcessing) {
					onMigrationFinished();
				}
			} else if ("com.zennolix.memotto.core.action.PROGRESS".equals(action)) {
				progressBar.setProgress(intent.getIntExtra("progress", 0));
				progressBar.setSecondaryProgress(intent.getIntExtra("secondary_progress", 0));
				// the last progress report comes just before the service clears its flag
				if (intent.getIntExtra("progress", 0) >= 100) {
					// Clearing processing here means the STATUS report that follows sees
					// wasProcessing as false and does not finish a second time.
					processing = false;
					migrateButton.setEnabled(true);
					onMigrationFinished();
				}
			} else if ("com.zennolix.memotto.core.action.FAILED".equals(action)) {
				// A failure only shows its reason; the processing flag and the button are left
				// unchanged.
				Toast.makeText(MigrationActivity.this, intent.getStringExtra("reason"), Toast.LENGTH_LONG).show();
			}
		}
	};

	@Override
	protected void setupContent(Bundle savedInstanceState) {
		setContentView(R.layout.activity_migration);
		setTitle(StringIds.title_activity_migration);
		ActionBar actionBar = getSupportActionBar();
		if (actionBar != null)
			actionBar.setDisplayHomeAsUpEnabled(true);

		migrateButton = (Button) findViewById(IdResources.migrate);
		fromDropboxCheck = (CheckBox) findViewById(IdResources.migrate_from_dropbox);
		progressBar = (ProgressBar) findViewById(IdResources.progress_bar);
		// A maximum of 100 matches the threshold of 100 that the receiver treats as done.
		progressBar.setMax(100);
		migrateButton.setOnClickListener(this);
		findViewById(IdResources.auth_button).setOnClickListener(this);
		// Dropbox can be chosen only once an account is signed in.
		fromDropboxCheck.setEnabled(false);

		// The service only listens for broadcasts; it has to be running first.
		startService(new Intent(this, MigrationService.class));
	}

	@Override
	protected void onResume() {
		super.onResume();
		// migrateButton is null when setupContent has not run; onPause checks the same condition,
		// so registration and unregistration stay paired.
		if (migrateButton == null)
			return;

		// A finished Dropbox sign-in leaves its token here.
		String token = Auth.getOAuth2Token();
		// An unchanged token skips the lookup, so each token is checked once unless a failure
		// cleared accessToken.
		if (token != null && !token.equals(accessToken)) {
			accessToken = token;
			DropboxUtil.fetchAccount(token, new DropboxUtil.AccountCallback() {
				@Override
				public void onAccount(FullAccount account) {
					// The Dropbox option is enabled and ticked only after the account has been
					// fetched.
					fromDropboxCheck.setEnabled(true);
					fromDropboxCheck.setChecked(true);
				}

				@Override
				public void onError(Exception error) {
					accessToken = null;
					Toast.makeText(MigrationActivity.this, StringIds.cc_message_dropbox_auth_error, Toast.LENGTH_LONG).show();
				}
			});
		}

		IntentFilter filter = new IntentFilter();
		filter.addAction("com.zennolix.memotto.core.action.STATUS");
		filter.addAction("com.zennolix.memotto.core.action.PROGRESS");
		filter.addAction("com.zennolix.memotto.core.action.FAILED");
		// The receiver is registered before the status request goes out, so the reply has
		// somewhere to arrive.
		LocalBroadcastManager.getInstance(this).registerReceiver(receiver, filter);
		requestService("com.zennolix.memotto.core.action.REQUEST_STATUS");
	}

	@Override
	protected void onPause() {
		if (migrateButton != null)
			LocalBroadcastManager.getInstance(this).unregisterReceiver(receiver);
		super.onPause();
	}

	@Override
	public void onClick(View v) {
		int id = v.getId();
		if (id == IdResources.migrate) {
			// A ticked Dropbox box with no token stops here before any confirmation.
			if (fromDropboxCheck.isChecked() && accessToken == null) {
				Toast.makeText(this, StringIds.msg_migrate_err_please_login, Toast.LENGTH_LONG).show();
				return;
			}
			showConfirmDialog(REQUEST_MIGRATE, StringIds.dlg_ttl_confirm_migration);
		} else if (id == IdResources.auth_button) {
			Auth.startOAuth2Authentication(this, DROPBOX_APP_KEY);
		}
	}

	@Override
	public void onDialogResult(int requestCode, int resultCode, Bundle data) {
		// A cancelled dialog does nothing, so cancelling the leave prompt keeps this screen open.
		if (resultCode != Activity.RESULT_OK)
			return;
		switch (requestCode) {
			case REQUEST_MIGRATE:
				startMigration();
				break;
			case REQUEST_SHOW_MIGRATED:
				// false makes SettingsActivity load the new-data preference screen; true
				// (REQUEST_SHOW_PREVIOUS) makes it load the old one.
				new StorageSettings(this).setSwitchToOldData(false);
				finish();
				break;
			case REQUEST_SHOW_PREVIOUS:
				new StorageSettings(this).setSwitchToOldData(true);
				finish();
				break;
		}
	}

	@Override
	public void onDialogAction(int requestCode, Bundle data) {
	}

	@Override
	public void onBackPressed() {
		// Leaving without migrating offers to keep showing the older data.
		if (!processing && !started) {
			showConfirmDialog(REQUEST_SHOW_PREVIOUS, StringIds.dlg_ttl_confirm_show_previous);
			return;
		}
		super.onBackPressed();
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		if (item.getItemId() == android.R.id.home) {
			finish();
			return true;
		}
		return super.onOptionsItemSelected(item);
	}

	private void startMigration() {
		started = true;
		// The flags are set before the request is sent, so a later STATUS report of false counts
		// as the end of the run.
		finished = false;
		processing = true;
		migrateButton.setEnabled(false);
		progressBar.setProgress(0);
		progressBar.setSecondaryProgress(0);

		Intent intent = new Intent("com.zennolix.memotto.core.action.REQUEST_MIGRATE");
		// Everything copied before is dropped and copied again.
		intent.putExtra("clear_and_redo", true);
		if (fromDropboxCheck.isChecked())
			intent.putExtra("dbx_access_token", accessToken);
		LocalBroadcastManager.getInstance(this).sendBroadcast(intent);
	}

	private void onMigrationFinished() {
		// Works only once per started run, whichever path, STATUS or PROGRESS, reports the end
		// first.
		if (!started || finished)
			return;
		finished = true;
		showConfirmDialog(REQUEST_SHOW_MIGRATED, StringIds.dlg_ttl_confirm_show_migrated);
	}

	private void requestService(String action) {
		LocalBroadcastManager.getInstance(this).sendBroadcast(new Intent(action));
	}

	/**
	 * Every confirmation uses OK and Cancel, and its answer comes back through onDialogResult with
	 * the given request code.
	 */
	private void showConfirmDialog(int requestCode, int titleId) {
		ConfirmDialog.Builder builder = new ConfirmDialog.Builder(this);
		builder.setTitle(titleId);
		builder.setRequestCode(requestCode);
		builder.setPositiveButton(android.R.string.ok);
		builder.setNegativeButton(android.R.string.cancel);
		builder.show();
	}
}
