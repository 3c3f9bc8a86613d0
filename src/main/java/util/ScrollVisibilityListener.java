package util;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

/**
 * Reports the direction of each scroll step; steps without vertical movement report nothing.
 */
public abstract class ScrollVisibilityListener extends RecyclerView.OnScrollListener {

    @Override
    public void onScrolled(@NonNull RecyclerView recyclerView, int dx, int dy) {
        if (dy > 0) {
            onScrollDown();
        } else if (dy < 0) {
            onScrollUp();
        }
    }

    /** The list moves back toward its start. */
    public abstract void onScrollUp();

    /** The list moves toward its end. */
    public abstract void onScrollDown();
}
