/*
 * Shows a Caldroid month calendar above a diary list and, when the layout has a detail container,
 * a diary pager beside them. Each time a month is shown, fresh list and pager child fragments are
 * built for that month's time range and replace the previous ones in their containers. Tapping a
 * date asks the current list for the row of that date and reports it to the host activity through
 * DiaryListCallbacks. selectedDate and selectedPosition are shared by these steps, and createView
 * sets selectedDate and isTwoPane before the first list is built.
 */
package com.zennolix.memotto.core.vc.list;

import com.zennolix.memotto.R;
import android.app.Activity;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import app.helper.DateUtils;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;

import com.zennolix.memotto.drawable.IdResources;
import com.zennolix.memotto.core.photoview.BaseFragment;
import com.zennolix.memotto.core.photoview.DiaryListCallbacks;
import com.zennolix.memotto.core.photoview.DiaryPageCallback;
import com.zennolix.memotto.core.vc.viewer.DiaryPagerFragment;
import com.roomorama.caldroid.CaldroidFragment;
import com.roomorama.caldroid.CaldroidGridAdapter;
import com.roomorama.caldroid.CaldroidListener;

import java.lang.reflect.Field;
import java.util.Calendar;
import java.util.Date;

public class CalendarDiaryListFragment extends BaseFragment implements DiaryPageCallback {

	/**
	 * Set once in createView from the inflated layout; it decides whether a pager is built and
	 * which choice mode the list gets.
	 */
	private boolean isTwoPane = false;

	private CaldroidFragment calendarFragment = null;
	private DiaryListFragment listFragment = null;
	private DiaryPagerFragment viewerFragment = null;

	/**
	 * -1 means no row is selected yet; each new list resets it, so a tap that lands on a fresh
	 * list only checks the row.
	 */
	private int selectedPosition = -1;
	private Date selectedDate;

	/**
	 * Holds the activity between onAttach and onDetach and a no-op object otherwise, so a date tap
	 * after detach reports nothing.
	 */
	DiaryListCallbacks callbacks = EMPTY_CALLBACKS;

	@Override
	public void selectPage(int position) {
		if (isTwoPane) {
			viewerFragment.selectPage(position, true);
			listFragment.setItemChecked(position,true);
		} else {
			if (selectedPosition == position) {
				listFragment.openDiary(position);
			} else {
				listFragment.setItemChecked(position,true);
			}
		}

		selectedPosition = position;
	}

	private CaldroidListener calendarListener = new CaldroidListener() {

		// the displayed month changed: reload the list (and detail) for it
		@Override
		public void onChangeMonth(int month, int year) {
			// Caldroid reports a 1-based month, so month - 1 undoes the +1 applied when the
			// calendar arguments are built; the date is the first of the month.
			selectedDate = DateUtils.dateOf(year, month-1, 1);

			listFragment = createListFragment(isTwoPane);
			if (isTwoPane) {
				viewerFragment = createDetailFragment();
			}
		}

		// a date was selected
		@Override
		public void onSelectDate(Date date, View view) {
			notifyDateSelected(date);
		}

		@Override
		public void onLongClickDate(Date date, View view) {
		}

		@Override
		public void onCaldroidViewCreated() {
			// Runs once Caldroid's view exists and replaces the list built in createView with one
			// for the same month.
			listFragment = createListFragment(isTwoPane);
			if (isTwoPane) {
				viewerFragment = createDetailFragment();
			}
		}
	};

	@Override
	public void onAttach(Activity activity) {
		super.onAttach(activity);
		if (!(activity instanceof DiaryListCallbacks)) {
			throw new IllegalStateException("Activity must implement DiaryListCallbacks.");
		}

		// The cast is safe only because of the check above; any other host fails at attach.
		this.callbacks = (DiaryListCallbacks) activity;
	}

	@Override
	public void onDetach() {
		super.onDetach();
		this.callbacks = EMPTY_CALLBACKS;
	}

	@Override
	public void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		// Before createView there is no calendar, so only the base state is saved.
		if (calendarFragment == null) {
			return;
		}

		// The key must match the one createCalendarFragment restores from.
		calendarFragment.saveStatesToKey(outState, "CALDROID_SAVED_STATE");
	}

	@Override
	public void restoreState(Bundle args) {
	}

	private DiaryListFragment createListFragment(boolean twoPane) {
		DiaryListFragment myListFragment = new DiaryListFragment();

		Bundle bundle = new Bundle();

		Date monthStart = DateUtils.startOfMonth(selectedDate);
		Date monthEnd = DateUtils.endOfMonth(selectedDate);

		// The range runs from the start of the month to the day after the month's last day, so
		// entries on the last day fall inside it.
		Date end = DateUtils.nextDay(monthEnd);
		long startTime = monthStart.getTime();
		long endTime = end.getTime();

		bundle.putLong("from", startTime);
		bundle.putLong("to", endTime);
		// Choice mode 1 in two-pane mode, 0 otherwise.
		bundle.putInt("choiceMode", twoPane ? 1 : 0);

		myListFragment.setArguments(bundle);
		// A new list has no selected row yet, so its first selection only checks a row.
		selectedPosition = -1;

		FragmentTransaction m  =
				getChildFragmentManager().beginTransaction();
		// replace removes any list already in the container, so only the latest month's list
		// stays.
		m.replace(IdResources.list_container, myListFragment);
		m.commit();

		return myListFragment;
	}

	@Override
	protected View createView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		View rootView = inflater.inflate(R.layout.fragment_calendar, container, false);

		// selectedDate has to be set here, before the calendar arguments and the first list read
		// it.
		selectedDate = DateUtils.truncateToDay(DateUtils.now());

		calendarFragment = createCalendarFragment(savedInstanceState);

		if (rootView.findViewById(IdResources.detail_container) != null) {
			// If the layout has a detail container, the fragment
			// runs in two-pane mode.
			isTwoPane = true;
		}

		// isTwoPane is known by now, so the first list gets the right choice mode.
		listFragment = createListFragment(isTwoPane);

		return rootView;
	}

	private DiaryPagerFragment createDetailFragment() {
		DiaryPagerFragment myDetailFragment = new DiaryPagerFragment();

		Bundle bundle = new Bundle();

		Date monthStart = DateUtils.startOfMonth(selectedDate);
		Date monthEnd = DateUtils.endOfMonth(selectedDate);

		Date end = DateUtils.nextDay(monthEnd);
		long startTime = monthStart.getTime();
		long endTime = end.getTime();

		bundle.putLong("from", startTime);
		bundle.putLong("to", endTime);
		// A new pager always starts at the month's first entry.
		bundle.putInt("pos", 0);

		myDetailFragment.setArguments(bundle);

		FragmentTransaction m  =
				getChildFragmentManager().beginTransaction();
		m.replace(IdResources.detail_container, myDetailFragment);
		m.commit();

		return myDetailFragment;
	}

	private CaldroidFragment createCalendarFragment(Bundle savedInstanceState) {
		CaldroidFragment myCalendarFragment = new CalendarCaldroidFragment();
		myCalendarFragment.setCaldroidListener(calendarListener);

		if (savedInstanceState != null) {
			// On recreation Caldroid restores its own month and settings instead of the arguments
			// below.
			myCalendarFragment.restoreStatesFromKey(savedInstanceState, "CALDROID_SAVED_STATE");
		} else {
			Bundle bundle = new Bundle();

			// Setup arguments
			Calendar cal = Calendar.getInstance();
			cal.setTime(selectedDate);
			// Calendar.MONTH is 0-based and Caldroid expects 1-based, hence the +1.
			bundle.putInt("month", cal.get(Calendar.MONTH)+1);
			bundle.putInt("year", cal.get(Calendar.YEAR));
			bundle.putBoolean("enableSwipe", true);
			bundle.putBoolean("sixWeeksInCalendar", false);

			myCalendarFragment.setArguments(bundle);
		}

		FragmentTransaction t = getChildFragmentManager().beginTransaction();
		t.replace(IdResources.cal_container, myCalendarFragment);
		t.commit();

		return myCalendarFragment;
	}

	private void notifyDateSelected(Date selectedDate) {
		// A result of -1 means the date has no entry in the list, and nothing is reported.
		int positionForDate = listFragment.findPositionForDate(selectedDate);
		if (positionForDate != -1) {
			// notify selected position
			callbacks.onPositionSelected(positionForDate);
		}
	}

	public static class CalendarCaldroidFragment extends CaldroidFragment {

		@Override
		public CaldroidGridAdapter getNewDatesGridAdapter(int month, int year) {
			return new CalendarDayAdapter(getActivity(), month, year, getCaldroidData(), null);
		}

		// Caldroid's onDetach clears the child FragmentManager, which androidx's Fragment still uses after it.
		@Override
		public void onDetach() {
			// The manager is read before super.onDetach and written back into Fragment's private
			// field afterwards; if the field cannot be found or set, detaching throws.
			FragmentManager children = getChildFragmentManager();
			super.onDetach();
			try {
				Field field = Fragment.class.getDeclaredField("mChildFragmentManager");
				field.setAccessible(true);
				field.set(this, children);
			} catch (ReflectiveOperationException e) {
				throw new RuntimeException(e);
			}
		}
	}


	/**
	 * No-op callbacks used while no activity is attached.
	 */
	private static DiaryListCallbacks EMPTY_CALLBACKS = new DiaryListCallbacks() {

		@Override
		public void onPositionSelected(int position) {}

		@Override
		public void onFilterChanged(Bundle args) {}

	};
}
