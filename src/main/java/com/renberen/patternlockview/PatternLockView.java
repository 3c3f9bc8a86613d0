/*
 * Turns touch events into an ordered list of grid cells and draws them over a 3x3 dot grid.
 * onTouchEvent starts, extends, finishes or cancels a stroke. addCellAt finds cells through the
 * same cellCenterX and cellCenterY geometry that onDraw uses, so hits line up with the drawn dots.
 * The pattern, inProgress and the last touch point are shared between touch handling and drawing,
 * and each handled touch ends in invalidate. Listeners get copies of the pattern, so later changes
 * here don't reach them.
 */
package com.renberen.patternlockview;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.Point;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;

import androidx.annotation.Nullable;
import androidx.preference.PreferenceManager;

import java.util.ArrayList;
import java.util.List;

/**
 * A 3x3 grid of dots. Dragging across them draws a pattern of Point(column, row) cells that is
 * reported to the listeners. The path and the hit dots are drawn only while the preference
 * "lock_show_path" (default true) is on; it is read when the view is created.
 */
public class PatternLockView extends View {

    public static final int SIZE = 3;

    /**
     * Cells in the order they were hit, each at most once; a new touch-down or a cancel clears it.
     */
    public final List<Point> pattern = new ArrayList<>();
    public final List<PatternLockListener> listeners = new ArrayList<>();
    public final Paint dotPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    public final Paint pathPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    public final Path path = new Path();
    public boolean inProgress;
    public boolean showPath;
    /**
     * Last touch point; while a stroke is in progress the drawn line runs on from the last cell to
     * here.
     */
    public float touchX;
    public float touchY;

    public PatternLockView(Context context) {
        super(context);
        init(context);
    }

    public PatternLockView(Context context, @Nullable AttributeSet attrs) {
        super(context, attrs);
        init(context);
    }

    public PatternLockView(Context context, @Nullable AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        init(context);
    }

    public final void init(Context context) {
        dotPaint.setColor(Color.WHITE);
        pathPaint.setColor(Color.WHITE);
        // Alpha 160 of 255 leaves the line partly transparent over the dots.
        pathPaint.setAlpha(160);
        pathPaint.setStyle(Paint.Style.STROKE);
        pathPaint.setStrokeCap(Paint.Cap.ROUND);
        pathPaint.setStrokeJoin(Paint.Join.ROUND);
        // Read only here, so a changed preference applies only to views created afterwards.
        showPath = PreferenceManager.getDefaultSharedPreferences(context)
                .getBoolean("lock_show_path", true);
    }

    public void addListener(PatternLockListener listener) {
        listeners.add(listener);
    }

    /**
     * True from the touch that starts a stroke until the finger is lifted.
     */
    public boolean isInProgress() {
        return inProgress;
    }

    /**
     * Removes the drawn pattern and tells the listeners.
     */
    public void clearPattern() {
        pattern.clear();
        inProgress = false;
        invalidate();
        for (PatternLockListener listener : listeners) listener.onPatternCleared();
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        // Asks for a 280dp square, 840 px at density 3; resolveSize keeps it unless the parent's
        // spec is exact or smaller.
        int size = (int) (280 * getResources().getDisplayMetrics().density);
        setMeasuredDimension(resolveSize(size, widthMeasureSpec), resolveSize(size, heightMeasureSpec));
    }

    /** Side of one cell; the grid is the largest centred square inside the padding. */
    public final float cellSize() {
        int width = getWidth() - getPaddingLeft() - getPaddingRight();
        int height = getHeight() - getPaddingTop() - getPaddingBottom();
        // A 300x240 content area gives cells of 80: the smaller side divided by 3.
        return Math.min(width, height) / (float) SIZE;
    }

    public final float cellCenterX(int column) {
        float cell = cellSize();
        int width = getWidth() - getPaddingLeft() - getPaddingRight();
        // Centres the three-cell square along the longer side: with width 300 and cell 80 there
        // are 30 px spare on each side (plus left padding), so column 0 centres at 70 and column 2
        // at 230.
        return getPaddingLeft() + (width - cell * SIZE) / 2 + cell * (column + 0.5f);
    }

    public final float cellCenterY(int row) {
        float cell = cellSize();
        int height = getHeight() - getPaddingTop() - getPaddingBottom();
        return getPaddingTop() + (height - cell * SIZE) / 2 + cell * (row + 0.5f);
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        touchX = event.getX();
        touchY = event.getY();
        switch (event.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                // A new stroke over a finished pattern clears it first, which also fires
                // onPatternCleared.
                if (!pattern.isEmpty()) clearPattern();
                inProgress = true;
                addCellAt(touchX, touchY);
                break;
            case MotionEvent.ACTION_MOVE:
                addCellAt(touchX, touchY);
                break;
            case MotionEvent.ACTION_UP:
                inProgress = false;
                // A lift that hit no cell reports nothing.
                if (!pattern.isEmpty()) {
                    for (PatternLockListener listener : listeners) {
                        listener.onPatternComplete(new ArrayList<>(pattern));
                    }
                }
                break;
            case MotionEvent.ACTION_CANCEL:
                clearPattern();
                break;
            default:
                // Other actions, such as extra pointers, are not consumed and cause no redraw.
                return false;
        }
        invalidate();
        return true;
    }

    /**
     * Adds the cell whose dot is near (x, y), if it is not in the pattern yet.
     */
    public final void addCellAt(float x, float y) {
        float cell = cellSize();
        for (int row = 0; row < SIZE; row++) {
            for (int column = 0; column < SIZE; column++) {
                // The hit radius is 0.35 of a cell, so with cells of 80 a touch must be within 28
                // px of a dot. Touches in the gaps pick nothing, and cells the finger passes
                // between hits are not filled in.
                if (Math.hypot(x - cellCenterX(column), y - cellCenterY(row)) > cell * 0.35f) {
                    continue;
                }
                Point point = new Point(column, row);
                // Stopping on a repeated cell is enough: two radii of 0.35 are less than the
                // one-cell spacing, so no other dot can match the same touch.
                if (pattern.contains(point)) return;
                // Taken before the add, so only the first cell of a stroke fires onPatternStart
                // and each later one fires onPatternProgress.
                boolean started = pattern.isEmpty();
                pattern.add(point);
                for (PatternLockListener listener : listeners) {
                    if (started) {
                        listener.onPatternStart(new ArrayList<>(pattern));
                    } else {
                        listener.onPatternProgress();
                    }
                }
                return;
            }
        }
    }

    @Override
    protected void onDraw(Canvas canvas) {
        float cell = cellSize();
        for (int row = 0; row < SIZE; row++) {
            for (int column = 0; column < SIZE; column++) {
                // Hit dots grow to twice the radius only while the path is shown, so a hidden-path
                // grid gives no sign of which dots were hit.
                boolean hit = showPath && pattern.contains(new Point(column, row));
                canvas.drawCircle(cellCenterX(column), cellCenterY(row),
                        cell * (hit ? 0.12f : 0.06f), dotPaint);
            }
        }
        if (!showPath || pattern.isEmpty()) return;

        path.reset();
        for (int i = 0; i < pattern.size(); i++) {
            Point point = pattern.get(i);
            if (i == 0) {
                path.moveTo(cellCenterX(point.x), cellCenterY(point.y));
            } else {
                path.lineTo(cellCenterX(point.x), cellCenterY(point.y));
            }
        }
        // While the finger is down the line trails from the last cell to it; after the lift it
        // ends at the last cell.
        if (inProgress) path.lineTo(touchX, touchY);
        // The stroke width follows the cell size, so cells of 80 give a 4 px line.
        pathPaint.setStrokeWidth(cell * 0.05f);
        canvas.drawPath(path, pathPaint);
    }
}
