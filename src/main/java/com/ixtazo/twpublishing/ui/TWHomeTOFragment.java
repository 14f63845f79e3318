package com.ixtazo.twpublishing.ui;

import android.os.Bundle;
import android.os.Handler;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.ConsoleMessage;
import android.webkit.JsResult;
import android.webkit.WebChromeClient;
import android.webkit.WebResourceResponse;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ImageButton;

import androidx.fragment.app.Fragment;

import com.ixtazo.twpublishing.R;
import com.ixtazo.twpublishing.api.TWAppManager;
import com.ixtazo.twpublishing.dao.PublicationPage;
import com.ixtazo.twpublishing.helper.ContentPackageHelper;
import com.ixtazo.twpublishing.utils.AnalyticsUtils;
import com.ixtazo.twpublishing.utils.TWUtils;

import java.io.File;
import java.io.IOException;
import java.util.List;

import org.apache.commons.lang.StringEscapeUtils;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Hosts the TO home page in a WebView. The page talks to the app through alert() messages, and the
 * app answers through javascript: URLs that call twp.util functions.
 */
public class TWHomeTOFragment extends Fragment {
	
	private static final String TAG = "TWHomeTOFragment";

	/*** Private Members ***/
	private static WebView htmlWebview;
	/**
	 * These fields are static so the static move methods can reach them. Each onCreateView
	 * replaces the WebView, so those methods act on the most recently created view.
	 */
	private static List<PublicationPage> mPublicationPagesList;	
	private static int mContentPackageId;
	private static int currentPagePosition;
	private ImageButton btnBack;
	private ImageButton btnForward;
	private boolean scroll;
	public static int height;
	public static int width;
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		// Inflate the layout for this fragment
		View customView = inflater.inflate(R.layout.to_home_layout, null);
		htmlWebview = customView.findViewById(R.id.webview);		 
		// JavaScript is required because every reply to the page is a javascript: URL.
		htmlWebview.getSettings().setJavaScriptEnabled(true);
		htmlWebview.getSettings().setCacheMode(WebSettings.LOAD_NO_CACHE);
		htmlWebview.getSettings().setAppCacheEnabled(false);
		htmlWebview.getSettings().setAllowFileAccess(true);
		if (TWUtils.hasJellyBean()) {
			htmlWebview.getSettings().setAllowFileAccessFromFileURLs(true);
		}
		
		//A WebViewClient would be responsible to deal with the rendering of the actual content of the web view. 
		htmlWebview.setWebViewClient(new WebViewClient() {  
		    public void onPageFinished(WebView view, String url){ 				
		    	Log.e(TAG,"page finished");		    	
		    }

			public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
				Log.i(TAG, "error code:" + errorCode);
			    super.onReceivedError(view, errorCode, description, failingUrl);
			}
			
			public boolean shouldOverrideUrlLoading(WebView view, String url) {
				return false;
			}

			public WebResourceResponse shouldInterceptRequest(WebView view, String url) {
				return ContentPackageHelper.refuseFileOutsideContentPackage(url, mContentPackageId, view.getContext());
			}
		}); 
		
		// Handles console messages and the alerts the page uses to talk to the app
		htmlWebview.setWebChromeClient(new WebChromeClient() {
	        		  
		  	// Only messages containing "TypeError" are written to the log file. Returning true
		  	// marks every message as handled.
		  	public boolean onConsoleMessage(ConsoleMessage consoleMessage) {
				if (consoleMessage.message() != null) {					
					if (consoleMessage.message().contains("TypeError")) {
						//Write log to file
						TWUtils.writeLogToFile(consoleMessage.message(), getActivity());
					}
				}
		  		return true;
		  	}
	        	          // The branches are picked by substring in the order shown, so a message
	        	          // matching an earlier keyword never reaches a later branch. Every path
	        	          // confirms the result and returns true, so no JavaScript dialog is
	        	          // shown.
	        	          @Override
	        	          public boolean onJsAlert(WebView webView, String url, String message, JsResult result) {
	        					  	
	        	        	  try {

		        	        	  if(message.contains("to.load")){
		        	        		  // Ignore
		        	        	  } else if (message.contains("to.unload")){
		        	        		  // Ignore
		        	        	  } else if (message.contains("getConfig")) {
		        	        		  getConfig();
		        	        	  } else if (message.contains("getResources")) {
		        	        		  sendResources();
		        	        	  } else if (message.contains("pagePosition")) {
		        	        		  // The message must be a JSON object with an int
		        	        		  // "pagePosition". If parsing fails, the catch still confirms
		        	        		  // the result. With 3 pages, position 0 hides back and shows
		        	        		  // forward, and position 2 shows back and hides forward.
		        	        		  JSONObject pagePositionObj = new JSONObject(message);
		        	        		  currentPagePosition = pagePositionObj.getInt("pagePosition");
		        	        		  btnBack.setVisibility((currentPagePosition > 0) ? View.VISIBLE : View.INVISIBLE);
		        	        		  btnForward.setVisibility((currentPagePosition < (sentPageCount() - 1)) ? View.VISIBLE : View.INVISIBLE);

									  if(getActivity() != null) {
										  AnalyticsUtils.getInstance(getActivity().getApplicationContext())
												  .trackEvent("Teaser", "Click", "Swipe", 0);
									  }
		        	        	  } else if (message.contains("jumpTo")) {

								  }
								  result.confirm();
		
								  //set as handled as we dont want java script popups
								  return true;
	        	        	  } catch (JSONException e) {
	        	        		  e.printStackTrace();
	        	        		  result.confirm();
	        	        		  //set as handled as we dont want java script popups
	        	        		  return true;
	        	        	  }          
	        	          }
		  });

        btnBack = customView.findViewById(R.id.buttonToBack);
        // Both buttons stay hidden until a package is loaded or the page reports a position.
        btnBack.setVisibility(View.INVISIBLE);
        btnBack.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
				moveBackward();
            }
        });
        btnForward = customView.findViewById(R.id.buttonToForward);
        btnForward.setVisibility(View.INVISIBLE);
        btnForward.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
				moveForward();
            }
        });

        width = 890;
		height = 390;
        
		return customView;
	}

	/**
	 * Send the list of publication pages to the javascript page
	 */
	private void sendResources() {
		//build the resources json object and call twp.util.android.gotResources
				  		
		try {
			if(getActivity() != null) {
				JSONObject jsonObjectConfig = new JSONObject();
				jsonObjectConfig.put("publicationDate", "2012-07-20T00:00:00");

				JSONArray jsonArrayContent = new JSONArray();

				for(int i = 0;i<mPublicationPagesList.size();i++) {
					PublicationPage publicationPage = mPublicationPagesList.get(i);
					// Pages with category "Ad" are left out. Page id 42 becomes
					// "publicationpage-42.json".
					if(!"Ad".equals(publicationPage.getPageCategory())) {
						String publicationPageUrl = "publicationpage-" + publicationPage.getPublicationPageID() + ".json";
						
						JSONObject jsonObjectPage = new JSONObject();
						jsonObjectPage.put("page", publicationPageUrl);
						jsonObjectPage.put("category", "Nieuws");
						jsonObjectPage.put("publicationPageId", publicationPage.getPublicationPageID());
						jsonArrayContent.put(jsonObjectPage);
						// The same array is stored again on each kept page. If every page is an
						// ad, the config has no "content" key.
						jsonObjectConfig.put("content", jsonArrayContent);
					}
				}
				// Use night edition?
				boolean useNightEdition = TWAppManager.isNightEdition(getActivity());
				//get the unzip file path for this contentPackageID
				File htmlFile = ContentPackageHelper.unzipFilePathForContentPackageID(mContentPackageId, getActivity(), useNightEdition);
								
				// The JSON is inlined as the first argument. The unzip folder path follows in
				// double quotes with a trailing slash.
				String javascriptUrl = "javascript:twp.util.android.gotResources(" + jsonObjectConfig.toString() + ",\"" + htmlFile.getAbsolutePath() + "/\")";
				Log.d(TAG, "javascriptURL " + javascriptUrl );
				htmlWebview.loadUrl(javascriptUrl);	
			}
		} catch (IndexOutOfBoundsException e) {
			e.printStackTrace();
		} catch (NullPointerException e) {
			e.printStackTrace();
		} catch (JSONException e) {
			e.printStackTrace();
		}
	}

	/**
	 * The number of pages sent to the javascript page: the ads are left out
	 */
	private static int sentPageCount() {
		int count = 0;
		if (mPublicationPagesList != null) {
			for (PublicationPage publicationPage : mPublicationPagesList) {
				if (!"Ad".equals(publicationPage.getPageCategory())) {
					count++;
				}
			}
		}
		return count;
	}

	/**
	 * Send the configandroid.js config to the javascript page
	 */
	private void getConfig() {
		// Send the config
		try { 
			if(getActivity() != null) {
				String sJavascript = TWUtils.loadFile("configandroid.js", false, getActivity());
				// escapeJavaScript keeps quotes and newlines in configandroid.js from ending the
				// single-quoted argument.
				String javascriptUrl = "javascript:twp.util.android.gotConfig('"+ StringEscapeUtils.escapeJavaScript(sJavascript) +"')";
				Log.d(TAG, "javascript CONFIG " + javascriptUrl );
				htmlWebview.loadUrl(javascriptUrl);
			}
		} catch (IndexOutOfBoundsException e) {
			e.printStackTrace();
		} catch (NullPointerException e) {
			e.printStackTrace();
		} catch (IOException e) {
			e.printStackTrace();
		}
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
	}

	private void loadHtmlPage() {
		// Load the index page after a short delay
		Handler handler = new Handler();
		// The fragment can be detached within the 500 ms delay, so the activity is checked again
		// inside the runnable.
		handler.postDelayed(new Runnable() {
			public void run() {
				if (getActivity() != null) {
					// Use night edition?
					boolean useNightEdition = TWAppManager.isNightEdition(getActivity());
					//get the unzip file path for this contentPackageID
					File htmlFile = ContentPackageHelper.unzipHTMLFilePathForContentPackageID(mContentPackageId, getActivity().getApplicationContext(), useNightEdition);
					// The page entry point is index.html in the unzipped HTML folder of the
					// current package.
					File target = new File(htmlFile, "index.html");
					Log.d(TAG, "target " + target);
					htmlWebview.loadUrl("file://" + target.getAbsolutePath());
				}
			}
		}, 500);
	}

	/**
	 * Refresh the content
	 * 
	 * @param contentPackageId The content package id to load
	 */
	public void updateWithContentPackageId(final int contentPackageId) {
		
		// An id of 0 is ignored, and the previously loaded package stays.
		if(contentPackageId == 0) {
			return;
		}
		mContentPackageId = contentPackageId;

		try {	
			//get the list of all publication pages belonging to this package id
			mPublicationPagesList = ContentPackageHelper.publicationPagesForTOContentPackageID(contentPackageId, getActivity());

			loadHtmlPage();

			// Reset to the first page. Forward shows only when the list has more than one page
			// besides the ads, and a null list leaves forward unchanged.
			currentPagePosition = 0;
			btnBack.setVisibility((currentPagePosition > 0) ? View.VISIBLE : View.INVISIBLE);
			if (mPublicationPagesList != null) {
				btnForward.setVisibility((currentPagePosition < (sentPageCount() - 1)) ? View.VISIBLE : View.INVISIBLE);
			}
			
		} catch (Exception e) {
			// Any failure here is only printed. The package id and the delayed load may already
			// have been set.
			e.printStackTrace();
		}
		
		
	}


	/**
	 * Move to a specific page in the TOC
	 *
	 * @param pageIndex Page to move to
	 */
	public static void moveToPage(final int pageIndex) {
		String javascriptUrl = "javascript:twp.util.anim.scrollToPage("+pageIndex+");";
		htmlWebview.loadUrl(javascriptUrl);
	}

    /**
     * Move one page forward
     */
    public static void moveForward() {
		//move one position forward
		int moveTo = currentPagePosition + 1;
		// There is no bounds check. The buttons are hidden at either end, and currentPagePosition
		// changes only when the page reports a new position.
		String javascriptUrl = "javascript:twp.util.anim.scrollToPage("+moveTo+");";
		htmlWebview.loadUrl(javascriptUrl);
	}

	/**
	 * Move one page backward
	 */
	public static void moveBackward() {
		//move one position backward
		int moveTo = currentPagePosition - 1;
		String javascriptUrl = "javascript:twp.util.anim.scrollToPage("+moveTo+");";
		htmlWebview.loadUrl(javascriptUrl);
	}
}
