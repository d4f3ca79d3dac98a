/*
 * Edits the Memo held by the hosting DiaryView activity in place, with no copy of its own.
 * createView fills the body field and copies every text change into the memo. onResume binds the
 * date, time, weather, mood, location and temperature into the view, then wires clicks that open
 * pickers. Each picker callback fetches the memo from the host again, writes the picked value and
 * calls bindEntry to redraw. Every method after createView dereferences entryHost, so the host
 * activity must implement DiaryView.
 */
package com.zennolix.memotto.core.photoview;

import com.zennolix.memotto.R;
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
import androidx.fragment.app.FragmentActivity;

import com.zennolix.libs0.p.widget.CCViewUtils;
import com.zennolix.memotto.drawable.IdResources;
import com.zennolix.memotto.drawable.StringIds;
import com.zennolix.memotto.app.model.entry.Memo;
import com.zennolix.memotto.app.ui.picker.DatePickerFragment;
import com.zennolix.memotto.app.ui.picker.FontStyle;
import com.zennolix.memotto.app.ui.picker.MoodDialogFragment;
import com.zennolix.memotto.app.ui.picker.TimePickerFragment;
import com.zennolix.memotto.app.ui.picker.WeatherFormatter;
import com.zennolix.memotto.app.ui.picker.WeatherPickerFragment;
import com.zennolix.memotto.core.model.AppPreferences;
import com.zennolix.memotto.core.model.ChangeListener;
import com.zennolix.memotto.core.model.DiaryView;

import app.helper.SettingsStore;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;

/** Editing screen for a diary entry's body, date, time, weather, mood and location. */
public class EditDiaryFragment extends BaseFragment implements DatePickerFragment.DatePickerCallback,
        TimePickerFragment.TimeSetListener, WeatherPickerFragment.WeatherPickListener, MoodDialogFragment.Callback, ChangeListener {
    /**
     * Set only in createView, and only when the activity implements DiaryView; otherwise it stays
     * null.
     */
    DiaryView entryHost;

    @Override protected View createView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_edit_diary, container, false);

        final FragmentActivity activity = getActivity();
        if (activity instanceof DiaryView)
            entryHost = (DiaryView)activity;

        // The text watcher below keeps writing to this instance for the life of the view, while
        // the other callbacks call entryHost.getDiary() again each time.
        final Memo memo = entryHost.getDiary();
        final EditText body = view.findViewById(IdResources.body);
        body.setText(memo.getBody());
        final FontStyle fontStyle = new FontStyle(getActivity());
        fontStyle.applyTypeface(body);
        fontStyle.setNormalTextSize(body);
        body.addTextChangedListener(new TextWatcher() {
            @Override public void onTextChanged(CharSequence s, int start, int before, int count) {
            }

            @Override public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            // Copies the whole text into the memo after every edit.
            @Override public void afterTextChanged(Editable s) {
                memo.setBody(s.toString());
            }
        });
        return view;
    }


    /**
     * Seeds the picker with the memo's year, month and day in the default time zone;
     * Calendar.MONTH is 0-based, as DatePicker expects. Request code 0.
     */
    void showDatePicker(View v, Memo memo) {
        final Calendar cal = Calendar.getInstance();
        cal.setTimeInMillis(memo.getTime());
        final DatePickerFragment picker = DatePickerFragment.newInstance(this, 0,
                cal.get(Calendar.YEAR),
                cal.get(Calendar.MONTH),
                cal.get(Calendar.DAY_OF_MONTH)
        );
        picker.show(getFragmentManager(), "datePicker");
    }


    /**
     * Seeds with the 24-hour hour and the minute; the result comes back to onTimeChosen.
     */
    void showTimePicker(View v, Memo memo) {
        final Calendar cal = Calendar.getInstance();
        cal.setTimeInMillis(memo.getTime());
        final TimePickerFragment picker = TimePickerFragment.newInstance(this, 0,
                cal.get(Calendar.HOUR_OF_DAY),
                cal.get(Calendar.MINUTE));
        picker.show(getFragmentManager(), "timePicker");
    }


    /**
     * Redraws every field from the memo, so it is safe to call after any single change. The title
     * uses the year and the formatter's month label. The date button shows the two-digit day in
     * the preference locale, so the 5th reads "05". The time uses the formatter's pattern.
     */
    void bindEntry(View view, Memo memo) {
        final AppCompatActivity activity = (AppCompatActivity)getActivity();
        final ActionBar supportActionBar = activity.getSupportActionBar();

        final SettingsStore prefs = new AppPreferences(activity);
        final WeatherFormatter formatter = new WeatherFormatter(activity);
        final SimpleDateFormat dayFormat = new SimpleDateFormat("dd", prefs.getLocale());
        final SimpleDateFormat timeFormat = formatter.getTimeFormat();
        final Calendar calendar = Calendar.getInstance();
        calendar.setTimeInMillis(memo.getTime());
        // Same instant as the Calendar, used for the SimpleDateFormat calls.
        final Date date = new Date(memo.getTime());
        final int year = calendar.get(Calendar.YEAR);
        final String month = formatter.getMonthLabel(calendar);
        supportActionBar.setTitle(getString(StringIds.fmt_edit_diary_title, year, month));

        final Button dateBtn = view.findViewById(IdResources.date);
        dateBtn.setText(dayFormat.format(date));
        final Button timeBtn = view.findViewById(IdResources.time);
        timeBtn.setText(timeFormat.format(date));

        final ImageButton weather1View = view.findViewById(IdResources.weather1);
        weather1View.setImageResource(formatter.getPrimaryWeatherIcon(memo));
        final ImageButton weather2View = view.findViewById(IdResources.weather2);
        weather2View.setImageResource(formatter.getSecondaryWeatherIcon(memo));

        final ImageButton weather3View = view.findViewById(IdResources.weather3);
        weather3View.setImageResource(formatter.getTertiaryWeatherIcon(memo));

        final ImageButton moodView = view.findViewById(IdResources.mood);
        moodView.setImageResource(formatter.getMoodIcon(memo));

        final TextView locationView = view.findViewById(IdResources.location);
        // A null or empty location shows the add-location prompt instead.
        if (!TextUtils.isEmpty(memo.getLocation())) {
            locationView.setText(memo.getLocation());
        }
        else {
            locationView.setText(StringIds.add_location);
        }
        final TextView temperatureView = view.findViewById(IdResources.temperature);
        final String tempStr = formatter.formatTemperature(memo.getTemperature());
        // A null result from formatTemperature hides the field; any other result shows it again,
        // which undoes an earlier hide.
        if (tempStr == null) {
            temperatureView.setVisibility(View.GONE);
        }
        else {
            temperatureView.setVisibility(View.VISIBLE);
            temperatureView.setText(tempStr);
        }
    }

    /**
     * Opens with the current mood preselected; the choice arrives in onMoodSelected.
     */
    void showMoodPicker(int mood) {
        final MoodDialogFragment picker = MoodDialogFragment.newInstance(this, 0, mood);
        picker.show(getFragmentManager(), "moodPicker");
    }

    /**
     * The request code names the weather slot (1 or 3 here) and comes back unchanged to
     * onWeatherPicked.
     */
    void showWeatherPicker(int requestCode, int weatherCode) {
        final WeatherPickerFragment weatherChoice = WeatherPickerFragment
                .newInstance(this, requestCode, weatherCode);
        weatherChoice.show(getFragmentManager(), "weatherPicker");
    }

    /**
     * Stores the mood, then redraws the whole entry.
     */
    @Override public void onMoodSelected(int requestCode, DialogInterface dialog, int mood) {
        final Memo memo = entryHost.getDiary();
        memo.setMood(mood);
        bindEntry(getView(), memo);
    }

    /**
     * Copies the body again when pausing. The field is looked up through the activity's view tree,
     * and nothing is written if either the memo or the field is missing.
     */
    @Override public void onPause() {
        super.onPause();
        final Memo memo = entryHost.getDiary();
        final EditText body = getActivity().findViewById(IdResources.body);
        if (memo != null && body != null) {
            memo.setBody(body.getText().toString());
        }
    }

    /**
     * Binds and wires on every resume, so values changed while paused are shown. The listeners are
     * replaced and capture the memo returned at this point.
     */
    @Override public void onResume() {
        super.onResume();
        final View view = getView();
        final Memo memo = entryHost.getDiary();
        bindEntry(view, memo);
        setupListeners(view, memo);
    }

    /**
     * Request codes 1, 2 and 3 match the cases in onWeatherPicked. The extra done button is shown
     * or hidden by a preference.
     */
    void setupListeners(View view, Memo memo) {
        final AppCompatActivity activity = (AppCompatActivity)getActivity();

        final AppPreferences prefs = new AppPreferences(activity);
        final Button dateBtn = view.findViewById(IdResources.date);
        dateBtn.setOnClickListener(new View.OnClickListener() {
            @Override public void onClick(View v) {
                showDatePicker(v, memo);
            }

        });
        final Button timeBtn = view.findViewById(IdResources.time);
        timeBtn.setOnClickListener(new View.OnClickListener() {
            @Override public void onClick(View v) {
                showTimePicker(v, memo);
            }
        });
        final ImageButton weather1Btn = view.findViewById(IdResources.weather1);
        weather1Btn.setOnClickListener(new View.OnClickListener() {
            @Override public void onClick(View v) {
                showWeatherPicker(1, memo.getWeatherPrimary());
            }
        });

        final ImageButton weather2Btn = view.findViewById(IdResources.weather2);
        weather2Btn.setOnClickListener(new View.OnClickListener() {
            @Override public void onClick(View v) {
                showSecondWeatherPicker(2, memo.getWeatherSecondary());
            }
        });

        final ImageButton weather3Btn = view.findViewById(IdResources.weather3);
        weather3Btn.setOnClickListener(new View.OnClickListener() {
            @Override public void onClick(View v) {
                showWeatherPicker(3, memo.getWeatherTertiary());
            }
        });

        final ImageButton moodBtn = view.findViewById(IdResources.mood);
        moodBtn.setOnClickListener(new View.OnClickListener() {
            @Override public void onClick(View v) {
                showMoodPicker(memo.getMood());
            }
        });
        final TextView locationView = view.findViewById(IdResources.location);
        locationView.setOnClickListener(new View.OnClickListener() {
            @Override public void onClick(View v) {
                // Location editing is left to the host activity.
                entryHost.locate();
            }
        });
        CCViewUtils.setVisibility(view.findViewById(IdResources.done),
                prefs.isShowExtraSaveButton() ? View.VISIBLE : View.GONE);
    }

    /**
     * Slot 2 uses newInstanceAlt and its own tag, "weather2Picker", apart from the picker for
     * slots 1 and 3.
     */
    void showSecondWeatherPicker(int requestCode, int weatherCode) {
        final WeatherPickerFragment weatherChoice = WeatherPickerFragment
                .newInstanceAlt(this, requestCode, weatherCode);
        weatherChoice.show(getFragmentManager(), "weather2Picker");
    }

    /**
     * Slot 2 stores any code it gets, including 10. Request codes outside 1 to 3 change nothing,
     * but the entry is still redrawn.
     */
    @Override
    public void onWeatherPicked(int requestCode, DialogInterface dialog, int weatherCode) {
        final Memo memo = entryHost.getDiary();
        switch (requestCode) {
            case 1:
                // In slots 1 and 3, code 10 ("From location") fetches the weather instead of being stored.
                if (weatherCode == 10) {
                    fetchWeatherFromLocation();
                } else {
                    memo.setWeatherPrimary(weatherCode);
                }
                break;
            case 2:
                memo.setWeatherSecondary(weatherCode);
                break;
            case 3:
                if (weatherCode == 10) {
                    fetchWeatherFromLocation();
                } else {
                    memo.setWeatherTertiary(weatherCode);
                }
                break;
        }
        bindEntry(getView(), memo);
    }
    /**
     * Delegates to the host; the memo is not changed here.
     */
    void fetchWeatherFromLocation() {
        entryHost.refreshWeather();
    }
    /**
     * Replaces only year, month and day, so the time of day is kept: an entry at 14:30 on 3 March,
     * picked as 10 June, becomes 10 June 14:30.
     */
    @Override public void onDatePicked(int requestCode, DatePicker view, int year, int month, int day) {
        final Memo memo = entryHost.getDiary();
        final Calendar calendar = Calendar.getInstance();
        calendar.setTimeInMillis(memo.getTime());
        calendar.set(Calendar.YEAR, year);
        calendar.set(Calendar.MONTH, month);
        calendar.set(Calendar.DAY_OF_MONTH, day);
        memo.setTime(calendar.getTimeInMillis());
        bindEntry(getView(), memo);
    }

    /**
     * Replaces hour and minute only; seconds and milliseconds stay, so 09:15:42 picked as 18:05
     * becomes 18:05:42.
     */
    @Override
    public void onTimeChosen(int requestCode, TimePicker view, int hourOfDay, int minute) {
        final Memo memo = entryHost.getDiary();
        final Calendar calendar = Calendar.getInstance();
        calendar.setTimeInMillis(memo.getTime());
        calendar.set(Calendar.HOUR_OF_DAY, hourOfDay);
        calendar.set(Calendar.MINUTE, minute);
        memo.setTime(calendar.getTimeInMillis());
        bindEntry(getView(), memo);
    }
    /**
     * Does nothing once the fragment is detached; otherwise binds the memo passed in rather than
     * the host's.
     */
    @Override
    public void onRecordChanged(Memo newDiary) {
        final FragmentActivity activity = getActivity();
        if (activity == null) return;
        bindEntry(getView(), newDiary);
    }

    /**
     * Ignored; a change of the active state does not redraw the entry.
     */
    @Override
    public void onActiveChanged(boolean active) {

    }
}
