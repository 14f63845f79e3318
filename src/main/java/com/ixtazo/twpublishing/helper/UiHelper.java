/*
 * Enlarges the area that catches touches for a small view by setting a TouchDelegate on an
 * ancestor view, either on all four sides or on the right side only.
 */
package com.ixtazo.twpublishing.helper;

import android.graphics.Rect;
import android.view.TouchDelegate;
import android.view.View;
import android.view.ViewGroup;

public class UiHelper {

    /**
     * Lets touches up to px pixels around the view reach it, through a TouchDelegate on root.
     */
    public static void extendTouchAreaAround(View root, View view, int px) {
        extendTouchArea(root, view, px, px, px, px);
    }

    public static void extendTouchAreaToRight(View root, View view, int px) {
        extendTouchArea(root, view, 0, 0, px, 0);
    }

    /**
     * The work is posted to root so that it runs after layout, when the view's bounds are known.
     * Root must be a ViewGroup that contains the view. A View holds only one TouchDelegate, so a
     * second call on the same root replaces the first.
     */
    private static void extendTouchArea(final View root, final View view, final int left, final int top, final int right, final int bottom) {
        root.post(new Runnable() {
            @Override
            public void run() {
                Rect rect = new Rect();
                view.getDrawingRect(rect);
                ((ViewGroup) root).offsetDescendantRectToMyCoords(view, rect);
                rect.left -= left;
                rect.top -= top;
                rect.right += right;
                rect.bottom += bottom;
                root.setTouchDelegate(new TouchDelegate(rect, view));
            }
        });
    }
}
