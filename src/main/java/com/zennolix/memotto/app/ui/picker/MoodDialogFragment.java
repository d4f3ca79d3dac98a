/*
 * Shows a single-choice list of moods and reports the picked mood, together with the caller's data
 * id, to the target fragment through Callback. Moods are 1-based while list indices are 0-based,
 * so onCreateDialog subtracts one and onClick adds one.
 */
package com.zennolix.memotto.app.ui.picker;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;

import com.zennolix.memotto.drawable.ArrayResources;
import com.zennolix.memotto.drawable.StringIds;

// ANCHOR: クラス定義部
public class MoodDialogFragment extends androidx.fragment.app.DialogFragment implements DialogInterface.OnClickListener {
	public interface Callback {
		void onMoodSelected(int dataId, DialogInterface dialog, int moodArrayId);
	}

	// ANCHOR: static部
	public static MoodDialogFragment newInstance(Callback callerFragment, int dataId, int mood) {
		// The callback becomes the target fragment, so it must be a Fragment; a null caller passes
		// this check.
		if ((callerFragment != null) && !(callerFragment instanceof androidx.fragment.app.Fragment)) {
			throw new RuntimeException("targetFragment is not Fragment");
		}

		final Bundle args = new Bundle();
		final MoodDialogFragment fragment = new MoodDialogFragment();
		args.putInt("dataId", dataId);
		args.putInt("mood", mood);
		fragment.setArguments(args);
		fragment.setTargetFragment((androidx.fragment.app.Fragment)callerFragment, 0);
		return fragment;
	}

	// ANCHOR: 固有部
	public int getDataId() {
		// Returns -1 when no id was stored.
		return getArguments().getInt("dataId", -1);
	}

	public int getMood() {
		// 0 means no mood and checks row -1, so no row is preselected. For example, mood 3
		// preselects the third row (index 2).
		return getArguments().getInt("mood", 0);
	}

	@Override
	public void onClick(DialogInterface dialog, int which) {
		Callback caller = (Callback) getTargetFragment();
		// which is the tapped row index, so index 0 reports mood 1. The dialog is dismissed after
		// the callback returns.
		caller.onMoodSelected(getDataId(), dialog, which + 1);
		dialog.dismiss();
	}

	// ANCHOR: オーバライド
	@Override
	public Dialog onCreateDialog(Bundle savedInstanceState) {
		final Dialog dialog = new AlertDialog.Builder(getActivity())
				.setTitle(StringIds.dlg_ttl_mood)
				.setSingleChoiceItems(ArrayResources.moods, getMood() - 1, this)
				.create();
		return dialog;
	}
}
