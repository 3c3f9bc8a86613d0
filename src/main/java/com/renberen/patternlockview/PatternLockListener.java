package com.renberen.patternlockview;

import android.graphics.Point;

import java.util.List;

/**
 * Events of a PatternLockView. Cells are Point(column, row), each 0 to 2.
 */
public interface PatternLockListener {

    /** The first cell of a new pattern was hit; the list holds it. */
    void onPatternStart(List<Point> pattern);

    /** Another cell was added to the pattern being drawn. */
    void onPatternProgress();

    /** The pattern was cleared. */
    void onPatternCleared();

    /** The finger was lifted; the list is a copy of the drawn cells in order. */
    void onPatternComplete(List<Point> pattern);
}
