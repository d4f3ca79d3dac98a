/*
 * Shows a single-choice weather list and reports the picked row to a target fragment. The list
 * order of the weathers array differs from the stored weather codes, so newInstance converts the
 * stored code to a row index and onClick converts the row back before calling the listener.
 * newInstanceAlt uses the weathers2 array with no conversion in either direction. The record id is
 * carried through the arguments and handed back to WeatherPickListener unchanged.
 */
package com.zennolix.memotto.app.ui.picker;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;

import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.Fragment;

import com.zennolix.memotto.drawable.ArrayResources;
import com.zennolix.memotto.drawable.StringIds;

public class WeatherPickerFragment extends DialogFragment implements DialogInterface.OnClickListener {
    public static WeatherPickerFragment newInstance(WeatherPickListener targetFragment, int dataId, int weather) {
        //保存値をリストの並び順に変換
        if (2 <= weather && weather <= 7) {
            // Stored codes 2 to 7 move down the list by two rows, for example 2 becomes row 4 and
            // 7 becomes row 9.
            weather += 2;
        } else if (8 <= weather && weather <= 9) {
            // Stored codes 8 and 9 move up to rows 2 and 3; codes 0 and 1 keep their position.
            weather -= 6;
        }
        return newInstance(targetFragment, dataId, weather, ArrayResources.weathers);
    }

    public static WeatherPickerFragment newInstanceAlt(WeatherPickListener targetFragment, int dataId, int weather) {
        // With weathers2 the stored value is used directly as the row index.
        return newInstance(targetFragment, dataId, weather, ArrayResources.weathers2);
    }

    public static WeatherPickerFragment newInstance(WeatherPickListener targetFragment, int dataId, int weather, int weatherArrayResId) {
        if (targetFragment != null && !(targetFragment instanceof Fragment)) {
            throw new RuntimeException("targetFragment is not Fragment");
        }

        Bundle args = new Bundle();
        args.putInt("dataId", dataId);
        args.putInt("weather", weather);
        // The array id is kept so onClick knows whether to reverse the row mapping.
        args.putInt("weatherArrayResId", weatherArrayResId);
        WeatherPickerFragment f = new WeatherPickerFragment();
        f.setArguments(args);
        f.setTargetFragment((Fragment) targetFragment, 0);
        return (f);
    }

    public int getDataId() {
        return getArguments().getInt("dataId", -1);
    }
    public int getWeather() {
        return getArguments().getInt("weather", 0);
    }
    public int getWeatherArrayResId() {
        return getArguments().getInt("weatherArrayResId", -1);
    }

    @Override
    public void onClick(DialogInterface dialog, int which) {
        //リストの並び順を保存値に戻す
        if (getWeatherArrayResId() == ArrayResources.weathers) {
            // Reverses the mapping from newInstance: row 4 gives code 2, row 9 gives code 7, and
            // rows 2 and 3 give codes 8 and 9. Rows 0 and 1 are returned as they are.
            if (4 <= which && which <= 9) {
                which -= 2;
            } else if (2 <= which && which <= 3) {
                which += 6;
            }
        }
        ((WeatherPickListener) getTargetFragment()).onWeatherPicked(getDataId(), dialog, which);

        // A single-choice list stays open after a tap, so the dialog is closed here once the
        // choice is reported.
        dialog.dismiss();
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        // getWeather is the preselected row, already converted to list order by newInstance.
        return new AlertDialog.Builder(getActivity())
                .setTitle(StringIds.dlg_ttl_weather)
                .setSingleChoiceItems(getWeatherArrayResId(), getWeather(), this)
                .create();
    }

    public interface WeatherPickListener {
        public void onWeatherPicked(int dataId, DialogInterface dialog, int which);
    }
}
