/*
 * Drives a header row on an ExpandableListView from touch events through four states. A down
 * event, or the first move while the header is the first visible item, records startY. Later moves
 * compare the drag distance with the header's measured height to choose the state.
 * changeHeaderViewByState then shows the matching arrow, progress bar, tip text and top padding.
 * Once in REFRESHING the view ignores drags until onRefreshComplete is called.
 */
package com.gl.intelag;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ExpandableListView;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import java.text.SimpleDateFormat;
import java.util.Date;

/**
 * Expandable list with a pull-to-refresh header: pulling down further than the header's height
 * while the list is at its top and then releasing calls onRefresh.
 */
public class RTPullListView extends ExpandableListView {
	private static final int DONE = 0;
	private static final int PULL_TO_REFRESH = 1;
	private static final int RELEASE_TO_REFRESH = 2;
	private static final int REFRESHING = 3;

	private View headView;
	private ImageView arrowImageView;
	private ProgressBar progressBar;
	private TextView tipsTextview;
	private TextView lastUpdatedTextView;
	private int headContentHeight;
	private int startY;
	private boolean isRecorded = false;
	private int state = DONE;
	private OnRefreshListener refreshListener;

	public interface OnRefreshListener {
		void onRefresh();
	}

	public RTPullListView(Context context, AttributeSet attrs) {
		super(context, attrs);
		headView = LayoutInflater.from(context).inflate(R.layout.pulllist_head, null);
		arrowImageView = (ImageView) headView.findViewById(R.id.head_arrowImageView);
		progressBar = (ProgressBar) headView.findViewById(R.id.head_progressBar);
		tipsTextview = (TextView) headView.findViewById(R.id.head_tipsTextView);
		lastUpdatedTextView = (TextView) headView.findViewById(R.id.head_lastUpdatedTextView);

		headView.measure(MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED),
				MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED));
		// Measured with unspecified specs so the header's natural height is known before any
		// layout. That height is both the refresh threshold and the negative padding that hides
		// the header.
		headContentHeight = headView.getMeasuredHeight();
		// Added as a non-selectable header, so it is list position 0, and
		// getFirstVisiblePosition() == 0 means the list is scrolled to its top.
		addHeaderView(headView, null, false);
		changeHeaderViewByState();
	}

	public void setonRefreshListener(OnRefreshListener refreshListener) {
		this.refreshListener = refreshListener;
	}

	/**
	 * The listener's owner must call this when loading ends; until then REFRESHING blocks new
	 * pulls. It also stamps the current time into the header.
	 */
	public void onRefreshComplete() {
		state = DONE;
		lastUpdatedTextView.setText("最近更新:" + new SimpleDateFormat("yyyy-MM-dd HH:mm").format(new Date()));
		changeHeaderViewByState();
	}

	public void setSelectionfoot() {
		setSelection(getCount() - 1);
	}

	@Override
	public boolean onTouchEvent(MotionEvent event) {
		switch (event.getAction()) {
		case MotionEvent.ACTION_DOWN:
			if (getFirstVisiblePosition() == 0) {
				isRecorded = true;
				startY = (int) event.getY();
			}
			break;
		case MotionEvent.ACTION_MOVE:
			int tempY = (int) event.getY();
			// A row that took the down event leaves the start to the first move seen here.
			if (!isRecorded && getFirstVisiblePosition() == 0) {
				isRecorded = true;
				startY = tempY;
			}
			if (isRecorded && state != REFRESHING) {
				// Example with a header 80 px high and startY 10: a move to 60 gives pull 50,
				// PULL_TO_REFRESH and top padding -30, so 50 px of header show. A move to 110
				// gives pull 100, RELEASE_TO_REFRESH and padding 20.
				int pull = tempY - startY;
				if (pull >= headContentHeight) {
					state = RELEASE_TO_REFRESH;
				} else if (pull > 0) {
					state = PULL_TO_REFRESH;
				} else {
					state = DONE;
				}
				changeHeaderViewByState();
				// DONE is skipped because changeHeaderViewByState has already set the padding that
				// hides the header.
				if (state != DONE) {
					headView.setPadding(0, pull - headContentHeight, 0, 0);
				}
			}
			break;
		case MotionEvent.ACTION_UP:
		case MotionEvent.ACTION_CANCEL:
			// A cancel, or lifting the finger before the threshold, starts no refresh; the header
			// collapses unless a refresh is already running.
			if (state == RELEASE_TO_REFRESH && event.getAction() == MotionEvent.ACTION_UP) {
				state = REFRESHING;
				changeHeaderViewByState();
				if (refreshListener != null) {
					refreshListener.onRefresh();
				}
			} else if (state != REFRESHING) {
				state = DONE;
				changeHeaderViewByState();
			}
			isRecorded = false;
			break;
		}
		// The parent still gets every event, so normal list scrolling keeps working alongside the
		// pull.
		return super.onTouchEvent(event);
	}

	private void changeHeaderViewByState() {
		switch (state) {
		case RELEASE_TO_REFRESH:
			arrowImageView.setVisibility(View.VISIBLE);
			arrowImageView.setRotation(180);
			progressBar.setVisibility(View.GONE);
			tipsTextview.setText(R.string.release_to_refresh);
			break;
		case PULL_TO_REFRESH:
			arrowImageView.setVisibility(View.VISIBLE);
			arrowImageView.setRotation(0);
			progressBar.setVisibility(View.GONE);
			tipsTextview.setText(R.string.pull_to_refresh);
			break;
		case REFRESHING:
			// Zero padding shows the whole header while the refresh runs.
			headView.setPadding(0, 0, 0, 0);
			arrowImageView.setVisibility(View.GONE);
			progressBar.setVisibility(View.VISIBLE);
			tipsTextview.setText(R.string.refreshing);
			break;
		default:
			headView.setPadding(0, -headContentHeight, 0, 0);
			arrowImageView.setVisibility(View.VISIBLE);
			arrowImageView.setRotation(0);
			progressBar.setVisibility(View.GONE);
			tipsTextview.setText(R.string.pull_to_refresh);
			break;
		}
	}
}
