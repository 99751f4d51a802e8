/*
 * Declares the events a swipeable list reports: items opening, closing and moving, taps on front
 * or back views, dismissals, choice mode starting, changing and ending, and reaching the first or
 * last item; onChangeSwipeMode returns a swipe mode per position.
 */
package hk.com.dalnenor.imobility;

/**
 * Callback methods to be invoked when the list is scrolling or items where swiped
 */
public interface SwipeListViewListener {

	public void onOpened(int position, boolean toRight);

	public void onClosed(int position, boolean fromRight);

	public void onListChanged();

	public void onLastListItem();
	public void onFirstListItem();
	
	public void onMove(int position, float x);

	public void onStartOpen(int position, int action, boolean right);

	public void onStartClose(int position, boolean right);

	public void onClickFrontView(int position);

	public void onClickBackView(int position);

	public void onDismiss(int[] reverseSortedPositions);

	public void onChoiceChanged(int position, boolean selected);

	public void onChoiceStarted();

	public void onChoiceEnded();

	public int onChangeSwipeMode(int position);

}
