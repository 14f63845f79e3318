/*
 * Runs the real main activity against the local server and inspects its side-menu fragment through
 * the list's SideMenuAdapter. headers and section read the adapter's rows as titled groups, and
 * draw renders a single row to check its views. The tests cover the grouped sections filled from
 * server data, the ordering of "My editions" after rows in the database are changed, the view-mode
 * marking and an installed app's deep link, and profile links filled with the logged-in user's
 * values.
 */
package com.ixtazo.twpublishing.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.ComponentName;
import android.content.Intent;
import android.content.IntentFilter;

import android.graphics.Color;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;

import androidx.core.view.GravityCompat;
import androidx.drawerlayout.widget.DrawerLayout;

import com.ixtazo.twpublishing.R;
import com.ixtazo.twpublishing.TWApplication;
import com.ixtazo.twpublishing.adapter.SideMenuAdapter;
import com.ixtazo.twpublishing.adapter.SideMenuObject;
import com.ixtazo.twpublishing.api.TWApiException;
import com.ixtazo.twpublishing.api.TWLoginHelper;
import com.ixtazo.twpublishing.api.TestSupport;
import com.ixtazo.twpublishing.dao.ContentPackage;
import com.ixtazo.twpublishing.dao.ContentPackageDao;
import com.ixtazo.twpublishing.dao.ContentPackagePublication;
import com.ixtazo.twpublishing.model.ProfilesByType;
import com.ixtazo.twpublishing.ui.to.SideMenuMainActivity;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class SideMenuFragmentTest {

    private SideMenuMainActivity mActivity;
    private SideMenuFragment mMenu;

    @Before
    public void setUp() throws Exception {
        TestSupport.startServer();
        mActivity = Robolectric.buildActivity(SideMenuMainActivity.class).setup().get();
        // setup() has run the full lifecycle, so the fragment and its view exist by this point.
        mMenu = (SideMenuFragment) mActivity.getSupportFragmentManager().findFragmentById(R.id.side_menu_container);
    }

    /**
     * Re-reads the list on every call, so the helpers always see the adapter as it currently is,
     * including after refreshAdapter.
     */
    private ListView list() {
        return (ListView) mMenu.getView().findViewById(R.id.list);
    }

    private SideMenuAdapter adapter() {
        return (SideMenuAdapter) list().getAdapter();
    }

    /**
     * Returns header titles in adapter order, so an assertion on this list checks order as well as
     * presence.
     */
    private List<String> headers() {
        List<String> headers = new ArrayList<>();
        for (int i = 0; i < adapter().getCount(); i++) {
            if (adapter().getItem(i).mType == SideMenuObject.Type.HEADER) {
                headers.add(adapter().getItem(i).mTitle);
            }
        }
        return headers;
    }

    /**
     * The rows between the header with that title and the next header.
     */
    private List<SideMenuObject> section(String header) {
        // A header turns collection on only when its title matches and off for any other header.
        // The result is empty when the header is absent, and it joins the rows under each header
        // of the same title when there are several.
        List<SideMenuObject> rows = new ArrayList<>();
        boolean in = false;
        for (int i = 0; i < adapter().getCount(); i++) {
            SideMenuObject item = adapter().getItem(i);
            if (item.mType == SideMenuObject.Type.HEADER) {
                in = item.mTitle.equals(header);
            } else if (in) {
                rows.add(item);
            }
        }
        return rows;
    }

    /**
     * Renders the item at its current adapter position into a fresh view, since convertView is
     * null.
     */
    private View draw(SideMenuObject item) {
        return adapter().getView(adapter().getPosition(item), null, list());
    }

    private static List<Long> ids(List<ContentPackage> contentPackages) {
        List<Long> ids = new ArrayList<>();
        for (ContentPackage cp : contentPackages) {
            ids.add(cp.getContentPackageID());
        }
        return ids;
    }

    /**
     * The && tests short-circuit, so the Supplements section is indexed only once the Go to and
     * Online headers are present. That means the server's data has been merged in before the
     * multi-day supplement is checked.
     */
    private void waitForServerData() throws InterruptedException {
        TestSupport.waitFor(() -> headers().contains("Go to") && headers().contains("Online")
                && section("Supplements").get(0).mMultiDaySupplements.size() == 1);
    }

    @Test
    public void menuShowsTheNewestEditionAndAnEditionCoverOpensItsDialog() throws Exception {
        ((DrawerLayout) mActivity.findViewById(R.id.drawer_layout)).openDrawer(GravityCompat.START);
        waitForServerData();

        // Checks the exact header order. An extra, missing or moved section fails the test.
        assertEquals(Arrays.asList("View mode", "Recently published", "Supplements", "SPECIAL EDITIONS", "Online", "Go to"), headers());

        List<SideMenuObject> modes = section("View mode");
        assertEquals(SideMenuObject.Actions.ACTION_TABLET, modes.get(0).mAction);
        // With no reader open, the first mode row, the tablet one, is not activated, while the
        // second one is.
        assertFalse(draw(modes.get(0)).isActivated());
        View paper = draw(modes.get(1));
        assertTrue(paper.isActivated());
        // The activated paper mode row keeps its downloaded marker hidden.
        assertEquals(View.GONE, paper.findViewById(R.id.side_menu_downloaded).getVisibility());

        SideMenuObject recent = section("Recently published").get(0);
        // Recent editions are listed newest first. The row itself is not enabled, so taps are
        // expected to go to its covers.
        assertEquals(Arrays.asList(103L, 102L, 101L), ids(recent.mContentPackages));
        assertFalse(adapter().isEnabled(adapter().getPosition(recent)));

        SideMenuObject supplements = section("Supplements").get(0);
        List<Long> daily = new ArrayList<>();
        for (ContentPackagePublication pub : supplements.mDailySupplements) {
            daily.add(pub.getPublicationID());
        }
        // 1035 appears among the daily supplements and also as the single multi-day supplement.
        // Its count row reads "1 unread".
        assertEquals(Arrays.asList(1033L, 1034L, 1035L), daily);
        assertEquals(1035L, supplements.mMultiDaySupplements.get(0).publicationId);
        assertEquals("1 unread", ((TextView) draw(supplements).findViewById(R.id.side_menu_count)).getText().toString());

        SideMenuObject special = section("SPECIAL EDITIONS").get(0);
        assertEquals(Arrays.asList(104L), ids(special.mContentPackages));
        View specialRow = draw(special);
        // The special edition's price is expected with two decimals followed by the euro sign.
        assertEquals("3.50\u20ac", ((TextView) specialRow.findViewById(R.id.side_menu_price)).getText().toString());

        List<SideMenuObject> online = section("Online");
        assertEquals("Weerbericht", online.get(0).mTitle);
        assertEquals(SideMenuObject.Actions.ACTION_APP, online.get(0).mAction);
        assertEquals("com.example.weather", online.get(0).mUrl);
        // No one logs in during this test, and the third Online URL is expected to end with an
        // empty subscriptionreference value.
        assertTrue(online.get(2).mUrl, online.get(2).mUrl.endsWith("&subscriptionreference="));

        List<SideMenuObject> links = section("Go to");
        assertEquals("NIEUWS", links.get(0).mTitle);
        // The first Go to link carries publication page 10311 and opens a publication page.
        assertEquals(10311, links.get(0).mPublicationPageId);
        assertEquals(SideMenuObject.Actions.ACTION_PUBLICATION_PAGE, links.get(0).mAction);
        assertEquals(Arrays.asList("NIEUWS", "SPORT", "CULTUUR"),
                Arrays.asList(links.get(0).mTitle, links.get(1).mTitle, links.get(2).mTitle));
        TextView link = (TextView) draw(links.get(2));
        // The third link is expected to be drawn in white.
        assertEquals(Color.parseColor("#ffffff"), link.getCurrentTextColor());

        // A tap on the cover of edition 102 opens its download dialog.
        ((ViewGroup) draw(recent).findViewById(R.id.side_menu_covers)).getChildAt(1).performClick();
        TestSupport.waitFor(() -> mActivity.getSupportFragmentManager().findFragmentByTag("edition") != null);
        // The second cover belongs to 102, the second id of the recent row, so the dialog tagged
        // "edition" must carry 102.
        assertEquals(102, mActivity.getSupportFragmentManager().findFragmentByTag("edition").getArguments().getInt("contentPackageId"));
    }

    /**
     * "My editions": the downloaded recent editions, newest first, with a downloaded special
     * edition put in by its date, before an edition without one.
     */
    @Test
    public void myEditionsMergeDownloadedSpecialEditionByDate() throws Exception {
        // Only the recent editions are needed here, so this test does not wait for the other
        // server data.
        TestSupport.waitFor(() -> headers().contains("Recently published"));
        ContentPackageDao dao = ((TWApplication) mActivity.getApplication()).daoSession.getContentPackageDao();
        // Marks 101, 103 and 104 downloaded, clears the date of 101, and gives 104 a date. 103
        // keeps the date it came with.
        for (long id : new long[]{101, 103, 104}) {
            ContentPackage cp = dao.load(id);
            cp.setContentPackageDownloaded(true);
            if (id == 101) {
                cp.setContentPackagePublicationDate(null);
            } else if (id == 104) {
                cp.setContentPackagePublicationDate(ContentPackage.parseDate("2026-12-18T12:00:00"));
            }
            dao.insertOrReplace(cp);
        }
        // Rebuilds the menu from the changed database rows.
        mMenu.refreshAdapter();

        // Expected order 103, 104, 101: 104 is placed by its date behind 103, and 101, which has
        // no date, comes last.
        assertEquals(Arrays.asList(103L, 104L, 101L), ids(section("My editions").get(0).mContentPackages));
    }

    @Test
    public void drawerMarksTheOpenReaderAndAnInstalledAppsLinkOpensTheApp() throws Exception {
        waitForServerData();
        // Opens a reader. Once its type is known, the first view-mode row must be marked as
        // active.
        mActivity.onNextGenClicked();
        TestSupport.waitFor(() -> mActivity.getCurrentlyOpenedPublicationType() != null);
        assertTrue(draw(section("View mode").get(0)).isActivated());

        ComponentName app = new ComponentName("com.example.puzzles", "com.example.puzzles.Main");
        IntentFilter launcher = new IntentFilter(Intent.ACTION_MAIN);
        launcher.addCategory(Intent.CATEGORY_LAUNCHER);
        // Registers an activity with a launcher filter, so the package manager reports that app as
        // installed.
        shadowOf(mActivity.getPackageManager()).addActivityIfNotPresent(app);
        shadowOf(mActivity.getPackageManager()).addIntentFilterForActivity(app, launcher);
        // Refreshes so the Online rows are rebuilt with the app now installed.
        mMenu.refreshAdapter();
        // Taps the second Online row by position. A null view is enough for the list's click
        // listener.
        list().performItemClick(null, adapter().getPosition(section("Online").get(1)), 0);
        Intent deepLink = shadowOf(mActivity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, deepLink.getAction());
        // The tap must start a VIEW intent with the puzzels scheme rather than launch the app's
        // main activity.
        assertEquals("puzzels", deepLink.getData().getScheme());
    }

    private static ProfilesByType.ProfileByType profile(String key, String description) {
        ProfilesByType.ProfileByType profile = new ProfilesByType.ProfileByType();
        profile.Key = key;
        profile.Description = description;
        return profile;
    }

    @Test
    public void profileUrlGetsUserPlaceholdersAndMalformedAppIsSkipped() throws Exception {
        // A one-element array lets the anonymous listener set the flag from a captured final
        // local.
        final boolean[] loggedIn = {false};
        TWLoginHelper login = new TWLoginHelper(mActivity);
        login.setOnSubscriptionsHelperListener(new TWLoginHelper.onSubscriptionsHelperListener() {
            @Override
            public void onLoginResult() {
                loggedIn[0] = true;
            }

            @Override
            public void onApiException(TWApiException exception) {
            }
        });
        // Logs a user in, so the profile URL below can be filled with that user's values.
        login.authenticate("reader@example.com", "secret", "TWIPE", true);
        waitForServerData();
        TestSupport.waitFor(() -> loggedIn[0]);

        ProfilesByType profiles = new ProfilesByType();
        // Three profiles: a link whose host contains a space, one with no link, and one whose URL
        // holds placeholders.
        profiles.add(profile("Broken", "app://bad host/x"));
        profiles.add(profile("No link", null));
        profiles.add(profile("Account", "https://example.com/a?e={email}&r={subscriptionreference}&p={platform}&again={email}"));
        // Setting the profiles rebuilds the Online section from them alone.
        mMenu.setProfilesByType(profiles);

        List<SideMenuObject> online = section("Online");
        // The malformed link and the one with no link are both dropped, so only one row remains.
        assertEquals(1, online.size());
        assertEquals(SideMenuObject.Actions.ACTION_URL, online.get(0).mAction);
        // Every placeholder is replaced, including the repeated {email}. {platform} becomes
        // android, and {subscriptionreference} becomes the logged-in user's reference.
        assertEquals("https://example.com/a?e=reader@example.com&r=SUB-1001&p=android&again=reader@example.com", online.get(0).mUrl);
    }
}
