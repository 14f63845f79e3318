// Stand-in for ViewPagerIndicator's PageIndicator (the library isn't served for AndroidX).
package com.viewpagerindicator;

import androidx.viewpager.widget.ViewPager;

public interface PageIndicator {
    void setViewPager(ViewPager view);
}
