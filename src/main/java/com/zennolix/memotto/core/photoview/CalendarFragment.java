/*
 * Pairs a month calendar with a diary list, and on wide layouts a diary pager, all as child
 * fragments whose date range is the month of selected_. A detail_container view in the layout
 * turns on two-pane mode, which makes the list single-choice and adds the pager. Each month change
 * or calendar view creation rebuilds the list and pager for that month. A tapped date is mapped to
 * a list position and handed to the host activity, which must implement DiaryListCallbacks, while
 * selectPage moves the list, and in two-pane the pager, to a given position.
 */
package com.zennolix.memotto.core.photoview;

import com.zennolix.memotto.R;
import android.app.Activity;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;

import com.zennolix.memotto.drawable.IdResources;
import com.zennolix.memotto.app.ui.picker.DiaryCalendarAdapter;
import com.roomorama.caldroid.CaldroidFragment;
import com.roomorama.caldroid.CaldroidGridAdapter;
import com.roomorama.caldroid.CaldroidListener;

import java.util.Calendar;
import java.util.Date;

import androidx.fragment.app.FragmentTransaction;

import app.helper.DateUtils;

public class CalendarFragment extends BaseFragment implements DiaryPageCallback
{
	private CaldroidFragment caldroidFragment = null;
	private boolean useTwoPane = false;
	private DiaryListFragment diaryFragment_ = null;
	private com.zennolix.memotto.core.vc.viewer.DiaryPagerFragment pagerFragment_ = null;
	/**
	 * Any date inside the month to show; only its month is used to build the list and pager
	 * ranges.
	 */
	private Date selected_ = null;
	/**
	 * Last position passed to selectPage, -1 before any; single pane compares against it to spot a
	 * repeat.
	 */
	private int selectedPos_ = -1;
	private CaldroidListener calendarListener = new CaldroidListener()
	{
		public void onChangeMonth(int month, int year) {
			// The calendar reports months 1 to 12 (createCalendar adds 1 on the way in), so 1 is
			// taken off to go back to the 0-based month.
			selected_ = DateUtils.dateOf(year, month - 1, 1);
			diaryFragment_ = createDiaryList(useTwoPane);

			if (useTwoPane) {
				pagerFragment_ = createDetailFragment();
			}
		}

		// Runs once the calendar's own view exists; rebuilds the list, and in two-pane creates the
		// pager, which createView does not do.
		public void onCaldroidViewCreated() {
			diaryFragment_ = createDiaryList(useTwoPane);

			if (useTwoPane)
				pagerFragment_ = createDetailFragment();
		}

		public void onLongClickDate(Date date, View view)
		{
		}

		public void onSelectDate(Date date, View view)
		{
			// In single pane a first tap on a date only checks its row; see selectPage.
			showDiaryForDate(date);
		}
	};

	/**
	 * Stands in before attach and after detach so showDiaryForDate never calls into a gone
	 * activity.
	 */
	private static DiaryListCallbacks NO_OP_LISTENER = new DiaryListCallbacks() {
		@Override
		public void onPositionSelected(int position) {
		}

		@Override
		public void onFilterChanged(Bundle args) {
		}
	};

	DiaryListCallbacks callbacks = NO_OP_LISTENER;

	/**
	 * Two-pane moves the pager and checks the row every time; in single pane a repeat of the last
	 * position opens the diary, e.g. selecting 3 twice opens entry 3 on the second call.
	 */
	public void selectPage(int pos)
	{
		if (useTwoPane) {
			this.pagerFragment_.selectPage(pos, true);
			this.diaryFragment_.setItemChecked(pos, true);
		}
		else if (this.selectedPos_ == pos) {
			this.diaryFragment_.openDiary(pos);
		} else {
			this.diaryFragment_.setItemChecked(pos, true);
		}
		this.selectedPos_ = pos;
	}

	@Override
	public void onAttach(Activity activity) {
		super.onAttach(activity);

		if (!(activity instanceof DiaryListCallbacks)) {
			throw new IllegalStateException("Activity must implement DiaryListCallbacks.");
		}

		this.callbacks = ((DiaryListCallbacks)activity);
	}

	@Override
	public void onDetach()
	{
		super.onDetach();
		this.callbacks = NO_OP_LISTENER;
	}

	@Override
	public void onSaveInstanceState(Bundle args)
	{
		super.onSaveInstanceState(args);

		// Saved under the same key createCalendar restores from; the two strings must match.
		if (this.caldroidFragment != null) {
			this.caldroidFragment.saveStatesToKey(args, "CALDROID_SAVED_STATE");
		}
	}

	@Override
	public void restoreState(Bundle args) {
	}

	private DiaryListFragment createDiaryList(boolean asTwoPane)
	{
		DiaryListFragment diaryList = new DiaryListFragment();

		Bundle args = new Bundle();
		// from is the start of selected_'s month and to is the day after its last day, so a date
		// in March gives March 1 up to April 1.
		Date month = DateUtils.startOfMonth(this.selected_);
		Date endOfMonth = DateUtils.endOfMonth(this.selected_);
		Date nextMonth = DateUtils.nextDay(endOfMonth);
		args.putLong("from", month.getTime());
		args.putLong("to", nextMonth.getTime());
		// Two-pane lists use single choice so setItemChecked can mark the shown row.
		args.putInt("choiceMode",   asTwoPane ? ListView.CHOICE_MODE_SINGLE : ListView.CHOICE_MODE_NONE);

		diaryList.setArguments(args);

		FragmentTransaction ft = getChildFragmentManager().beginTransaction();
		ft.replace(IdResources.list_container, diaryList);
		ft.commit();

		return diaryList;
	}

	@Override
	protected View createView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
	{
		View v = inflater.inflate(R.layout.fragment_calendar, container, false);

		// selected_ must be set before createCalendar, which reads it for the initial month and
		// year.
		this.selected_ = DateUtils.truncateToDay(DateUtils.now());
		this.caldroidFragment = createCalendar(savedInstanceState);

		// Only layouts with a detail_container view get two-pane; the flag must be set before the
		// list is built because it fixes the choice mode.
		if (v.findViewById(IdResources.detail_container) != null) {
			this.useTwoPane = true;
		}
		this.diaryFragment_ = createDiaryList(this.useTwoPane);

		return v;
	}

	private com.zennolix.memotto.core.vc.viewer.DiaryPagerFragment createDetailFragment()
	{
		com.zennolix.memotto.core.vc.viewer.DiaryPagerFragment pagerFragment = new com.zennolix.memotto.core.vc.viewer.DiaryPagerFragment();

		Bundle args = new Bundle();

		Date month = DateUtils.startOfMonth(this.selected_);
		Date endOfMonth = DateUtils.endOfMonth(this.selected_);
		Date nextMonth = DateUtils.nextDay(endOfMonth);
		args.putLong("from", month.getTime());
		args.putLong("to", nextMonth.getTime());
		args.putInt("pos", 0);

		pagerFragment.setArguments(args);

		FragmentTransaction ft = getChildFragmentManager().beginTransaction();
		ft.replace(IdResources.detail_container, pagerFragment);
		ft.commit();

		return pagerFragment;
	}

	private CaldroidFragment createCalendar(Bundle savedState)
	{
		CalendarGridFragment calendar = new CalendarGridFragment();
		calendar.setCaldroidListener(this.calendarListener);

		if (savedState != null) {
			calendar.restoreStatesFromKey(savedState, "CALDROID_SAVED_STATE");
		} else {
			Bundle args = new Bundle();
			Calendar cal = Calendar.getInstance();
			cal.setTime(this.selected_);
			// Calendar.MONTH is 0-based and the calendar expects 1 to 12, so 1 is added.
			args.putInt("month", cal.get(Calendar.MONTH) + 1);
			args.putInt("year", cal.get(Calendar.YEAR));
			args.putBoolean("enableSwipe", true);
			args.putBoolean("sixWeeksInCalendar", false);
			calendar.setArguments(args);
		}

		FragmentTransaction ft = getChildFragmentManager().beginTransaction();
		ft.replace(IdResources.cal_container, calendar);
		ft.commit();

		return calendar;
	}

	private void showDiaryForDate(Date date) {
		// A date with no entry yields -1 and nothing is reported.
		int pos = this.diaryFragment_.findPositionForDate(date);
		if (pos != -1)
			this.callbacks.onPositionSelected(pos);
	}

	public static class CalendarGridFragment extends CaldroidFragment
	{
		/**
		 * Swaps in a grid adapter that draws each day through DiaryCalendarAdapter.
		 */
		public CaldroidGridAdapter getNewDatesGridAdapter(int month, int year) {
			return new DiaryCalendarAdapter(getActivity(), month, year, getCaldroidData(),null);
		}
	}
}
