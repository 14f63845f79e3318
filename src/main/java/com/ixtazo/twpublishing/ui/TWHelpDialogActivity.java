package com.ixtazo.twpublishing.ui;

import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.LinearLayout;
import android.widget.ScrollView;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AppCompatActivity;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentStatePagerAdapter;
import androidx.viewpager.widget.ViewPager;

import com.ixtazo.twpublishing.R;
import com.ixtazo.twpublishing.TWApplication;
import com.ixtazo.twpublishing.api.RedirectorManager;
import com.ixtazo.twpublishing.api.TWAppManager;
import com.ixtazo.twpublishing.utils.AnalyticsUtils;
import com.ixtazo.twpublishing.utils.TWUtils;
import com.viewpagerindicator.PageIndicator;

import java.io.IOException;

/**
 * Help screen
 * 
 * Shows the app faq and, when available, the navigation tips in a pager
 *
 */
public class TWHelpDialogActivity extends AppCompatActivity {
	
	private static final String TAG = TWHelpDialogActivity.class.getSimpleName();

	HelpAdapter mAdapter;
	ViewPager mPager;
	PageIndicator mIndicator;	
	
	@Override
	public void onCreate(Bundle savedInstanceState) {

		super.onCreate(savedInstanceState);
		
		setContentView(R.layout.web_dialog_layout);

		// Track analytics only when Analytics V2 is not available
		if(!TWAppManager.analyticsV2Available(getApplicationContext())) {
			// Send page view to GA
			AnalyticsUtils.getInstance(getApplicationContext()).trackPageView("Help");
		}

		// Sensor landscape applies only when the tablet check passes and the home is not the kiosque.
		// Every other case follows the sensor in any orientation.
		if (TWUtils.isHoneycombTablet(this) && (TWAppManager.getHomeStyle(this) != TWAppManager.HOME_STYLE_KIOSQUE)) {
			setRequestedOrientation (ActivityInfo.SCREEN_ORIENTATION_SENSOR_LANDSCAPE);			
		} else {
			setRequestedOrientation (ActivityInfo.SCREEN_ORIENTATION_SENSOR);
		}
		
		// FragmentStatePagerAdapter keeps only the saved state of pages that are off screen.
		// HelpFragment therefore gets its position from its arguments.
		mAdapter = new HelpAdapter(getSupportFragmentManager());
		mPager = findViewById(R.id.pager);
		mPager.setAdapter(mAdapter);

		// The indicator reads its tab titles from the pager's adapter, so the adapter is set
		// first.
		mIndicator = findViewById(R.id.indicator);
		mIndicator.setViewPager(mPager);

		/* Action Bar */
		if( !TWUtils.isHoneycombTablet(this) ) {
			// Only non-tablets get the up arrow. Pressing it is handled in onOptionsItemSelected.
			final ActionBar actionBar = getSupportActionBar();
			actionBar.setDisplayHomeAsUpEnabled(true);
			actionBar.setTitle("Help");
		}
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		switch(item.getItemId()) {
			// Up closes this screen instead of navigating to a parent activity.
			case android.R.id.home:
				finish();
				return true;
		}
		return super.onOptionsItemSelected(item);
	}


	@Override
	public void onResume() {
		super.onResume();
		
		// Stop the timer used to detect if the app goes in background
		TWApplication application = (TWApplication) getApplication();
		// This stops the timer that onPause of the previous activity started, so moving between
		// screens is not counted as going to the background.
		application.stopActivityTransitionTimer();
	}

	@Override
	public void onPause() {
		super.onPause();

		// Start the timer used to detect if the app goes in background
		TWApplication application = (TWApplication) getApplication();
		// If no activity resumes before the timer ends, the timer keeps running.
		application.startActivityTransitionTimer();
	}



	/**
	 * Handle the faq and navigation tips help screens
	 */
	class HelpAdapter extends FragmentStatePagerAdapter {
		public HelpAdapter(FragmentManager fm) {
			super(fm);
		}

		@Override
		public Fragment getItem(int position) {
			return HelpFragment.newInstance(position);
		}

		@Override
		public int getCount() {
			// The pager asks for this on every change. Tips show as a second page only while
			// isNavigationTipsAvailable is true.
			if(TWAppManager.isNavigationTipsAvailable(TWHelpDialogActivity.this))
				return 2;
			else
				return 1;
		}

		@Override
		public CharSequence getPageTitle(int position) {
			// Only position 0 is the FAQ. Every other position gets the navigation tips title.
			if(position == 0)
				return getResources().getString(R.string.help);
			else
				return getResources().getString(R.string.navigationtips);
		}
	}

	/**
	 * Show the faq or navigation tips screens
	 */
	public static class HelpFragment extends Fragment {
		private WebView helpWebview;
		
		/**
		 * The position is kept in the arguments so it is still there when the state adapter
		 * recreates the fragment.
		 */
		public static HelpFragment newInstance(int position) {
			HelpFragment fragment = new HelpFragment();
			
			// Supply position input as an argument.
			Bundle args = new Bundle();
			args.putInt("position", position);
			fragment.setArguments(args);
			
			return fragment;
		}
		
		@Override
		public void onCreate(Bundle savedInstanceState) {
			super.onCreate(savedInstanceState);
		}
		
		@Override
		public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
			ViewGroup rootView;
			
			// With no arguments, the FAQ page is shown.
			int position = 0;
			if(getArguments() != null) {
				position = getArguments().getInt("position");
			}
			
			if(position == 0) {
				rootView = (LinearLayout) inflater.inflate(R.layout.help_webview, container, false);
				helpWebview = rootView.findViewById(R.id.helpWebview);

				// Load online faq or local faq.html if Internet is not available, or when there is no faq url
				String faqURL = RedirectorManager.getRedirectorUrlForRedirectorType(RedirectorManager.RedirectorType.FAQ, null, getActivity());
				// Without a connection, or with an empty redirector URL, the bundled faq.html is
				// shown.
				if (!TWUtils.haveNetworkConnection(getActivity()) || faqURL.length() <= 0) {
					loadLocalHtml();
				} else {
					helpWebview.loadUrl(faqURL);
				}

				helpWebview.getSettings().setCacheMode(WebSettings.LOAD_NO_CACHE);
				helpWebview.getSettings().setAllowFileAccess(true);
				// Links containing "twipeexternalurl" open in TWWebviewActivity. Returning false
				// lets any other link load in this WebView.
				helpWebview. setWebViewClient(new WebViewClient() {
					@Override
					public boolean shouldOverrideUrlLoading(WebView view, String url) {
						if (url.contains("twipeexternalurl")) {
							Intent intent = new Intent(getActivity(), TWWebviewActivity.class);
							intent.putExtra(TWWebviewActivity.WEB_URL, url);
							startActivity(intent);
							return true;
						}
						return false ;
					}
				});
			} else {
				rootView = (ScrollView) inflater.inflate(R.layout.help_imageview, container, false);
			}
			
			return rootView;
		}

		/**
		 * Local copy of faq.html
		 */
		private void loadLocalHtml() {
			try {
				String faqData = TWUtils.loadFile("faq.html", false, getActivity());
				// With the asset folder as base URL, relative links in faq.html resolve to app
				// assets.
				helpWebview.loadDataWithBaseURL("file:///android_asset/", faqData,"text/html", "UTF-8", null);
			} catch (IOException e) {
				// If the file can't be read, the WebView stays empty.
				e.printStackTrace();
			}
		}

		@Override
		public void onSaveInstanceState(Bundle outState) {
			super.onSaveInstanceState(outState);
		}
	}
}
