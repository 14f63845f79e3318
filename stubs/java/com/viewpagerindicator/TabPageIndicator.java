// Stand-in for ViewPagerIndicator's TabPageIndicator (the library isn't served for AndroidX).
package com.viewpagerindicator;

import android.content.Context;
import android.graphics.Color;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.widget.HorizontalScrollView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.viewpager.widget.PagerAdapter;
import androidx.viewpager.widget.ViewPager;

/**
 * A row of tabs, one per page of the pager's adapter, titled by getPageTitle; a tap selects that
 * page and the tab of the current page shows selected.
 */
public class TabPageIndicator extends HorizontalScrollView implements PageIndicator {

    /**
     * Colours are fixed here, whereas the library takes tab looks from its theme style.
     */
    private static final int SELECTED_BACKGROUND = Color.rgb(0x26, 0x32, 0x38);
    private static final int SELECTED_TEXT = Color.WHITE;
    private static final int NORMAL_BACKGROUND = Color.rgb(0xEE, 0xEE, 0xEE);
    private static final int NORMAL_TEXT = Color.rgb(0x21, 0x21, 0x21);

    private final LinearLayout mTabLayout;
    private ViewPager mViewPager;

    private final ViewPager.OnPageChangeListener mPageChangeListener = new ViewPager.SimpleOnPageChangeListener() {
        @Override
        public void onPageSelected(int position) {
            setCurrentItem(position);
        }
    };

    public TabPageIndicator(Context context, AttributeSet attrs) {
        super(context, attrs);
        setHorizontalScrollBarEnabled(false);
        mTabLayout = new LinearLayout(context);
        mTabLayout.setOrientation(LinearLayout.HORIZONTAL);
        addView(mTabLayout, new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.MATCH_PARENT));
    }

    @Override
    public void setViewPager(ViewPager view) {
        if (mViewPager != null) {
            mViewPager.removeOnPageChangeListener(mPageChangeListener);
        }
        mViewPager = view;
        view.addOnPageChangeListener(mPageChangeListener);
        notifyDataSetChanged();
    }

    /**
     * Rebuilds the tabs from the adapter.
     */
    private void notifyDataSetChanged() {
        mTabLayout.removeAllViews();
        PagerAdapter adapter = mViewPager.getAdapter();
        int padding = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 12, getResources().getDisplayMetrics());
        // A pager without an adapter fails here with a NullPointerException; the library throws
        // IllegalStateException instead.
        for (int i = 0; i < adapter.getCount(); i++) {
            final int position = i;
            CharSequence title = adapter.getPageTitle(i);
            TextView tab = new TextView(getContext());
            tab.setText(title != null ? title : "");
            tab.setGravity(Gravity.CENTER);
            tab.setPadding(padding, padding, padding, padding);
            tab.setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View v) {
                    mViewPager.setCurrentItem(position);
                }
            });
            mTabLayout.addView(tab, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.MATCH_PARENT));
        }
        setCurrentItem(mViewPager.getCurrentItem());
    }

    /**
     * Marks the tab of that page selected.
     */
    private void setCurrentItem(int item) {
        // Unlike the library, which also scrolls the selected tab into view, this stub only
        // recolours the tabs.
        for (int i = 0; i < mTabLayout.getChildCount(); i++) {
            TextView tab = (TextView) mTabLayout.getChildAt(i);
            boolean selected = i == item;
            tab.setSelected(selected);
            tab.setBackgroundColor(selected ? SELECTED_BACKGROUND : NORMAL_BACKGROUND);
            tab.setTextColor(selected ? SELECTED_TEXT : NORMAL_TEXT);
        }
    }
}
