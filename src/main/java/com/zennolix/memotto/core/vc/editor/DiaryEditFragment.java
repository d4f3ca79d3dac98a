/*
 * Edits a diary entry's body text, date, time, three weather slots, mood, location and
 * temperature. createView fills the body field and copies each text change into the record, and
 * onResume redraws the metadata and attaches the click handlers. Each button opens a picker dialog
 * with this fragment as the callback, and each callback writes the chosen value into the record
 * and calls refreshViews again. The activity must implement SyncController, because host is set
 * only in createView and every later step uses it without a null check.
 */
package com.zennolix.memotto.core.vc.editor;

import com.zennolix.memotto.R;
import android.app.Activity;
import android.content.DialogInterface;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.DatePicker;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.TextView;
import android.widget.TimePicker;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AppCompatActivity;

import com.zennolix.libs0.p.widget.CCViewUtils;
import com.zennolix.memotto.core.content.DisplayFormatter;
import com.zennolix.memotto.core.content.SyncController;
import com.zennolix.memotto.core.model.AppPreferences;
import com.zennolix.memotto.core.photoview.BaseFragment;
import com.zennolix.memotto.drawable.IdResources;
import com.zennolix.memotto.drawable.StringIds;
import com.zennolix.memotto.app.ui.picker.DatePickerFragment;
import com.zennolix.memotto.app.ui.picker.FontStyle;
import com.zennolix.memotto.app.ui.picker.MoodDialogFragment;
import com.zennolix.memotto.app.ui.picker.TimePickerFragment;
import com.zennolix.memotto.app.ui.picker.WeatherPickerFragment;
import com.zennolix.memotto.storage.diary.DiaryEntry;

import app.helper.SettingsStore;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;

/**
 * Editor page for the diary text and its metadata. Every handler reads and writes the entry
 * returned by host.getDiary(), so edits land on the host's shared record rather than a copy
 * kept here.
 */
public class DiaryEditFragment extends BaseFragment
        implements DatePickerFragment.DatePickerCallback,
        TimePickerFragment.TimeSetListener,
        WeatherPickerFragment.WeatherPickListener,
        MoodDialogFragment.Callback,
        EditorPage {

    /**
     * Assigned in createView only when the activity implements SyncController; otherwise it stays
     * null and the next line in createView, like every later use, fails on it.
     */
    SyncController host;

    @Override
    protected View createView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.fragment_edit_diary, container, false);
        Activity activity = getActivity();
        if (activity instanceof SyncController)
            this.host = (SyncController)activity;

        // Declared final so the anonymous TextWatcher can capture it; the watcher keeps writing to
        // this same record object for as long as the view exists.
        final DiaryEntry record = this.host.getDiary();

        EditText editBody=(EditText)rootView.findViewById(IdResources.body);
        editBody.setText(record.getBody());
        FontStyle fs=new FontStyle(getActivity());
        fs.applyTypeface(editBody);
        fs.setNormalTextSize(editBody);

        // Only afterTextChanged does work, so the record holds the current body after every edit,
        // not just when the page pauses.
        editBody.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {

            }

            @Override
            public void afterTextChanged(Editable s) {
                record.setBody(s.toString());
            }
        });
        return rootView;
    }

    /**
     * Seeds the dialog with the record's year, month and day and passes 0 as the key; the chosen
     * date comes back through onDatePicked.
     */
    void showDatePicker(View view, final DiaryEntry record) {
        Calendar calendar=Calendar.getInstance();
        calendar.setTimeInMillis(record.getTime());
        // Calendar.MONTH is zero-based, and onDatePicked stores the picker's month back with the
        // same convention, so no offset is applied either way.
        DatePickerFragment picker = DatePickerFragment.newInstance(
                this, 0,
                calendar.get(Calendar.YEAR),
                calendar.get(Calendar.MONTH),
                calendar.get(Calendar.DAY_OF_MONTH));
        picker.show(getFragmentManager(), "datePicker");
    }

    /**
     * The dialog starts at the record's 24-hour hour and minute; the choice returns through
     * onTimeChosen.
     */
    void showTimePicker(View view, final DiaryEntry record) {
        Calendar calendar = Calendar.getInstance();
        calendar.setTimeInMillis(record.getTime());
        TimePickerFragment picker = TimePickerFragment.newInstance(
                DiaryEditFragment.this, 0,
                calendar.get(Calendar.HOUR_OF_DAY),
                calendar.get(Calendar.MINUTE)
        );
        picker.show(getFragmentManager(), "timePicker");
    }

    /**
     * Redraws every metadata widget from the given record: the action bar title, date and time
     * buttons, three weather icons, mood icon, location and temperature. It builds a new
     * preferences object and formatter on each call and runs after each picker result, on resume
     * and from setDiary.
     */
    void refreshViews(View rootView, DiaryEntry record) {
        AppCompatActivity activity=(AppCompatActivity) getActivity();
        ActionBar actionBar = activity.getSupportActionBar();
        SettingsStore preferences = new AppPreferences(activity);
        DisplayFormatter dd = new DisplayFormatter(activity);
        // The "dd" pattern prints a two-digit day of the month in the user's locale, so the 5th
        // shows as "05".
        SimpleDateFormat format = new SimpleDateFormat("dd", preferences.getLocale());
        SimpleDateFormat timeFormat = dd.getTimeFormat();

        Calendar cal = Calendar.getInstance();
        cal.setTimeInMillis(record.getTime());
        Date date = new Date(record.getTime());
        int year = cal.get(Calendar.YEAR);
        String monthName = dd.monthLabel(cal);
        // The title is the format string filled with the numeric year and the formatter's month
        // label.
        actionBar.setTitle(getString(StringIds.fmt_edit_diary_title, year, monthName));

        Button btnDate = (Button) rootView.findViewById(IdResources.date);
        btnDate.setText(format.format(date));
        Button btnTime = (Button) rootView.findViewById(IdResources.time);
        btnTime.setText(timeFormat.format(date));

        ImageButton btnWeather1 = (ImageButton) rootView.findViewById(IdResources.weather1);
        btnWeather1.setImageResource(dd.getWeather1Icon(record));

        ImageButton btnWeather2 = (ImageButton) rootView.findViewById(IdResources.weather2);
        btnWeather2.setImageResource(dd.getWeather2Icon(record));

        ImageButton btnWeather3 = (ImageButton) rootView.findViewById(IdResources.weather3);
        btnWeather3.setImageResource(dd.getWeather3Icon(record));

        ImageButton btnMood = (ImageButton) rootView.findViewById(IdResources.mood);
        btnMood.setImageResource(dd.getSmileyIcon(record));

        TextView textLocation = (TextView)rootView.findViewById(IdResources.location);
        // TextUtils.isEmpty is true for both null and "", so a missing location shows the
        // add_location prompt string instead.
        if (!TextUtils.isEmpty(record.getLocation()))
            textLocation.setText(record.getLocation());
        else
            textLocation.setText(StringIds.add_location);

        TextView textTemperature = (TextView)rootView.findViewById(IdResources.temperature);
        String temperature = dd.formatTemperature(record.getTemperature());
        // A null result from formatTemperature means there is nothing to show, and GONE also frees
        // the widget's space in the layout.
        if (temperature == null)
            textTemperature.setVisibility(View.GONE);
        else {
            // Made visible explicitly because an earlier refresh may have set it to GONE.
            textTemperature.setVisibility(View.VISIBLE);
            textTemperature.setText(temperature);
        }
    }

    /**
     * Opens the mood dialog preselected on the given mood with key 0; the result comes back
     * through onMoodSelected.
     */
    void showMoodPicker(int mood) {
        MoodDialogFragment picker = MoodDialogFragment.newInstance(this, 0, mood);
        picker.show(getFragmentManager(), "moodPicker");
    }

    @Override
    public void onPause() {
        super.onPause();

        // copy edited values
        DiaryEntry record = this.host.getDiary();
        // The field is looked up through the activity rather than the root view; if either the
        // field or the record is null the copy is skipped, otherwise the record gets the field's
        // final text as the page pauses.
        EditText editBody = (EditText)getActivity().findViewById(IdResources.body);

        if (record != null && editBody != null) {
            record.setBody(editBody.getText().toString());
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        View rootView = getView();
        // The record is fetched fresh on each resume, and setOnClickListener replaces any earlier
        // listener, so rebinding here does not stack handlers; the new ones capture this record.
        final DiaryEntry record = this.host.getDiary();
        refreshViews(rootView, record);
        bindClickListeners(rootView, record);
    }

    /**
     * The slot number is passed as the dialog's key and comes back as dataId in onWeatherPicked,
     * which uses it to choose the field to set.
     */
    void showWeatherPicker(int slot, int currentValue) {
        WeatherPickerFragment picker = WeatherPickerFragment.newInstance(
                this, slot, currentValue);
        picker.show(getFragmentManager(), "weatherPicker");
    }

    @Override
    public void onMoodSelected(int dataId, DialogInterface dlg, int newValue) {
        DiaryEntry record = this.host.getDiary();
        record.setMood(newValue);
        refreshViews(getView(), record);
    }

    /**
     * Attaches one listener to each metadata widget, each capturing entry so the pickers open on
     * the values that record had when tapped, and sets the extra save button's visibility from
     * preferences.
     */
    void bindClickListeners(View rootView, final DiaryEntry entry) {
        AppCompatActivity activity=(AppCompatActivity) getActivity();
        AppPreferences preferences = new AppPreferences(activity);
        final Button btnDate = (Button)rootView.findViewById(IdResources.date);
        btnDate.setOnClickListener(new View.OnClickListener() {
            @Override public void onClick(View v) {
                showDatePicker(v, entry);
            }
        });

        Button btnTime = (Button)rootView.findViewById(IdResources.time);
        btnTime.setOnClickListener(new View.OnClickListener() {
            @Override public void onClick(View v) {
                showTimePicker(v, entry);
            }
        });

        final ImageButton btnWeather1 = (ImageButton)rootView.findViewById(IdResources.weather1);
        btnWeather1.setOnClickListener(new View.OnClickListener() {
            @Override public void onClick(View v) {
                showWeatherPicker(1, entry.getWeather1());
            }
        });

        final ImageButton btnWeather2 = (ImageButton)rootView.findViewById(IdResources.weather2);
        btnWeather2.setOnClickListener(new View.OnClickListener() {
            @Override public void onClick(View v) {
                // Slot 2 goes through showWeather2Picker, which builds its dialog with
                // newInstanceAlt, while slots 1 and 3 share showWeatherPicker.
                showWeather2Picker(2, entry.getWeather2());
            }
        });

        final ImageButton btnWeather3 = (ImageButton)rootView.findViewById(IdResources.weather3);
        btnWeather3.setOnClickListener(new View.OnClickListener() {
            @Override public void onClick(View v) {
                showWeatherPicker(3, entry.getWeather3());
            }
        });

        final ImageButton btnMood = (ImageButton)rootView.findViewById(IdResources.mood);
        btnMood.setOnClickListener(new View.OnClickListener() {
            @Override public void onClick(View v) {
                showMoodPicker(entry.getMood());
            }
        });

        final TextView textLocation = (TextView)rootView.findViewById(IdResources.location);
        textLocation.setOnClickListener(new View.OnClickListener() {
            @Override public void onClick(View v) {
                // Tapping the location calls host.locate() and does not edit the text here.
                DiaryEditFragment.this.host.locate();
            }
        });
        View saveButton = rootView.findViewById(IdResources.done);
        // The extra save button is shown or removed according to the isShowExtraSaveButton
        // preference each time listeners are bound.
        CCViewUtils.setVisibility(saveButton, preferences.isShowExtraSaveButton() ? View.VISIBLE : View.GONE);
    }

    /**
     * Its result still reaches onWeatherPicked with dataId equal to slot, which is 2 when called
     * from the weather2 button.
     */
    void showWeather2Picker(int slot, int currentValue) {
        WeatherPickerFragment picker = WeatherPickerFragment.newInstanceAlt(
                this, slot, currentValue);
        picker.show(getFragmentManager(), "weather2Picker");
    }

    @Override
    public void onWeatherPicked(int dataId, DialogInterface dlg, int newValue) {
        DiaryEntry entry = this.host.getDiary();
        // in slots 1 and 3 the value 10 ("From location") hands over to fetchWeatherFromLocation()
        switch (dataId) {
            case 1:
                // When 10 is chosen the slot's stored value is left as it was and the host is
                // asked to refresh weather instead.
                if (newValue == 10)
                    fetchWeatherFromLocation();
                else
                    entry.setWeather1(newValue);
                break;
            case 2:
                // Slot 2 stores whatever value arrives, 10 included, with no hand-over to the
                // host.
                entry.setWeather2(newValue);
                break;
            case 3:
                if (newValue == 10)
                    fetchWeatherFromLocation();
                else
                    entry.setWeather3(newValue);
                break;
            default:
                break;
        }
        // Runs for every dataId, including unknown ones that changed nothing.
        refreshViews(getView(), entry);
    }

    void fetchWeatherFromLocation() {
        // The host performs the weather lookup; this fragment writes nothing to the record for it.
        this.host.refreshWeather();
    }

    @Override
    public void onDatePicked(int key, DatePicker picker, int year, int month,
                             int day) {
        DiaryEntry record = this.host.getDiary();
        // Starting from the record's current time keeps hour, minute and seconds; only year, month
        // and day are replaced, so moving an entry at 14:30 to another day keeps 14:30.
        Calendar cal = Calendar.getInstance();
        cal.setTimeInMillis(record.getTime());
        cal.set(Calendar.YEAR, year);
        cal.set(Calendar.MONTH, month);
        cal.set(Calendar.DAY_OF_MONTH, day);
        record.setTime(cal.getTimeInMillis());
        refreshViews(getView(), record);
    }

    @Override
    public void onTimeChosen(int key, TimePicker picker, int hourOfDay, int minute) {
        DiaryEntry record = this.host.getDiary();
        // Only hour and minute change; the date, seconds and milliseconds come from the old time.
        Calendar cal = Calendar.getInstance();
        cal.setTimeInMillis(record.getTime());
        cal.set(Calendar.HOUR_OF_DAY, hourOfDay);
        cal.set(Calendar.MINUTE, minute);
        record.setTime(cal.getTimeInMillis());
        refreshViews(getView(), record);
    }

    @Override
    public void setDiary(DiaryEntry record) {
        // Returns early when the fragment is not attached, since refreshViews needs the activity.
        Activity activity = getActivity();
        if (activity == null)
            return;

        View rootView = getView();
        // Redraws from the record passed in; the click listeners keep the record captured at the
        // last onResume.
        refreshViews(rootView, record);
    }

    @Override
    public void setActive(boolean active) {

    }
}
