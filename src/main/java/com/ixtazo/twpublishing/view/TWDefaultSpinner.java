/*
 * Provides only the constructor used for layout inflation, so this spinner can't be built from a
 * context alone.
 */
package com.ixtazo.twpublishing.view;

import android.content.Context;
import android.util.AttributeSet;

import androidx.appcompat.widget.AppCompatSpinner;

/**
 * The header's spinner, made from XML.
 */
public class TWDefaultSpinner extends AppCompatSpinner {

    public TWDefaultSpinner(Context context, AttributeSet attrs) {
        super(context, attrs);
    }
}
