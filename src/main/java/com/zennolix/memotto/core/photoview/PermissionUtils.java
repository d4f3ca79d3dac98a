/*
 * Runtime-permission helpers for activities. hasPermission checks a permission and, if missing,
 * starts a request, with an explanation dialog first when the system advises one; every request
 * uses code 1000. The activity is expected to pass its own onRequestPermissionsResult arguments to
 * the static method of that name, which answers a refusal with a toast or with a dialog leading to
 * the app's system settings.
 */
package com.zennolix.memotto.core.photoview;

import android.Manifest;
import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Build;
import android.provider.Settings;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;

import com.zennolix.memotto.drawable.StringIds;

public class PermissionUtils {

    public static boolean hasPermission(Activity activity, String permission) {
        // Before Android M permissions are granted at install time, so there is nothing to check.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M) {
            return true;
        }
        int ownPermission = ContextCompat.checkSelfPermission(activity, permission);
        if (ownPermission == PackageManager.PERMISSION_GRANTED) {
            return true;
        } else {
            // The request is asynchronous, so false is returned now and the caller must try again
            // after the user answers.
            requestPermission(activity, permission);
        }
        return false;
    }

    private static void openAppSettings(Activity activity, String packageName) {
        Intent intent = new Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS);
        // Opens the system details screen for the given package, where permissions can be granted
        // by hand.
        intent.setData(Uri.fromParts("package", packageName, null));
        activity.startActivity(intent);
    }

    private static void requestPermission(Activity activity, String permission) {
        // When the system advises a rationale, the explanation dialog is shown first and the
        // request is made only from its OK button; dismissing the dialog makes no request.
        if (ActivityCompat.shouldShowRequestPermissionRationale(activity, permission)) {
            AlertDialog.Builder dlg = new AlertDialog.Builder(activity);
            dlg.setTitle(StringIds.dlg_ttl_desc_permission);
            int msgId = rationaleMessage(permission);
            dlg.setMessage(msgId);
            dlg.setPositiveButton(android.R.string.ok,
                    new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int which) {
                            // Code 1000 is the one onRequestPermissionsResult handles.
                            ActivityCompat.requestPermissions(activity, new String[] { permission }, 1000);
                        }
                    });
            AlertDialog alertDialog = dlg.create();
            alertDialog.show();
        } else {
            ActivityCompat.requestPermissions(activity, new String[] { permission }, 1000);
        }
    }

    public static boolean hasStoragePermissions(Activity activity) {
        boolean ret;

        // The && stops at the first missing permission, so at most one request starts per call;
        // location is only checked and requested once storage is granted.
        if (hasPermission(activity, Manifest.permission.WRITE_EXTERNAL_STORAGE) &&
                hasPermission(activity, Manifest.permission.ACCESS_FINE_LOCATION)) {
            ret = true;
        } else {
            ret = false;
        }
        return ret;
    }

    /**
     * Picks the explanation text for the two permissions named here, with a generic message for
     * any other.
     */
    private static int rationaleMessage(String permission) {
        if (permission.equals(Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
            return StringIds.dlg_msg_desc_permission_write_external_storage;
        } else if (permission.equals(Manifest.permission.ACCESS_FINE_LOCATION)) {
            return StringIds.dlg_msg_desc_permission_access_fine_location;
        } else {
            return StringIds.dlg_msg_desc_permission;
        }
    }

    /**
     * Handles results for request code 1000, returning true when the permission was granted or the
     * user was told about the refusal, and false for other codes or when no permission was
     * reported. Only the first permission and result are checked.
     */
    public static boolean onRequestPermissionsResult(final Activity activity, final String packageName, int requestCode,
            String[] permissions, int[] grantResults) {
        boolean ret = false;

        switch (requestCode) {
            case 1000: {
                boolean permissionAccepted = grantResults.length > 0
                        && (grantResults[0] == PackageManager.PERMISSION_GRANTED);
                if (permissionAccepted) {
                    ret = true;
                } else {
                    if (permissions.length == 0) {
                        ret = false;
                    } else {
                        // After a refusal, a true flag means the system may still ask again, so a
                        // short toast is enough; false means it will not prompt again, so the
                        // dialog sends the user to the settings screen instead.
                        boolean rationaleFlag = ActivityCompat.shouldShowRequestPermissionRationale(activity, permissions[0]);
                        if (rationaleFlag) {
                            Toast.makeText(activity, StringIds.msg_need_permission, Toast.LENGTH_SHORT).show();
                        } else {
                            AlertDialog.Builder dlg = new AlertDialog.Builder(activity);
                            dlg.setTitle(StringIds.dlg_ttl_request_permission);
                            dlg.setMessage(StringIds.dlg_msg_request_permission);
                            dlg.setPositiveButton(android.R.string.ok,
                                    new DialogInterface.OnClickListener() {
                                        public void onClick(
                                                DialogInterface dialog,
                                                int which) {
                                            openAppSettings(activity, packageName);
                                        }
                                    });
                            AlertDialog alertDialog = dlg.create();
                            alertDialog.show();
                        }
                        ret = true;
                    }
                }
            }
            break;
        }
        return ret;
    }
}
