/*
 * Shows a horizontal row of four indicator views and marks the first count of them as selected, so
 * the row reflects how many passcode digits have been entered.
 */
package com.renberen.applock.widget;

import android.content.Context;
import android.content.res.TypedArray;
import android.util.AttributeSet;
import android.view.View;
import android.widget.LinearLayout;

import androidx.annotation.IntRange;
import androidx.annotation.Nullable;

import com.renberen.applock.R;


import java.util.ArrayList;
import java.util.List;

public class PasscodeView extends LinearLayout {

    public final List<View> passcodeViews = new ArrayList<>();

    public PasscodeView(Context context) {
        super(context);

        init(context, null);
    }

    public PasscodeView(Context context, @Nullable AttributeSet attrs) {
        super(context, attrs);

        init(context, attrs);
    }

    public PasscodeView(Context context, @Nullable AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);

        init(context, attrs);
    }

    public final void init(Context context, AttributeSet attrs) {
        setOrientation(LinearLayout.HORIZONTAL);

        int selectedCount = 0;

        if (null != attrs) {
            TypedArray ta = context.obtainStyledAttributes(attrs, R.styleable.PasscodeView);
            // Defaults to no selection.
            selectedCount = ta.getInt(R.styleable.PasscodeView_selectedCount, 0);
            ta.recycle();
        }

        inflate(context, R.layout.passcode_view, this);

        // Order matters, because setSelectedCount marks views from index 0 upward.
        passcodeViews.add(findViewById(R.id.passcode_1));
        passcodeViews.add(findViewById(R.id.passcode_2));
        passcodeViews.add(findViewById(R.id.passcode_3));
        passcodeViews.add(findViewById(R.id.passcode_4));

        // Applies the starting count from XML once the four views exist.
        setSelectedCount(selectedCount);
    }

    /**
     * Selects each index below count, so 2 selects the first two, 0 or any negative value clears
     * all, and 4 or more selects all four.
     */
    public void setSelectedCount(@IntRange(from = 0, to = 4) int count) {
        int size = passcodeViews.size();
        for (int i = 0; i < size; i++) {
            passcodeViews.get(i).setSelected(i < count);
        }
    }
}
