package com.ixtazo.twpublishing.ui.to;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.database.sqlite.SQLiteDatabase;
import android.view.View;
import android.view.ViewGroup;
import android.widget.HorizontalScrollView;

import com.ixtazo.twpublishing.R;
import com.ixtazo.twpublishing.api.TWKiosqueManager;
import com.ixtazo.twpublishing.api.TestSupport;
import com.ixtazo.twpublishing.api.model.TWKiosquePublication;
import com.ixtazo.twpublishing.helper.PublicationHelper;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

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

    /**
     * The supplement's cover in the row, built again without the supplement stored.
     */
    private static View missingSupplement(SideMenuMainActivity activity) throws Exception {
        HorizontalScrollView row = activity.findViewById(R.id.horizontalKiosqueScrollView);
        TestSupport.waitFor(() -> row.getChildCount() > 0);
        SQLiteDatabase.openDatabase(activity.getDatabasePath("twpublishing.db").getPath(), null, 0)
                .delete("CONTENT_PACKAGE_PUBLICATION", "PUBLICATION_ID=?", new String[]{"1033"});
        row.removeAllViews();
        TWKiosqueManager.getInstance(activity).refreshKiosquePublications();
        TestSupport.waitFor(() -> row.getChildCount() > 0);
        View supplement = ((ViewGroup) row.getChildAt(0)).getChildAt(2);
        assertEquals(1033, ((TWKiosquePublication) supplement.getTag()).publicationId);
        return supplement;
    }

    @Test
    public void supplementMissingLocallyOpensOnTheTapAfterItsListCame() throws Exception {
        SideMenuMainActivity activity = Robolectric.buildActivity(SideMenuMainActivity.class).setup().get();
        HorizontalScrollView row = activity.findViewById(R.id.horizontalKiosqueScrollView);
        missingSupplement(activity).performClick();
        TestSupport.waitFor(() -> PublicationHelper.publicationForPublicationId(1033, activity) != null);
        ((ViewGroup) row.getChildAt(0)).getChildAt(2).performClick();
        // Its download dialog, then its reader
        TestSupport.waitFor(() -> activity.getCurrentlyOpenedPublicationType() != null);
    }

    @Test
    public void leavingBeforeTheSupplementsListCame() throws Exception {
        ActivityController<SideMenuMainActivity> controller = Robolectric.buildActivity(SideMenuMainActivity.class).setup();
        missingSupplement(controller.get()).performClick();
        controller.pause().stop().destroy();
        TestSupport.waitFor(() -> PublicationHelper.publicationForPublicationId(1033, controller.get()) != null);
        // The answer, posted just after, reaches a fragment without its activity
        Thread.sleep(200);
        TestSupport.waitFor(() -> true);
    }
}
