/*
 * Shows a status bar at the top of a RelativeLayout that slides in and out, plus a full-size
 * refresh spinner for progress. updateMessage, also reached through onProgress, sorts each
 * LabeledCount: a count of 0 drives the spinner, and any other count shows its label in the bar.
 * The slide moves the bar's top margin between minus its measured height and 0, in steps posted
 * every 50 ms that shrink each time. Only one posted task is tracked, in mRunnable and mHandler,
 * so each new post or cancelHandler call replaces or drops the previous one.
 */
package com.zennolix.libs0.p.widget;

import com.zennolix.memotto.R;
import android.annotation.SuppressLint;
import android.content.Context;
import android.content.res.Resources;
import android.os.Handler;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import app.messaging.MessageIntents;

import com.zennolix.libs0.keys.entity.LabeledCount;
import com.zennolix.memotto.drawable.DrawableRes;

public class MessageRelativeLayout extends RelativeLayout implements MessageIntents.Listener {

	private static final String TAG = MessageRelativeLayout.class.getSimpleName();

	// margin を動かす処理の間隔(ms)
	private static final long INTERVAL = 50;

	// 減衰率(0.8のとき一段毎に0.8倍する)
	private static final float DECAY = 0.8f;

	// margin の初期移動量
	private static final float INIT_DELTA = 0.3f;

	// 自動クローズまでの時間
	private static final long AUTO_CLOSE_DELAY = 3000;

	private LinearLayout mMessageContainer;
	private RelativeLayout.LayoutParams mMessageLayoutParams;
	private SwipeRefreshLayout mSwipeRefreshLayout;
	private TextView mMessageTextView;
	/**
	 * Bar height in pixels, refreshed on every layout. The hidden position is its negative, and it
	 * is 0 until the first layout.
	 */
	private int mMessageHeight;

	/**
	 * Read again when a slide finishes, so the auto-close decision uses whatever message is
	 * current then.
	 */
	private LabeledCount mMessage;

	/**
	 * mHandler is null whenever nothing is queued, which makes cancelHandler a no-op in that case.
	 */
	private Runnable mRunnable;
	private Handler mHandler;

	public MessageRelativeLayout(Context context) {
		super(context);

		// Built in code, so onFinishInflate never runs to build the children.
		init(context);
	}

	/**
	 * Inflated from XML: the children are built in onFinishInflate, so the fields stay null until
	 * then.
	 */
	public MessageRelativeLayout(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public MessageRelativeLayout(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
	}

	@SuppressLint("NewApi")
	public MessageRelativeLayout(
			Context context, AttributeSet attrs, int defStyle, int defStyleRes) {
		super(context, attrs, defStyle, defStyleRes);
	}

	@Override
	protected void onAttachedToWindow() {
		super.onAttachedToWindow();

		// Runs on a later looper turn, since hiding the bar needs mMessageHeight, which only
		// onLayout sets.
		postDelayedInitProcess();
	}

	@Override
	protected void onDetachedFromWindow() {
		super.onDetachedFromWindow();

		// Drops any pending slide or auto close so none runs on a detached view.
		cancelHandler();
	}

	@Override
	protected void onFinishInflate() {
		super.onFinishInflate();

		init(getContext());
	}

	@Override
	protected void onLayout(boolean changed, int l, int t, int r, int b) {
		super.onLayout(changed, l, t, r, b);

		mMessageHeight = mMessageContainer.getHeight();
	}

	@Override
	public void onProgress(LabeledCount message) {
		updateMessage(message);
	}

	public void startIndicator() {

		// The bar is hidden at once, without sliding, so only the spinner shows.
		changeMessageState(false);

		mSwipeRefreshLayout.setVisibility(View.VISIBLE);
		mSwipeRefreshLayout.setRefreshing(true);
	}

	public void stopIndicator() {

		mSwipeRefreshLayout.setRefreshing(false);
		mSwipeRefreshLayout.setVisibility(View.INVISIBLE);
	}

	public void updateMessage(LabeledCount message) {

		// Without this, a slide or auto close left from the previous message would keep moving the
		// bar.
		cancelHandler();

		mMessage = message;

		if (isProgress()) {

			// Only codes 0 to 99 spin: code 42 starts the spinner, while 100 or -1 stops it.
			if (inProgress())
				startIndicator();
			else
				stopIndicator();

			return;

		} else {

			stopIndicator();

			mMessageTextView.setText(mMessage.getLabel());

			// Counts 2 and 3 stay until tapped and get a close icon. Other non-zero counts close
			// themselves 3000 ms after sliding in.
			boolean hasCloseButton = !isAutoClose();

			setCloseButtonIcon(mMessageTextView, hasCloseButton);

			showMessageFrame();
		}
	}

	private boolean inProgress() {

		int code = mMessage.getCode();

		return (isProgress() && (0 <= code && code < 100));
	}

	private boolean isAutoClose() {

		return (!(mMessage.getCount() == 2 || mMessage.getCount() == 3));
	}

	private boolean isProgress() {

		return (mMessage.getCount() == 0);
	}

	private void changeMessageState(boolean visible) {

		int margin = visible ? 0 : -mMessageHeight;

		mMessageLayoutParams.topMargin = margin;
		mMessageContainer.setLayoutParams(mMessageLayoutParams);
	}

	private boolean changeMargin(final float decay) {

		int margin = mMessageLayoutParams.topMargin;

		// The step is a fraction of the bar height. With a height of 100 and decay 0.3 the step is
		// 30 px, and the cast truncates 19.2 to 19.
		int delta = (int) (mMessageHeight * decay);

		if (decay != 0 && delta == 0) {

			// 移動量が0のままだと処理が終了しないため、±1 に補正する
			delta = (decay < 0) ? -1 : 1;
		}
		margin += delta;

		boolean isFinished = false;

		// The comparison is strict, so finishing needs an overshoot. With height 100 and decay
		// 0.3, steps 30, 24, 19, 15 and 12 take -100 to exactly 0 without finishing. The next step
		// of 9 passes 0, gets clamped, and ends the slide.
		if (margin > 0) {
			margin = 0;
			isFinished = true;
		} else if (margin < -mMessageHeight) {
			margin = -mMessageHeight;
			isFinished = true;
		}

		mMessageLayoutParams.topMargin = margin;
		mMessageContainer.setLayoutParams(mMessageLayoutParams);

		return isFinished;
	}

	private void hideMessageFrame() {

		// A negative step moves the bar up, and isShow is false, so no auto close follows.
		postDelayedMoveProcess(false, -INIT_DELTA);
	}

	private void init(Context context) {

		mMessageContainer = new LinearLayout(context);
		mMessageLayoutParams = new RelativeLayout.LayoutParams(
				LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT);
		mMessageContainer.setLayoutParams(mMessageLayoutParams);
		mMessageContainer.setOrientation(LinearLayout.HORIZONTAL);
		addView(mMessageContainer);

		{
			mMessageTextView = new TextView(context);
			mMessageTextView.setLayoutParams(new LinearLayout.LayoutParams(
					LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT));

			Resources resources = context.getResources();

			int padding = resources.getDimensionPixelSize(R.dimen.cc_padding_large);
			int textColor = resources.getColor(R.color.cc_color_message_text);

			TextView target = mMessageTextView;

			target.setTextAppearance(context, android.R.style.TextAppearance_Medium);
			target.setTextColor(textColor);
			target.setBackgroundResource(DrawableRes.cc_message_rect);
			target.setGravity(Gravity.CENTER);
			target.setPadding(padding, padding, padding, padding);
			target.setClickable(true);

			target.setOnClickListener(new View.OnClickListener() {

				@Override
				public void onClick(View view) {

					// A tap hides the bar in any state, first dropping a pending auto close so it
					// cannot start a second hide.
					cancelHandler();
					hideMessageFrame();
				}
			});

			target.setText("Hello");

			mMessageContainer.addView(target);
		}

		{
			mSwipeRefreshLayout = new SwipeRefreshLayout(context);
			mSwipeRefreshLayout.setBackgroundResource(DrawableRes.cc_message_rect);
			mSwipeRefreshLayout.setColorSchemeResources(
					R.color.color2, R.color.color6, R.color.color3, R.color.color4);
			mSwipeRefreshLayout.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {

				@Override
				public void onRefresh() {
				}
			});
			// Disabled so no pull gesture starts. The spinner appears only through setRefreshing.
			mSwipeRefreshLayout.setEnabled(false);
			// This clickable child fills the spinner layout and takes touches while it is visible,
			// so they do not reach the views beneath.
			FrameLayout dummy = new FrameLayout(context);
			dummy.setClickable(true);
			mSwipeRefreshLayout.addView(dummy);

			// Fills the whole layout and is added after the bar, so it draws over it.
			mSwipeRefreshLayout.setLayoutParams(
					new RelativeLayout.LayoutParams(
							RelativeLayout.LayoutParams.MATCH_PARENT,
							RelativeLayout.LayoutParams.MATCH_PARENT));
			addView(mSwipeRefreshLayout);
		}
	}

	private void cancelHandler() {

		if (mHandler != null) {

			mHandler.removeCallbacks(mRunnable);
			mHandler = null;
		}
	}

	private void postDelayedInitProcess() {

		mRunnable = new Runnable() {

			@Override
			public void run() {

				changeMessageState(false);
				stopIndicator();

				mHandler = null;
			}
		};
		// The no-argument Handler binds to the calling thread's looper.
		mHandler = new Handler();
		mHandler.postDelayed(mRunnable, 0);
	}

	private void postDelayedMoveProcess(final boolean isShow, final float dy) {

		Object[] params = {
				dy
		};

		mRunnable = new Runnable() {

			@Override
			public void run() {

				Object[] params = {
						dy
				};

				// Each run moves one step. When the edge is reached the handler is cleared;
				// otherwise the next step is reposted with dy times 0.8.
				if (changeMargin(dy)) {

					mHandler = null;

					if (isShow && isAutoClose())
						reserveCloseMessage();

				} else {

					postDelayedMoveProcess(isShow, dy * DECAY);
				}
			}
		};
		mHandler = new Handler();
		mHandler.postDelayed(mRunnable, INTERVAL);
	}

	private void reserveCloseMessage() {

		mRunnable = new Runnable() {

			@Override
			public void run() {

				mHandler = null;

				hideMessageFrame();
			}
		};
		mHandler = new Handler();
		mHandler.postDelayed(mRunnable, AUTO_CLOSE_DELAY);
	}

	private void setCloseButtonIcon(TextView target, boolean hasCloseButton) {

		// A resource id of 0 clears the right-hand drawable.
		int closeIcon = hasCloseButton
				? DrawableRes.cc_ic_messagebar_close
				: 0;

		target.setCompoundDrawablesWithIntrinsicBounds(0, 0, closeIcon, 0);
	}

	private void showMessageFrame() {

		postDelayedMoveProcess(true, INIT_DELTA);
	}
}
