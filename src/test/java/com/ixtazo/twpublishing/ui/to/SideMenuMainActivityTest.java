package com.ixtazo.twpublishing.ui.to;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.widget.TextView;

import com.ixtazo.twpublishing.R;
import com.ixtazo.twpublishing.TWApplication;
import com.ixtazo.twpublishing.api.TestSupport;
import com.ixtazo.twpublishing.ui.SideMenuFragment;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class SideMenuMainActivityTest {

    @Before
    public void setUp() throws Exception {
        TestSupport.startServer();
    }

    @Test
    public void startFillsTheDatabaseAndShowsTheNewestEditionBesideTheSideMenu() throws Exception {
        SideMenuMainActivity activity = Robolectric.buildActivity(SideMenuMainActivity.class).setup().get();

        assertTrue(activity.getSupportFragmentManager().findFragmentById(R.id.side_menu_container) instanceof SideMenuFragment);
        TWCoverFragment cover = (TWCoverFragment) activity.getSupportFragmentManager().findFragmentById(R.id.home_container);
        TestSupport.waitFor(() -> cover.mContentPackageId != 0);

        assertEquals(103, cover.mContentPackageId);
        assertEquals("Het Dagblad Weekend 19 december 2026", ((TextView) activity.findViewById(R.id.txtCoverBarText)).getText().toString());
        assertEquals(4, ((TWApplication) activity.getApplication()).daoSession.getContentPackageDao().query(null, null, null, null, null).size());
    }
}
