package com.ixtazo.twpublishing.ui.to;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.view.ViewGroup;
import android.widget.HorizontalScrollView;

import com.ixtazo.twpublishing.R;
import com.ixtazo.twpublishing.api.TestSupport;
import com.ixtazo.twpublishing.api.model.TWKiosquePublication;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class TWCoverKiosqueFragmentTest {

    @Before
    public void setUp() throws Exception {
        TestSupport.startServer();
        TestSupport.setSetting("getHomeStyle", "2");
    }

    @Test
    public void kiosqueRowShowsTheServersPublicationsAndATapOpensTheEdition() throws Exception {
        SideMenuMainActivity activity = Robolectric.buildActivity(SideMenuMainActivity.class).setup().get();
        TWCoverKiosqueFragment cover = (TWCoverKiosqueFragment) activity.getSupportFragmentManager().findFragmentById(R.id.home_container);
        HorizontalScrollView row = activity.findViewById(R.id.horizontalKiosqueScrollView);
        TestSupport.waitFor(() -> cover.mContentPackageId == 103 && row.getChildCount() > 0);

        // The server lists the newest three editions' main publications and supplements.
        ViewGroup covers = (ViewGroup) row.getChildAt(0);
        assertEquals(8, covers.getChildCount());
        TWKiosquePublication weekend = (TWKiosquePublication) covers.getChildAt(1).getTag();
        assertEquals(1031, weekend.publicationId);

        covers.getChildAt(1).performClick();
        TestSupport.waitFor(() -> activity.getSupportFragmentManager().findFragmentByTag("edition") != null);
        assertTrue(activity.getSupportFragmentManager().findFragmentByTag("edition").isAdded());
    }
}
