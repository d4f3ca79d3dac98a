/*
 * The Builder stores resource ids, the request code and the extra bundle in the fragment's
 * arguments, so they survive when the dialog is recreated. onCreateDialog reads them back and adds
 * only the parts whose id is nonzero. Results reach the activity only when it implements Callback;
 * otherwise they are dropped without notice.
 */
package com.zennolix.libs.app;

import android.app.Activity;
import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;

import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.FragmentActivity;

/**
 * Confirmation dialog whose answer goes to the hosting activity's Callback with the request code
 * and the arguments given to the builder: the positive button gives RESULT_OK, the negative button
 * RESULT_CANCELED, and cancelling the dialog (back key, outside tap) gives onDialogAction.
 */
public class ConfirmDialog extends DialogFragment {

    public interface Callback {
        void onDialogResult(int requestCode, int resultCode, Bundle data);

        void onDialogAction(int requestCode, Bundle data);
    }

    /**
     * A missing key reads back as 0, which the dialog treats as not set.
     */
    private static final String KEY_TITLE = "title";
    private static final String KEY_MESSAGE = "message";
    private static final String KEY_REQUEST_CODE = "requestCode";
    private static final String KEY_DATA = "data";
    private static final String KEY_POSITIVE = "positive";
    private static final String KEY_NEGATIVE = "negative";

    public static class Builder {
        private final FragmentActivity activity;
        private final Bundle args = new Bundle();

        public Builder(FragmentActivity activity) {
            this.activity = activity;
        }

        public Builder setTitle(int titleId) {
            args.putInt(KEY_TITLE, titleId);
            return this;
        }

        public Builder setMessage(int messageId) {
            args.putInt(KEY_MESSAGE, messageId);
            return this;
        }

        public Builder setRequestCode(int requestCode) {
            args.putInt(KEY_REQUEST_CODE, requestCode);
            return this;
        }

        public Builder setArguments(Bundle data) {
            args.putBundle(KEY_DATA, data);
            return this;
        }

        public Builder setPositiveButton(int textId) {
            args.putInt(KEY_POSITIVE, textId);
            return this;
        }

        public Builder setNegativeButton(int textId) {
            args.putInt(KEY_NEGATIVE, textId);
            return this;
        }

        /**
         * The tag is the simple class name; the dialog is added through the activity's support
         * fragment manager.
         */
        public ConfirmDialog show() {
            ConfirmDialog dialog = new ConfirmDialog();
            dialog.setArguments(args);
            dialog.show(activity.getSupportFragmentManager(), ConfirmDialog.class.getSimpleName());
            return dialog;
        }
    }

    private int getRequestCode() {
        // Gives 0 when setRequestCode was never called.
        return getArguments().getInt(KEY_REQUEST_CODE);
    }

    private Bundle getData() {
        Bundle data = getArguments().getBundle(KEY_DATA);
        // Falls back to an empty Bundle so callbacks never receive null data.
        return data != null ? data : new Bundle();
    }

    private Callback getCallback() {
        Activity activity = getActivity();
        // After detach getActivity returns null, which fails the instanceof test, so a late result
        // is dropped.
        return (activity instanceof Callback) ? (Callback) activity : null;
    }

    private void sendResult(int resultCode) {
        Callback callback = getCallback();
        if (callback != null) {
            callback.onDialogResult(getRequestCode(), resultCode, getData());
        }
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        Bundle args = getArguments();
        AlertDialog.Builder builder = new AlertDialog.Builder(requireActivity());
        // Resource id 0 is never valid, so 0 safely marks an unset title, message or button.
        if (args.getInt(KEY_TITLE) != 0) {
            builder.setTitle(args.getInt(KEY_TITLE));
        }
        if (args.getInt(KEY_MESSAGE) != 0) {
            builder.setMessage(args.getInt(KEY_MESSAGE));
        }
        // Without button ids the dialog has no buttons and can only be closed by cancelling it,
        // which reports through onDialogAction.
        if (args.getInt(KEY_POSITIVE) != 0) {
            builder.setPositiveButton(args.getInt(KEY_POSITIVE), new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    // The click also dismisses the dialog, and onCancel is not called for button
                    // clicks, so each answer yields exactly one callback.
                    sendResult(Activity.RESULT_OK);
                }
            });
        }
        if (args.getInt(KEY_NEGATIVE) != 0) {
            builder.setNegativeButton(args.getInt(KEY_NEGATIVE), new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    sendResult(Activity.RESULT_CANCELED);
                }
            });
        }
        return builder.create();
    }

    @Override
    public void onCancel(DialogInterface dialog) {
        // super runs first, keeping the fragment's own cancel handling intact before the result is
        // sent.
        super.onCancel(dialog);
        Callback callback = getCallback();
        if (callback != null) {
            // Cancelling carries no result code; the activity receives only the request code and
            // the data.
            callback.onDialogAction(getRequestCode(), getData());
        }
    }
}
