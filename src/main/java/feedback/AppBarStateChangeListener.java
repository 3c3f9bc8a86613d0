package feedback;

import com.google.android.material.appbar.AppBarLayout;

/**
 * Reports the app bar's state only when it changes: 0 expanded, 1 collapsed, 2 in between.
 */
public abstract class AppBarStateChangeListener implements AppBarLayout.OnOffsetChangedListener {
	private static final int EXPANDED = 0;
	public static final int COLLAPSED = 1;
	private static final int BETWEEN = 2;

	// -1 until the first offset, so the first state is always reported.
	private int state = -1;

	@Override
	public final void onOffsetChanged(AppBarLayout appBarLayout, int verticalOffset) {
		int newState;
		if (verticalOffset == 0) {
			newState = EXPANDED;
		} else if (Math.abs(verticalOffset) >= appBarLayout.getTotalScrollRange()) {
			newState = COLLAPSED;
		} else {
			newState = BETWEEN;
		}
		if (newState != state) {
			state = newState;
			onStateChanged(appBarLayout, newState);
		}
	}

	public abstract void onStateChanged(AppBarLayout appBarLayout, int state);
}
