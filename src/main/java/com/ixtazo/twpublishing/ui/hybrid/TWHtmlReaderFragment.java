/*
 * Runs an HTML reader for one content package inside a WebView. The page and the app talk in both
 * directions: the page sends alert() messages, which onJsAlert parses and dispatches; the app
 * answers by loading javascript: URLs that call twp.util.android.gotConfig, gotResources or
 * twp.util.anim.scrollToPage. Static fields hold the page list, the package id and the WebView, so
 * every instance and the static moveToPage share them. The order of setup is fixed: onCreateView
 * configures the view and reads the package id, then onActivityCreated takes the page list from
 * the parent fragment and schedules the index.html load.
 */
package com.ixtazo.twpublishing.ui.hybrid;

import android.content.Intent;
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

import androidx.fragment.app.Fragment;

import com.ixtazo.twpublishing.R;
import com.ixtazo.twpublishing.api.TWAppManager;
import com.ixtazo.twpublishing.api.model.TWContentItem;
import com.ixtazo.twpublishing.dao.PublicationPage;
import com.ixtazo.twpublishing.helper.ContentPackageHelper;
import com.ixtazo.twpublishing.ui.TWImageViewerActivity;
import com.ixtazo.twpublishing.ui.TWWebviewActivity;
import com.ixtazo.twpublishing.utils.AnalyticsUtils;
import com.ixtazo.twpublishing.utils.TWUtils;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import org.apache.commons.lang.StringEscapeUtils;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

@SuppressWarnings("deprecation")
public class TWHtmlReaderFragment extends Fragment {
	
	private static final String TAG = "DSHtmlReaderFragment";
	/**
	 * Shared by all instances. It is filled in onActivityCreated from the parent fragment, and
	 * onDestroy clears it only while this fragment's view is still the static one.
	 */
	private static List<PublicationPage> mPublicationPagesList;
	/**
	 * Static so that the static moveToPage can reach it. Each new fragment overwrites it with its
	 * own view.
	 */
	private static WebView htmlWebview;
	// This fragment's own view: a newer reader may have taken htmlWebview already
	private WebView mWebView;
	public static int width,height;
	private static String EXTRA_CONTENTPACKAGE_ID = "EXTRA_CONTENTPACKAGE_ID";
	/**
	 * Static, so the value read by the most recently created fragment is the one used. The request
	 * filter, the image viewer intent and all path lookups read it.
	 */
	private static long mContentPackageId;
	
	public TWHtmlReaderFragment(){
	}
	
	/**
	 * Keeps the id in the arguments bundle so it can be read back in onCreateView.
	 */
	public static TWHtmlReaderFragment newInstance(long contentPackageId){
		TWHtmlReaderFragment fragmentHtmlViewFragment = new TWHtmlReaderFragment();
		Bundle bundle = new Bundle();
		bundle.putLong(EXTRA_CONTENTPACKAGE_ID, contentPackageId);
		fragmentHtmlViewFragment.setArguments(bundle);
		return fragmentHtmlViewFragment;
	}
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,Bundle savedInstanceState) {
		View rootView = inflater.inflate(R.layout.to_reader_html_layout, null) ;
		// Both references get the same view here; they only diverge once another instance
		// overwrites the static one.
		htmlWebview = mWebView = rootView.findViewById(R.id.htmlWebview);
		htmlWebview.getSettings().setJavaScriptEnabled(true);
		htmlWebview.getSettings().setCacheMode(WebSettings.LOAD_NO_CACHE);
		htmlWebview.getSettings().setAllowFileAccess(true);
		htmlWebview.getSettings().setAppCacheEnabled(false);
		if (TWUtils.hasJellyBean()) {
			htmlWebview.getSettings().setAllowFileAccessFromFileURLs(true);		
		}
		
		htmlWebview.setWebViewClient(new WebViewClient(){
			public void onPageFinished(WebView view, String url) {	
				Log.e(TAG, "page finished");
			}
			public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
				Log.i(TAG, "error code:" + errorCode);
				super.onReceivedError(view, errorCode, description, failingUrl);
			}
			
			// Returning false lets this WebView load every link itself rather than handing it to
			// another app.
			public boolean shouldOverrideUrlLoading(WebView view, String url) {
		    	return false;
		    }

			// Every resource request passes through ContentPackageHelper with the current package
			// id. A non-null response replaces the real load; null lets the load continue.
			public WebResourceResponse shouldInterceptRequest(WebView view, String url) {
				return ContentPackageHelper.refuseFileOutsideContentPackage(url, mContentPackageId, view.getContext());
			}
		});
		
		htmlWebview.setWebChromeClient(new WebChromeClient() {
			@Override
			public boolean onConsoleMessage(ConsoleMessage consoleMessage) {
				Log.d(TAG, "onConsoleMessage " + consoleMessage.message());
				// Only console messages containing TypeError are written to the log file.
				// Returning true marks every message as handled.
				if(consoleMessage.message() != null && consoleMessage.message().contains("TypeError")){
					TWUtils.writeLogToFile(consoleMessage.message(), getActivity());
				}
				return true;
			}

			// The page talks to the app through alert() messages
			@Override
			public boolean onJsAlert(WebView view, String url, String message, JsResult result) {
				Log.d(TAG, "onJsAlert " + message);
				try {
					// Messages containing to.load or to.unload are ignored. For the rest, the
					// first substring match wins, so a message containing both "getConfig" and
					// "jumpTo" only triggers getConfig. Anything that matches no keyword is parsed
					// as a JSON array of content items.
					if (!(message.contains("to.load")) && !(message.contains("to.unload"))) {

                        if (message.contains("getConfig")) {

                            getConfig();

						} else if (message.contains("getResources")) {

                            sendResources();

						} else if (message.contains("pagePosition")) {
							// The whole message must be a JSON object, such as {"pagePosition":3}.
							// A malformed message throws JSONException, which is caught below.
							JSONObject obj = new JSONObject(message);
							updatePagePosition(obj.getInt("pagePosition"));

						} else if (message.contains("openUrl")) {

                         	JSONObject obj = new JSONObject(message);
                             Intent intent = new Intent(getActivity(), TWWebviewActivity.class);
                             intent.putExtra(TWWebviewActivity.WEB_URL, obj.getString("openUrl"));
                             startActivity(intent);

                        } else if (message.contains("jumpTo")) {
                         	
                         	JSONObject obj = new JSONObject(message);
                         	int publicationPageId = obj.getInt("jumpTo");
                         	moveToPageWithPublicationPageId(publicationPageId);
                         	
                         } else {
                        	
							// Each element needs ContentItemId, ContentType and Text. For example,
							// [{"ContentItemId":12,"ContentType":"x","Text":"y"}] yields one item
							// and opens the image viewer. An empty array opens nothing.
							JSONArray jsonArgs = new JSONArray(message);
							ArrayList<TWContentItem> items = new ArrayList<TWContentItem>();
							for (int i = 0 ; i < jsonArgs.length(); i++) {
								JSONObject obj = jsonArgs.getJSONObject(i);
								TWContentItem item = new TWContentItem(obj.getLong("ContentItemId"));
								item.setContentType(obj.getString("ContentType"));
								item.setHtmlText(obj.getString("Text"));
								items.add(item);
							}
							if (items.size() > 0) {
								Intent intent = new Intent(getActivity(), TWImageViewerActivity.class);
								intent.putExtra("images", items);
								intent.putExtra("contentpackage_id",mContentPackageId);	
								intent.putExtra("from_pdf", false);
								startActivity(intent);
							}
						}
					}

					// Both the normal path and the JSONException path confirm the alert and return
					// true, so no dialog is shown and the page's script continues.
					result.confirm();
					return true;
				} catch (JSONException e) {
					e.printStackTrace();
					result.confirm();
					return true;
				}
			}
		});
		// The id is read before any load starts, because loading is only scheduled later, in
		// onActivityCreated.
		if(getArguments() != null){
			mContentPackageId = getArguments().getLong(EXTRA_CONTENTPACKAGE_ID);
		}
		return rootView;
	}
	
	@Override
	public void onDestroy ()
	{
		super.onDestroy();
		Log.e(TAG, "DESTROY HTML FRAGMENT");
		// Destroys this fragment's own view, never a newer instance's view held in the static
		// field.
		if (mWebView != null) {
			mWebView.clearCache(true);
			mWebView.clearHistory();
			mWebView.destroy();
		}
		// Shared state is cleared only if no newer reader has replaced htmlWebview; otherwise that
		// reader keeps its WebView and its page list.
		if (htmlWebview == mWebView) {
			htmlWebview = null;
			mPublicationPagesList = null;
		}
	}
	
	private void moveToPageWithPublicationPageId(int publicationPageId) {
		// A linear scan. Each page whose id matches calls moveToPage with indexOf, which gives the
		// first equal element's position in the full list, ad pages included. If no page matches,
		// nothing happens.
		for (PublicationPage publicationPage : mPublicationPagesList){
			if(publicationPage.getPublicationPageID() == publicationPageId){
				moveToPage(mPublicationPagesList.indexOf(publicationPage));
			}
		}
	}
	
	private void updatePagePosition(int pagePosition) {
		// The position is passed to the parent unchanged. The parent must be a
		// TWHybridReaderFragment, or the cast fails.
		AnalyticsUtils.getInstance(getActivity().getApplicationContext()).trackPageView("TabletPage");
			if (getParentFragment() != null) {
				 ((TWHybridReaderFragment) getParentFragment()).onPageOpened(pagePosition);
			}
	}

	/**
	 * Builds {"publicationDate":...,"content":[...]} with one entry per page, in list order. A
	 * non-ad page with id 42 becomes
	 * {"page":"publicationpage-42.json","category":...,"publicationPageId":42}. Ad pages are
	 * described by files in their ad directory.
	 */
	private void sendResources() {
		try {
			if (getActivity() != null) {
                JSONObject jsonObj = new JSONObject();
                jsonObj.put("publicationDate", "2012-07-20T00:00:00");
                JSONArray jsonArray = new JSONArray();
                for (int i = 0; i < mPublicationPagesList.size(); i++) {
                    PublicationPage publicationPage = mPublicationPagesList.get(i);
                    if (!"Ad".equals(publicationPage.getPageCategory())) {
                        String publicationPageFileName = "publicationpage-" + publicationPage.getPublicationPageID() + ".json";

                        JSONObject jsonObjContent = new JSONObject();
                        jsonObjContent.put("page", publicationPageFileName);
                        jsonObjContent.put("category", "Nieuws");
                        jsonObjContent.put("publicationPageId", publicationPage.getPublicationPageID());
                        jsonArray.put(jsonObjContent);

                        // The same array is put again after each page. With an empty page list,
                        // the "content" key is never added.
                        jsonObj.put("content", jsonArray);
                    } else {
                        JSONObject adjsonObjContent = new JSONObject();
                        adjsonObjContent.put("type", "advertisement");
                        String pageID = String.valueOf(publicationPage.getPublicationPageID());
                        File adPackageDirectory = ContentPackageHelper.advertiseFilePathForContentPackageID(mContentPackageId, pageID, getActivity());
                        File imageFile = new File(adPackageDirectory, "image.jpg");
                        File trackerFile = new File(adPackageDirectory, "tracker");
                        File tracker2File = new File(adPackageDirectory, "tracker2");
                        File urlFile = new File(adPackageDirectory, "url");
                        File index5File = new File(adPackageDirectory, "index5.html");

                        // Each ad field is added only when its file exists, and newlines are
                        // removed from file contents.
                        if (imageFile.exists()) {
                            adjsonObjContent.put("src", imageFile.getAbsolutePath());
                        }
                        if (trackerFile.exists()) {
                            String tracker = TWUtils.contentsFromFile(trackerFile);
                            adjsonObjContent.put("trackerAd", tracker.replace("\n", ""));
                        }
						if (tracker2File.exists()) {
							String tracker2 = TWUtils.contentsFromFile(tracker2File);
							adjsonObjContent.put("trackerClient", tracker2.replace("\n", ""));
						}
                        if (urlFile.exists()) {
                            String url = TWUtils.contentsFromFile(urlFile);
                            adjsonObjContent.put("url", url.replace("\n", ""));
                        }
                        if (index5File.exists()) {
                            String urlBodyXHTML = TWUtils.contentsFromFile(index5File);
                            adjsonObjContent.put("bodyXHTML", urlBodyXHTML.replace("\n", ""));
                        }

                        // index.html is checked after index5.html, so when both exist its contents
                        // overwrite bodyXHTML.
                        File indexFile = new File(adPackageDirectory, "index.html");
                        if (indexFile.exists()) {
                            String urlBodyXHTML = TWUtils.contentsFromFile(indexFile);
                            adjsonObjContent.put("bodyXHTML", urlBodyXHTML.replace("\n", ""));
                        }

                        jsonArray.put(adjsonObjContent);
                        jsonObj.put("content", jsonArray);
                    }
                }
                boolean isNightEdition = TWAppManager.isNightEdition(getActivity());
                File unzipFilePath = ContentPackageHelper.unzipFilePathForContentPackageID(mContentPackageId,getActivity(),isNightEdition);
                // The JSON is inserted raw as a JavaScript object literal. The second argument is
                // the unzip path, double-quoted and ending in "/".
                String javascriptURL = "javascript:twp.util.android.gotResources("+ jsonObj.toString() + ","
                        + "\"" + unzipFilePath.getAbsolutePath() + "/"+ "\")";
                Log.d(TAG, "javascriptURL " + javascriptURL);
                htmlWebview.loadUrl(javascriptURL);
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
	 * Reads the config file, whose name comes from a string resource, from the unzipped HTML
	 * directory. It falls back to the bundled configandroid.js and passes the text as a
	 * single-quoted JavaScript string, escaped with StringEscapeUtils.
	 */
	private void getConfig(){		
		try {
            if (getActivity() != null) {
			    boolean isNightEdition = TWAppManager.isNightEdition(getActivity());
			    File unzippedConfigFileDirectory = ContentPackageHelper.unzipHTMLFilePathForContentPackageID(mContentPackageId,getActivity().getApplicationContext(),isNightEdition);
			    String configFileName = getString(R.string.next_gen_reader_config_file);
			    File configFile = new File(unzippedConfigFileDirectory, configFileName);
			    
			    String configJSON = null;

	            Log.i(TAG, "config file in zip exists " + configFile.exists());
	            
	            if (configFile.exists()) {
	            	configJSON = TWUtils.contentsFromFile(configFile);
	            } 
	            	
	            // The fallback is also taken if reading an existing file yielded null.
	            if (configJSON == null) {
	                // load default if we can't find it
	                configJSON = TWUtils.loadFile("configandroid.js", false, getActivity());
	            }
                String javascriptURL = "javascript:twp.util.android.gotConfig('"+ StringEscapeUtils.escapeJavaScript(configJSON) + "')";
                htmlWebview.loadUrl(javascriptURL);
		    }
		     
		} catch (IndexOutOfBoundsException e) {
			e.printStackTrace();
		} catch (NullPointerException e) {
			e.printStackTrace();
		} catch (Exception e) {
            e.printStackTrace();
        }
	}
	
	
	private void loadHtmlPage() { 
		// Loads index.html 500 ms later on the thread that created the Handler. The activity and
		// htmlWebview are checked at run time because the fragment may have been detached or
		// destroyed in the meantime.
		new Handler().postDelayed(new Runnable() {      
				public void run() {
                    if (getActivity() != null) {
                        boolean isNightEdition = TWAppManager.isNightEdition(getActivity());
                        File unzippedHTMLFileDirectory = ContentPackageHelper.unzipHTMLFilePathForContentPackageID(mContentPackageId, getActivity().getApplicationContext(), isNightEdition);
                        File target = new File(unzippedHTMLFileDirectory, "index.html");

                        Log.d(TAG, "target " + target);
                        // If index.html is missing, nothing is loaded and no reply to the page
                        // ever starts.
                        if (target.exists() && htmlWebview != null) {
                            htmlWebview.loadUrl("file://" + target.getAbsolutePath());
                        }
                    }
                }
		}, 500);

	}
	
	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		// This fragment must be nested in a TWHybridReaderFragment; otherwise the cast fails or
		// the parent is null.
		TWHybridReaderFragment parentFragment = (TWHybridReaderFragment) this.getParentFragment();
		mPublicationPagesList = parentFragment.getPublicationPagesList();
		// The page list must be set before the page loads, because getResources and jumpTo iterate
		// over it.
		loadHtmlPage();
		
	}

	/**
	 * Scrolls whichever reader WebView was created last. The page is the list position from
	 * moveToPageWithPublicationPageId or the caller. Without a WebView, nothing happens.
	 */
	public static void moveToPage(int page) {		
		if (htmlWebview != null) {
			String javascriptURL = "javascript:twp.util.anim.scrollToPage(" + page + ");";
			htmlWebview.loadUrl(javascriptURL);
		}
	}
}
