/*
 * Builds a vertical numeric keypad from the dialpad_view layout, with ten digit buttons and
 * backspace and reset image buttons. init reads the XML attributes for digit labels, reset and
 * backspace visibility and key color, and reads the "lock_vibrate" preference. It then wires each
 * button to a handler. Each handler may play haptic feedback and then forwards the press to the
 * single DialpadListener; presses made before a listener is set are dropped. The setters change
 * colors and visibility after inflation.
 */
package com.renberen.applock.widget;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Color;
import android.util.AttributeSet;
import android.view.HapticFeedbackConstants;
import android.view.View;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.LinearLayout;

import androidx.annotation.Nullable;

import com.renberen.applock.R;

import java.util.ArrayList;
import java.util.List;

import util.AppPreferences;

public class DialpadView extends LinearLayout {

    public ImageButton backspaceButton;
    public ImageButton resetButton;
    public final List<Button> numberButtons = new ArrayList<>();
    public DialpadListener listener;
    /**
     * Default true; init replaces it with the lock_vibrate preference.
     */
    public boolean vibrateEnabled = true;

    public DialpadView(Context context) {
        super(context);

        init(context, null);
    }

    public DialpadView(Context context, @Nullable AttributeSet attrs) {
        super(context, attrs);

        init(context, attrs);
    }

    public DialpadView(Context context, @Nullable AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);

        init(context, attrs);
    }

    public final void init(Context context, AttributeSet attrs) {
        setOrientation(LinearLayout.VERTICAL);

        // These defaults apply when the view is created in code without attributes.
        boolean numberVisible = true;
        boolean resetVisible = false;
        boolean backspaceVisible = false;
        int itemColor = Color.WHITE;

        if (null != attrs) {
            TypedArray ta = context.obtainStyledAttributes(attrs, R.styleable.DialpadView);
            numberVisible = ta.getBoolean(R.styleable.DialpadView_showNumbers, true);
            resetVisible = ta.getBoolean(R.styleable.DialpadView_showReset, false);
            backspaceVisible = ta.getBoolean(R.styleable.DialpadView_showBackspace, false);
            itemColor = ta.getColor(R.styleable.DialpadView_keyColor, Color.WHITE);
            // recycle returns the TypedArray to its pool, so it must not be read afterwards.
            ta.recycle();
        }

        // Inflates the layout into this view, so the findViewById calls below find its buttons.
        inflate(context, R.layout.dialpad_view, this);

        // If reading the preference fails, vibration keeps its default instead of breaking view
        // creation.
        try {
            vibrateEnabled = AppPreferences.getInstance(context).getBoolean("lock_vibrate", vibrateEnabled);
        } catch (Exception e) {
            e.printStackTrace();
        }

        backspaceButton = findViewById(R.id.btn_backspace);
        resetButton = findViewById(R.id.btn_reset);

        // The list index equals the digit, with btn_0 at index 0.
        numberButtons.add(findViewById(R.id.btn_0));
        numberButtons.add(findViewById(R.id.btn_1));
        numberButtons.add(findViewById(R.id.btn_2));
        numberButtons.add(findViewById(R.id.btn_3));
        numberButtons.add(findViewById(R.id.btn_4));
        numberButtons.add(findViewById(R.id.btn_5));
        numberButtons.add(findViewById(R.id.btn_6));
        numberButtons.add(findViewById(R.id.btn_7));
        numberButtons.add(findViewById(R.id.btn_8));
        numberButtons.add(findViewById(R.id.btn_9));

        OnClickListener listener = this::onDigitClick;
        for (Button button : numberButtons) {
            // Each button's contentDescription holds its digit; hiding numbers blanks the text,
            // but the description still feeds onDigitClick.
            button.setText(numberVisible ? button.getContentDescription() : "");
            button.setTextColor(itemColor);
            button.setOnClickListener(listener);
        }

        // INVISIBLE rather than GONE keeps the hidden key's space, so the grid does not shift.
        backspaceButton.setVisibility(backspaceVisible ? VISIBLE : INVISIBLE);
        backspaceButton.setColorFilter(itemColor);
        backspaceButton.setOnClickListener(this::onBackspaceClick);

        resetButton.setVisibility(resetVisible ? VISIBLE : INVISIBLE);
        resetButton.setColorFilter(itemColor);
        resetButton.setOnClickListener(this::onResetClick);
    }

    private void onDigitClick(View v) {
        if (vibrateEnabled) {
            // The two ignore flags play the tick even when the view or system setting turns
            // haptics off, so only vibrateEnabled decides.
            performHapticFeedback(HapticFeedbackConstants.VIRTUAL_KEY,
                    HapticFeedbackConstants.FLAG_IGNORE_VIEW_SETTING | HapticFeedbackConstants.FLAG_IGNORE_GLOBAL_SETTING);
        }

        if (listener != null) {
            // Parses the digit from contentDescription, so "7" gives 7; the description must be an
            // integer string or parseInt throws.
            listener.onDigit(Integer.parseInt(String.valueOf(v.getContentDescription())));
        }
    }

    private void onBackspaceClick(View v) {
        if (vibrateEnabled) {
            performHapticFeedback(HapticFeedbackConstants.VIRTUAL_KEY,
                    HapticFeedbackConstants.FLAG_IGNORE_VIEW_SETTING | HapticFeedbackConstants.FLAG_IGNORE_GLOBAL_SETTING);
        }

        if (listener != null) {
            listener.onBackspace();
        }
    }

    private void onResetClick(View v) {
        if (vibrateEnabled) {
            performHapticFeedback(HapticFeedbackConstants.VIRTUAL_KEY,
                    HapticFeedbackConstants.FLAG_IGNORE_VIEW_SETTING | HapticFeedbackConstants.FLAG_IGNORE_GLOBAL_SETTING);
        }

        if (listener != null) {
            listener.onReset();
        }
    }

    public void setBackspaceColor(int color) {
        backspaceButton.setColorFilter(color);
    }

    public void setResetColor(int color) {
        resetButton.setColorFilter(color);
    }

    public void setNumberTextColor(int color) {
        for (Button button : numberButtons) {
            button.setTextColor(color);
        }
    }

    public void setBackspaceVisible(boolean visible) {
        backspaceButton.setVisibility(visible ? VISIBLE : INVISIBLE);
    }

    public void setResetVisible(boolean visible) {
        resetButton.setVisibility(visible ? VISIBLE : INVISIBLE);
    }

    /**
     * Holds one listener at a time; a later call replaces it, and null stops forwarding.
     */
    public void setOnButtonClickListener(DialpadListener listener) {
        this.listener = listener;
    }

    public interface DialpadListener {
        void onDigit(int number);

        void onBackspace();

        void onReset();
    }
}
