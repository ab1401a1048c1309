/*
 * Stand-in for the pull-to-refresh list widget: a ListView with one header row at position 0,
 * which shows the text of the last refresh. Pulling the list down from its top, farther than the
 * header is tall, asks the listener to refresh.
 */
package com.markupartist.android.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.widget.ListView;
import android.widget.TextView;

public class PullToRefreshListView extends ListView {

	public interface OnRefreshListener {
		void onRefresh();
	}

	private final TextView header;
	private OnRefreshListener onRefreshListener;
	/** Where a pull from the top began, or -1 where none did. */
	private float pullStartY = -1;

	public PullToRefreshListView(Context context, AttributeSet attrs) {
		super(context, attrs);
		header = new TextView(context);
		header.setPadding(10, 20, 10, 20);
		header.setText("Pull down to refresh");
		addHeaderView(header, null, false);
	}

	public void setOnRefreshListener(OnRefreshListener onRefreshListener) {
		this.onRefreshListener = onRefreshListener;
	}

	public void onRefreshComplete(CharSequence lastUpdated) {
		header.setText(lastUpdated);
	}

	@Override
	public boolean onTouchEvent(MotionEvent event) {
		if (event.getAction() == MotionEvent.ACTION_DOWN) {
			pullStartY = getFirstVisiblePosition() == 0 && header.getTop() >= 0 ? event.getY() : -1;
		} else if (event.getAction() == MotionEvent.ACTION_UP) {
			if (pullStartY >= 0 && event.getY() - pullStartY > header.getHeight() && onRefreshListener != null) {
				onRefreshListener.onRefresh();
			}
			pullStartY = -1;
		}
		return super.onTouchEvent(event);
	}
}
