/*
 * Checks the help screen. The first test starts the server and waits until the FAQ redirector URL
 * is known. It then follows the intent the help menu item starts and checks the FAQ web view, the
 * two tabs and the move to the second pager page. The second test reports the network as
 * disconnected and starts no server. It checks that the FAQ falls back to the bundled asset page
 * and that a link marked as external is handed to TWWebviewActivity.
 */
package com.ixtazo.twpublishing.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Looper;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.TextView;

import androidx.viewpager.widget.ViewPager;

import com.ixtazo.twpublishing.R;
import com.ixtazo.twpublishing.api.RedirectorManager;
import com.ixtazo.twpublishing.api.TWApiClient;
import com.ixtazo.twpublishing.api.TestSupport;
import com.ixtazo.twpublishing.ui.to.SideMenuMainActivity;
import com.ixtazo.twpublishing.utils.TWUtils;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.shadows.ShadowWebView;

@RunWith(RobolectricTestRunner.class)
public class TWHelpDialogActivityTest {

    @Test
    public void helpMenuOpensTabsAndTheServersFaq() throws Exception {
        TestSupport.startServer();
        SideMenuMainActivity main = Robolectric.buildActivity(SideMenuMainActivity.class).setup().get();
        // Without this wait the help activity could be built before the FAQ URL has arrived, and
        // the loaded URL asserted below would differ.
        TestSupport.waitFor(() -> RedirectorManager.getRedirectorUrlForRedirectorType(RedirectorManager.RedirectorType.FAQ, null, main).length() > 0);

        shadowOf(main).clickMenuItem(R.id.menu_help);
        // Robolectric records started intents instead of launching them, so the help activity is
        // built here by hand from that intent.
        Intent intent = shadowOf(main).getNextStartedActivity();
        assertEquals(TWHelpDialogActivity.class.getName(), intent.getComponent().getClassName());
        TWHelpDialogActivity help = Robolectric.buildActivity(TWHelpDialogActivity.class, intent).setup().get();
        // Idling the main looper runs the posted work, so the web view has loaded and the tabs
        // exist before the checks.
        shadowOf(Looper.getMainLooper()).idle();

        WebView faq = help.findViewById(R.id.helpWebview);
        // The expected URL is the API base followed by the FAQ page path, so the check fails if
        // the FAQ is loaded from anywhere else.
        assertEquals(TWApiClient.getApiUrl(help) + "Redirector/Pages/faq.html", shadowOf(faq).getLastLoadedUrl());
        // The indicator's first child holds one view per tab; with exactly two tabs, index 1 is
        // the navigation tips tab.
        ViewGroup tabs = (ViewGroup) ((ViewGroup) help.findViewById(R.id.indicator)).getChildAt(0);
        assertEquals(2, tabs.getChildCount());
        TextView tips = (TextView) tabs.getChildAt(1);
        assertEquals(help.getString(R.string.navigationtips), tips.getText().toString());

        tips.performClick();
        shadowOf(Looper.getMainLooper()).idle();
        // Clicking the tab must move the pager to the same index, 1, and mark the tab selected,
        // and the tips page's image view must then be found.
        assertEquals(1, ((ViewPager) help.findViewById(R.id.pager)).getCurrentItem());
        assertTrue(tips.isSelected());
        assertNotNull(help.findViewById(R.id.helpImageview));
    }

    @Test
    public void offlineFaqIsTheBundledPageAndExternalLinksOpenTheWebview() throws Exception {
        ConnectivityManager connectivity = (ConnectivityManager) RuntimeEnvironment.getApplication().getSystemService(Context.CONNECTIVITY_SERVICE);
        // A network info in the DISCONNECTED state sends the activity down its offline path; this
        // test starts no server, so nothing could be fetched anyway.
        shadowOf(connectivity).setActiveNetworkInfo(ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.DISCONNECTED,
                ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.DISCONNECTED));
        TWHelpDialogActivity help = Robolectric.buildActivity(TWHelpDialogActivity.class).setup().get();
        shadowOf(Looper.getMainLooper()).idle();

        WebView faq = help.findViewById(R.id.helpWebview);
        ShadowWebView.LoadDataWithBaseURL page = shadowOf(faq).getLastLoadDataWithBaseURL();
        // The bundled page is loaded as data with the asset folder as base URL, so relative
        // references in it resolve against the app's assets.
        assertEquals("file:///android_asset/", page.baseUrl);
        assertEquals(TWUtils.loadFile("faq.html", false, help), page.data);

        String link = "https://example.com/contact?twipeexternalurl=1";
        // The link carries the external-url query parameter, so the client must claim the load by
        // returning true and start TWWebviewActivity with the unchanged link in WEB_URL.
        assertTrue(shadowOf(faq).getWebViewClient().shouldOverrideUrlLoading(faq, link));
        Intent external = shadowOf(help).getNextStartedActivity();
        assertEquals(TWWebviewActivity.class.getName(), external.getComponent().getClassName());
        assertEquals(link, external.getStringExtra(TWWebviewActivity.WEB_URL));
    }
}
