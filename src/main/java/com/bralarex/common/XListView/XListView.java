/*
 * Adds pull-down refresh and tap-or-pull-up load-more to a ListView. onInterceptTouchEvent records
 * where each gesture starts. onTouchEvent then grows the header by changing its top padding and
 * adds up upward drag while the last row shows. On release it decides whether to call onRefresh or
 * onLoadMore on the listener. The refreshing and loading flags block repeat calls until the owner
 * calls stopRefresh or stopLoadMore, and footer loading stays off until setPullLoadEnable(true).
 */
package com.bralarex.common.XListView;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.bralarex.e_freight_userr.R;

/**
 * A ListView with a pull-to-refresh header and a load-more footer. The header is hidden by a
 * negative top padding; pulling down past its height and releasing refreshes.
 */
public class XListView extends ListView {
	public interface IXListViewListener {
		void onRefresh();

		void onLoadMore();
	}

	private IXListViewListener listener;
	private View header, headerArrow, headerProgress, footerContent, footerProgress;
	private TextView headerHint, headerTime, footerHint;
	/**
	 * Full header height from the layout; it is also the release threshold for both refresh and
	 * pull-up loading.
	 */
	private int headerHeight;
	/**
	 * lastY is the previous raw Y of the gesture; pullUp adds up upward drag while the last row is
	 * showing.
	 */
	private float lastY, pullUp;
	/**
	 * pulling marks a gesture that moved the header, so its release can be turned into a cancel.
	 */
	private boolean refreshing, loading, pullLoad, pulling;

	public XListView(Context context) {
		super(context);
		init(context);
	}

	public XListView(Context context, AttributeSet attrs) {
		super(context, attrs);
		init(context);
	}

	private void init(Context context) {
		LayoutInflater inflater = LayoutInflater.from(context);
		header = inflater.inflate(R.layout.xlistview_header, null);
		headerArrow = header.findViewById(R.id.xlistview_header_arrow);
		headerProgress = header.findViewById(R.id.xlistview_header_progressbar);
		headerHint = (TextView) header.findViewById(R.id.xlistview_header_hint_textview);
		headerTime = (TextView) header.findViewById(R.id.xlistview_header_time);
		// Read before setHeaderHeight(0), which needs it to compute the padding that hides the
		// header.
		headerHeight = header.findViewById(R.id.xlistview_header_content).getLayoutParams().height;
		setHeaderHeight(0);
		// Not selectable, so taps on the header row do nothing.
		addHeaderView(header, null, false);

		View footer = inflater.inflate(R.layout.xlistview_footer, null);
		footerContent = footer.findViewById(R.id.xlistview_footer_content);
		footerProgress = footer.findViewById(R.id.xlistview_footer_progressbar);
		footerHint = (TextView) footer.findViewById(R.id.xlistview_footer_hint_textview);
		// A tap on the footer starts loading just as a long enough upward drag does.
		footerContent.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				startLoadMore();
			}
		});
		footerContent.setVisibility(GONE);
		addFooterView(footer, null, false);
	}

	public void setXListViewListener(IXListViewListener listener) {
		this.listener = listener;
	}

	public void setPullLoadEnable(boolean enable) {
		pullLoad = enable;
		footerContent.setVisibility(enable ? VISIBLE : GONE);
	}

	public void stopRefresh() {
		refreshing = false;
		setHeaderHeight(0);
		headerState(R.string.xlistview_header_hint_normal);
	}

	public void stopLoadMore() {
		loading = false;
		footerProgress.setVisibility(INVISIBLE);
		footerHint.setVisibility(VISIBLE);
		footerHint.setText(R.string.xlistview_footer_hint_normal);
	}

	public void setRefreshTime(String time) {
		headerTime.setText(time);
	}

	/**
	 * Visible header height: the top padding runs upward from -headerHeight, which means 0 px
	 * visible.
	 */
	private int headerVisible() {
		return header.getPaddingTop() + headerHeight;
	}

	private void setHeaderHeight(int height) {
		// Negative heights clamp to 0. With headerHeight 60, a height of 0 gives padding -60 and
		// hides the header; 90 gives padding 30, so the whole header shows with 30 px of space
		// above it.
		header.setPadding(0, Math.max(height, 0) - headerHeight, 0, 0);
	}

	private void headerState(int hint) {
		// Only the loading hint swaps the arrow for the spinner.
		boolean wait = hint == R.string.xlistview_header_hint_loading;
		headerHint.setText(hint);
		headerArrow.setVisibility(wait ? INVISIBLE : VISIBLE);
		headerProgress.setVisibility(wait ? VISIBLE : INVISIBLE);
	}

	private void startLoadMore() {
		// Ignored while footer loading is off or a load is running, so repeat taps can't call
		// onLoadMore again before stopLoadMore.
		if (!pullLoad || loading)
			return;
		loading = true;
		footerHint.setVisibility(INVISIBLE);
		footerProgress.setVisibility(VISIBLE);
		if (listener != null)
			listener.onLoadMore();
	}

	@Override
	public boolean onInterceptTouchEvent(MotionEvent ev) {
		if (ev.getAction() == MotionEvent.ACTION_DOWN) {
			// Set here because onTouchEvent handles no ACTION_DOWN, so each gesture starts with
			// fresh drag state.
			lastY = ev.getRawY();
			pullUp = 0;
			pulling = false;
		}
		return super.onInterceptTouchEvent(ev);
	}

	@Override
	public boolean onTouchEvent(MotionEvent ev) {
		switch (ev.getAction()) {
		case MotionEvent.ACTION_MOVE:
			// Positive dy means the finger moved down since the last event.
			float dy = ev.getRawY() - lastY;
			lastY = ev.getRawY();
			// The header follows the finger only at the top of the list and while no refresh runs.
			// The finger must be moving down, or the header must still be open so that dragging up
			// can shrink it.
			if (!refreshing && getFirstVisiblePosition() == 0 && (dy > 0 || headerVisible() > 0)) {
				// Drag is damped by 1.8. With headerHeight 60, a 90 px pull from closed shows 50
				// px and keeps the normal hint; a further 36 px reaches 70, past 60, and switches
				// to the ready hint.
				setHeaderHeight((int) (headerVisible() + dy / 1.8f));
				headerState(headerVisible() > headerHeight ? R.string.xlistview_header_hint_ready
						: R.string.xlistview_header_hint_normal);
				pulling = true;
				// Consuming the move keeps the list from scrolling during the pull.
				return true;
			} else if (pullLoad && !loading && getLastVisiblePosition() == getCount() - 1) {
				// Upward drag (negative dy) adds and downward drag subtracts, never going below 0.
				pullUp = Math.max(0, pullUp - dy);
				footerHint.setText(pullUp > headerHeight ? R.string.xlistview_footer_hint_ready
						: R.string.xlistview_footer_hint_normal);
			}
			break;
		case MotionEvent.ACTION_UP:
		case MotionEvent.ACTION_CANCEL:
			// Turns the release into a cancel for the list, so a pull does not also click a row.
			if (pulling)
				ev.setAction(MotionEvent.ACTION_CANCEL);
			pulling = false;
			// Released with more than the full header showing: the header snaps to exactly full
			// height and stays open until stopRefresh.
			if (!refreshing && headerVisible() > headerHeight) {
				refreshing = true;
				setHeaderHeight(headerHeight);
				headerState(R.string.xlistview_header_hint_loading);
				if (listener != null)
					listener.onRefresh();
			} else if (!refreshing) {
				// Short pull: the header collapses without refreshing.
				setHeaderHeight(0);
			}
			// An upward drag longer than headerHeight loads more on release; startLoadMore still
			// checks pullLoad and loading.
			if (pullUp > headerHeight)
				startLoadMore();
			else if (!loading)
				footerHint.setText(R.string.xlistview_footer_hint_normal);
			pullUp = 0;
		}
		return super.onTouchEvent(ev);
	}
}
