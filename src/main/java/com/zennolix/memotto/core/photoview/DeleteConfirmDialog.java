/*
 * Confirmation dialog for deleting one diary row: the row id lives in the arguments under rawId
 * and the listener is held as the target fragment, so both come back with the dialog after
 * recreation. Confirming calls onDeleteConfirmed with that id; cancelling only closes the dialog.
 */
package com.zennolix.memotto.core.photoview;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;

import com.zennolix.memotto.drawable.StringIds;

public class DeleteConfirmDialog extends androidx.fragment.app.DialogFragment
{
    public interface DeleteListener
    {
        public abstract void onDeleteConfirmed(long rowId);
    }
    
    /**
     * Returns 0 when the arguments lack the id.
     */
    public long getRowId() {
        Bundle b = getArguments();
        return b.getLong("rawId", 0L);
    }

    public static DeleteConfirmDialog newInstance(DeleteListener listener, long rowId)
    {
        // The listener must be a Fragment because it is stored through setTargetFragment, which
        // only accepts fragments.
        if ((listener != null) && (!(listener instanceof androidx.fragment.app.Fragment))) {
            throw new RuntimeException("targetFragment is not Fragment");
        }

        Bundle args = new Bundle();
        args.putLong("rawId", rowId);

        DeleteConfirmDialog f = new DeleteConfirmDialog();
        f.setArguments(args);
        f.setTargetFragment((androidx.fragment.app.Fragment)listener, 0);

        return f;
    }

    public Dialog onCreateDialog(Bundle savedInstanceState)
    {
        // Read back from the target fragment, the same object newInstance stored.
        final DeleteListener listener = (DeleteListener)getTargetFragment();
        final long rowId = getRowId();

        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        builder.setMessage(StringIds.dlg_ttl_delete).setPositiveButton(StringIds.delete, new DialogInterface.OnClickListener()
        {
            public void onClick(DialogInterface dialog, int which) {
                listener.onDeleteConfirmed(rowId); }
        }).setNegativeButton(android.R.string.cancel, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
            }
        });
        return builder.create();
    }
}
