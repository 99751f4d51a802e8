package hk.com.dalnenor.imobility;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.widget.ListView;

/**
 * List whose rows swipe open: a horizontal swipe on a row hides its front view (R.id.rlayout) and
 * so reveals the back view laid under it; another swipe closes it. A tap is reported as a click on
 * the front view, or on the back view while the row is open.
 */
public class SwipeListView extends ListView {

	/**
	 * The action passed to onStartOpen: the back view is revealed.
	 */
	public static final int SWIPE_ACTION_REVEAL = 0;

	private SwipeListViewListener listener;
	private int touchSlop;
	private float downX;
	private float downY;
	private int downPosition = INVALID_POSITION;

	public SwipeListView(Context context, AttributeSet attrs) {
		super(context, attrs);
		touchSlop = ViewConfiguration.get(context).getScaledTouchSlop();
	}

	public void setSwipeListViewListener(SwipeListViewListener listener) {
		this.listener = listener;
	}

	@Override
	public boolean onTouchEvent(MotionEvent ev) {
		if (ev.getActionMasked() == MotionEvent.ACTION_DOWN) {
			downX = ev.getX();
			downY = ev.getY();
			downPosition = pointToPosition((int) downX, (int) downY);
		} else if (ev.getActionMasked() == MotionEvent.ACTION_UP && downPosition != INVALID_POSITION) {
			float dx = ev.getX() - downX;
			float dy = ev.getY() - downY;
			int position = downPosition;
			View row = getChildAt(position - getFirstVisiblePosition());
			boolean swipe = Math.abs(dx) > touchSlop * 3 && Math.abs(dx) > Math.abs(dy);
			boolean tap = Math.abs(dx) <= touchSlop && Math.abs(dy) <= touchSlop;
			if (row != null && (swipe || tap)) {
				// The list itself must neither click nor scroll on this gesture.
				MotionEvent cancel = MotionEvent.obtain(ev);
				cancel.setAction(MotionEvent.ACTION_CANCEL);
				super.onTouchEvent(cancel);
				cancel.recycle();
				if (swipe) {
					toggle(row, position, dx > 0);
				} else {
					performItemClick(row, position, getItemIdAtPosition(position));
				}
				return true;
			}
		}
		return super.onTouchEvent(ev);
	}

	@Override
	public boolean performItemClick(View view, int position, long id) {
		if (listener != null) {
			View front = view == null ? null : view.findViewById(R.id.rlayout);
			if (front != null && front.getVisibility() != View.VISIBLE) {
				listener.onClickBackView(position);
			} else {
				listener.onClickFrontView(position);
			}
		}
		return super.performItemClick(view, position, id);
	}

	private void toggle(View row, int position, boolean right) {
		View front = row.findViewById(R.id.rlayout);
		if (front == null) {
			return;
		}
		boolean open = front.getVisibility() == View.VISIBLE;
		if (listener != null) {
			if (open) {
				listener.onStartOpen(position, SWIPE_ACTION_REVEAL, right);
			} else {
				listener.onStartClose(position, right);
			}
		}
		front.setVisibility(open ? View.INVISIBLE : View.VISIBLE);
		if (listener != null) {
			if (open) {
				listener.onOpened(position, right);
			} else {
				listener.onClosed(position, right);
			}
		}
	}
}
