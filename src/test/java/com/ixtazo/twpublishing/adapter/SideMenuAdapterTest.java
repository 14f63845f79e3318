/*
 * Builds a SideMenuAdapter with one row that holds only a multi-day supplement not yet in the
 * local store. It draws that row, checks the cover badge, then taps the cover. The test passes
 * only when the adapter, after getting the supplement's data from the local server, reports it
 * through the one-argument onSupplementClicked.
 */
package com.ixtazo.twpublishing.adapter;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import com.ixtazo.twpublishing.R;
import com.ixtazo.twpublishing.api.TestSupport;
import com.ixtazo.twpublishing.api.model.TWNonExpiredShelfPublicationObject;
import com.ixtazo.twpublishing.dao.ContentPackage;
import com.ixtazo.twpublishing.dao.ContentPackagePublication;
import com.ixtazo.twpublishing.helper.PublicationHelper;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class SideMenuAdapterTest {

    @Before
    public void setUp() throws Exception {
        // Points the app at the local server, which the tap later needs in order to fetch the
        // edition.
        TestSupport.startServer();
    }

    /**
     * A multi-day supplement not stored yet shows its badge; a tap stores its edition's
     * publications first and then opens it.
     */
    @Test
    public void multiDaySupplementNotStoredIsFetchedBeforeItOpens() throws Exception {
        Context context = RuntimeEnvironment.getApplication();
        // Precondition: publication 1035 is not stored yet. The rest of the test depends on that.
        assertNull(PublicationHelper.publicationForPublicationId(1035, context));

        TWNonExpiredShelfPublicationObject shelf = new TWNonExpiredShelfPublicationObject();
        shelf.publicationId = 1035;
        shelf.contentPackageId = 103;
        shelf.publicationName = "Kerstgids";
        shelf.thumbnailPublicationPageId = 10351;
        // A raw List, passed as the multi-day argument of the SideMenuObject below.
        List multiDay = new ArrayList<>(Collections.singletonList(shelf));

        final List<ContentPackagePublication> opened = new ArrayList<>();
        SideMenuAdapter adapter = new SideMenuAdapter(context);
        // Only the one-argument onSupplementClicked records anything, so a tap reported through
        // any other callback leaves opened empty and the wait times out.
        adapter.setOnSupplementClickListener(new SideMenuAdapter.SupplementClickListener() {
            @Override
            public void onSupplementClicked(ContentPackagePublication supplement) {
                opened.add(supplement);
            }

            @Override
            public void onSupplementClicked(ContentPackagePublication supplement, boolean isDownloaded) {
            }

            @Override
            public void onContentPackageClicked(ContentPackage contentPackage) {
            }

            @Override
            public void onSpecialContentPackageClicked(ContentPackage contentPackage) {
            }

            @Override
            public void onSpecialContentPackagePriceClicked(ContentPackage contentPackage) {
            }
        });
        // Adds a single row with an empty daily list and the one-entry multi-day list, which puts
        // it at position 0.
        adapter.add(new SideMenuObject(new ArrayList<ContentPackagePublication>(), 0, multiDay));

        // A null convertView makes the adapter inflate a fresh row instead of reusing one.
        View row = adapter.getView(0, null, new FrameLayout(context));
        // The supplement's cover is the first child of the row's cover container.
        View cover = ((ViewGroup) row.findViewById(R.id.side_menu_covers)).getChildAt(0);
        // The badge must show because the publication is not stored.
        assertEquals(View.VISIBLE, cover.findViewById(R.id.side_menu_cover_badge).getVisibility());

        cover.performClick();
        // The fetch completes off the test thread and reaches the listener through the main
        // looper, so the test waits instead of asserting at once.
        TestSupport.waitFor(() -> !opened.isEmpty());
        assertEquals(1035, opened.get(0).getPublicationID());
        // After the tap, the test also expects row 0 to report itself as disabled.
        assertFalse(adapter.isEnabled(0));
    }
}
