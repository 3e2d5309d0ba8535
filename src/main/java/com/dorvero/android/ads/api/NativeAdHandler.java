/*
 * Binds one native ad, held as a JSONObject of text, image URLs, tracker lists and optional media
 * or AdChoices view objects, onto a host RelativeLayout, and tracks its visibility and clicks.
 * renderAdLayout fills views found by tag, queues image downloads and picks a media view or a
 * static image. It then hands the container to registerImpression, which either passes it to the
 * mediation selector or wires click handlers and starts a native video itself. setupViewObservers
 * and the scroll listener recompute the visible percentage: at 50 or more the impression fires
 * once, and later crossings of that line pause or resume video or report visible and hidden to the
 * ad view. adNetwork and isMediated change only in setMediationInfo, so it must run before
 * renderAdLayout for mediated ads. adData, mediaView and the tracker maps are also read by the
 * worker threads started for impressions and clicks.
 */
package com.dorvero.android.ads.api;

import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.Rect;
import android.net.Uri;
import android.os.Handler;
import android.text.TextUtils;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.google.android.gms.ads.formats.NativeAppInstallAdView;
import com.google.android.gms.ads.formats.NativeContentAdView;
import com.dorvero.android.ads.R;
import com.dorvero.android.ads.common.VmaxAdListener;
import com.dorvero.android.ads.mediation.VmaxMediationSelector;
import com.dorvero.android.ads.nativeads.VmaxImage;
import com.dorvero.android.ads.nativeads.VmaxNativeMediaView;
import com.dorvero.android.ads.network.MetaDataDownloader;
import com.dorvero.android.ads.util.IntentUtils;
import com.dorvero.android.ads.util.NetUtils;

import java.net.URISyntaxException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class NativeAdHandler implements View.OnAttachStateChangeListener, ViewTreeObserver.OnScrollChangedListener {



	/**
	 * True once setMediationInfo runs. It decides whether impressions go to the mediation selector
	 * or to the impTrackers URLs, and whether click wiring and the built-in AdChoices button are
	 * done here.
	 */
	private boolean isMediated;
	private Context context;
	private JSONObject adData;
	private VmaxAdView adView;

	/**
	 * Image holders are created on first access by their getters and refreshed from adData on
	 * every call.
	 */
	private VmaxImage iconImage = null;
	private VmaxImage adChoiceIconImage = null;
	private VmaxImage bannerImage = null;
	private VmaxImage mainImage = null;
	private VmaxImage mediumImage = null;
	private VmaxImage tileImage = null;


	/**
	 * These two flags alternate so each crossing of the 50% line is reported once: visible sets
	 * one and clears the other, and hidden does the reverse.
	 */
	private boolean visibleReported = false;
	private boolean hiddenReported = false;

	/**
	 * adChoiceButton is either found in the layout or created by setupAdChoice. adChoiceActionUrl
	 * is filled by hasAdChoiceAction and opened when the button is clicked.
	 */
	private ImageView adChoiceButton;
	private String adChoiceActionUrl;
	/**
	 * Container whose visibility is measured; set by registerImpression and read by every scroll
	 * check.
	 */
	private ViewGroup adContainer;

	/**
	 * Set only when registerImpression starts a native video. While set, impression URLs are
	 * handed to it instead of being requested directly, and scroll checks drive its playback.
	 */
	private VmaxNativeMediaView mediaView;
	/**
	 * URLs already handled. The impression map is never cleared, so each impression URL goes out
	 * at most once per handler, while the click map is emptied after every pass.
	 */
	private HashMap<String, Boolean> impressionTrackersSent = null;
	private HashMap<String, Boolean> clickTrackersSent = null;
	/**
	 * clickUrl is the link opened on click. useFallback allows at most one switch to linkFallback
	 * and is set to true each time click listeners are registered with a non-empty linkUrl.
	 */
	private String clickUrl;
	private boolean useFallback;

	private VmaxMediationSelector mediationSelector;
	private String mediationClassName;

	/**
	 * Network label used by renderAdLayout to pick its media and AdChoices branches; stays Vmax
	 * unless setMediationInfo matches a known mediation class name.
	 */
	private String adNetwork = "Vmax";

	// 0 - view fail,1- successful view
	private int clickViewState = -1;
	/**
	 * Set during rendering only when the class com.facebook.ads.MediaView can be loaded; a
	 * facebook media view is placed only then.
	 */
	boolean facebookMediaAvailable = false;
	/**
	 * Set on the calling thread right after the impression thread starts, so later scroll checks
	 * and clicks do not start a second one.
	 */
	private boolean impressionFired = false;


	/**
	 * Click callbacks, and the interacted state they set on the ad view, run only when this is
	 * non-null; click trackers and link opening run either way.
	 */
	VmaxAdListener adListener = null;

	/**
	 * adData may be null; the content getters then return null or an image holder with nothing
	 * set, and no trackers are sent. The context is used to start activities, look up resource ids
	 * and build the user agent header.
	 */
	public NativeAdHandler(JSONObject adData, Context context) {
		super();
		this.context = context;
		impressionTrackersSent = new HashMap<>();
		clickTrackersSent = new HashMap<>();
		this.adData = adData;
	}

	// Check and send Impression Trackers from the response
	private void fireImpressionTrackers() {
		// Sends each URL in impTrackers not handled before, so duplicates are dropped: [a, b, a]
		// sends a and b. With a media view present, the URL is added to its impression list
		// instead of being requested here.
		if (adData != null && adData.has("impTrackers")) {
			try {
				JSONArray array = adData.getJSONArray("impTrackers");
				if (array != null && array.length() > 0) {
					for (int i = 0; i < array.length(); i++) {
						String url = array.getString(i);
						if (!impressionTrackersSent.containsKey(url)) {
							impressionTrackersSent.put(url, true);
							if (mediaView == null)
								sendImpressionRequest(url);
							else {
								List<String> impList = new ArrayList<>();
								impList.add(url);
								mediaView.addBodyImpressionToImpressionList(impList);
							}
						}
					}
				}
			} catch (JSONException e) {
				e.printStackTrace();
			}
		}
	}


	// Check and send Click Trackers from the response
	private synchronized void fireClickTrackers() {
		// Synchronized because each click starts its own thread running this method. Duplicate
		// URLs within one pass are sent once.
		if (adData != null && adData.has("clickTrackers")) {
			try {
				JSONArray array = adData.getJSONArray("clickTrackers");
				if (array != null && array.length() > 0) {
					for (int i = 0; i < array.length(); i++) {
						String url = array.getString(i);
						if (!clickTrackersSent.containsKey(url)) {
							clickTrackersSent.put(url, true);
							sendClickRequest(url);
						}
					}
					// Clearing after the pass means the map only dedupes within one click: with
					// clickTrackers [x, x], each click sends x once, and the next click sends it
					// again.
					clickTrackersSent.clear();
				}
			} catch (JSONException e) {
				e.printStackTrace();
			}
		}
	}

	// Open the URL , can be deeplink or normal URL
	private void openClickUrl(){
		// Tries in order: any activity that handles the URL directly; for an intent: scheme, the
		// parsed intent, then its browser_fallback_url extra; and finally linkFallback, once. The
		// recursion ends because useFallback is cleared before the second call.
		Uri uri = Uri.parse(clickUrl);
		boolean linkAvailable = IntentUtils.isIntentActivityAvailable(context, uri.toString());
		String scheme = uri.getScheme();
		if (linkAvailable) {
			Intent intent = new Intent(Intent.ACTION_VIEW, uri);
			// The context need not be an Activity, and starting an activity from a non-Activity
			// context needs the new-task flag.
			intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
			context.startActivity(intent);
		} else{
			if ("intent".equals(scheme)) {
				try {
					Intent intent = Intent.parseUri(uri.toString(), Intent.URI_INTENT_SCHEME);
					// The parsed intent is limited to browsable targets, loses any explicit
					// component or selector, and has its URI read, write, persistable and prefix
					// grant flags cleared, so the link decides none of these.
					intent.addCategory(Intent.CATEGORY_BROWSABLE);
					intent.setComponent(null);
					intent.setSelector(null);
					intent.setFlags(intent.getFlags() & ~(Intent.FLAG_GRANT_READ_URI_PERMISSION
							| Intent.FLAG_GRANT_WRITE_URI_PERMISSION
							| Intent.FLAG_GRANT_PERSISTABLE_URI_PERMISSION
							| Intent.FLAG_GRANT_PREFIX_URI_PERMISSION));
					boolean deviceCanHandleIntent = IntentUtils.deviceCanHandleIntent(context, intent);
					Log.d("vmax", "Deeplink deviceCanHandleIntent=" + deviceCanHandleIntent);
					if (deviceCanHandleIntent) {
						context.startActivity(intent);
					} else {
						// No app handles the parsed intent: try its browser_fallback_url extra
						// first, then linkFallback if still allowed.
						Intent googleIntent = new Intent(Intent.ACTION_VIEW);
						String fallbackUrl = intent.getStringExtra("browser_fallback_url");
						Log.d("vmax", "Deeplink fallbackUrl for nativeAd=" + fallbackUrl);
						if (IntentUtils.isIntentActivityAvailable(context, fallbackUrl)) {
							googleIntent.setData(Uri.parse(fallbackUrl));
							googleIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
							context.startActivity(googleIntent);
						} else if (useFallback && getJsonValue("linkFallback") != null) {
							clickUrl = (String) getJsonValue("linkFallback");
							useFallback = false;
							openClickUrl();
						}
					}
				} catch (URISyntaxException e) {
					e.printStackTrace();
				}
			} else if (useFallback && getJsonValue("linkFallback") != null) {
				// A link that no installed app opens, such as a custom-scheme deep link, also
				// falls back to linkFallback once.
				clickUrl = (String) getJsonValue("linkFallback");
				useFallback = false;
				openClickUrl();
			}
		}
	}


	// Percentage of the view's area visible on screen, or -1 if it is not shown
	public static int calculateVisiblePercent(View view) {
		// Example: a 200x100 view with a visible rect of 200x60 gives 12000 * 100 / 20000 = 60.
		// The math is in double because visibleArea is a double, and the cast truncates, so 49.9
		// becomes 49 and stays under the 50 threshold.
		if (view.isShown()) {
			Rect rect = new Rect();
			if (view.getGlobalVisibleRect(rect)) {
				double visibleArea = rect.width() * rect.height();
				return (int) (visibleArea * 100 / (view.getWidth() * view.getHeight()));
			} else {
				// -1 is below the 50 threshold used by callers, so views that are hidden or
				// off-screen count as not visible.
				return -1;
			}
		} else {
			return -1;
		}
	}

	// Processes the impression once, when at least half of the ad is visible
	private void trackImpression(int viewVisibility) {
		// Example: 49 does nothing; 50 or more starts the work once. Clicks pass 51, so a click
		// also counts as the impression when scrolling has not fired it yet. The work runs on a
		// new thread, and the ad view is told when it has been processed.
		if (!impressionFired && viewVisibility >= 50) {
			new Thread() {
				@Override
				public void run() {
					if (isMediated) {
						adView.hitMediationImpression();
					} else {
						fireImpressionTrackers();
					}
					if(adView!=null) adView.onImpressionProcessed();
					Log.d("vmax", "Processed Impression Event!!");
				}
			}.start();
			impressionFired = true;
		}
	}




	// If at least half of the ad is visible and video is already started then
	// resume video.
	// If at least half of the ad is visible and video is not yet started then start video.
	// Otherwise pause a started video.
	private synchronized void controlVideoPlayback(int viewVisibility,VmaxNativeMediaView nativeMediaView) {
		// Uses the same 50 threshold as impressions. In view, it reports the in-view status, then
		// starts the video the first time, or resumes it and reports visible when it is neither
		// already resumed nor completed. Out of view, a started video is paused and reported
		// hidden once; the already-paused check keeps repeated scroll events from repeating the
		// callback.
		if (viewVisibility >= 50) {
			nativeMediaView.sendStatusForAdInView();
			if (nativeMediaView.isStartVideoFired()) {
				if (!nativeMediaView.isVideoAlreadyResumed() && (!nativeMediaView.isVideoCompleted())) {
					Log.d("vmax", "Resuming Video!!");
					nativeMediaView.handleResumeVideo();
					adView.onAdVisible();
				}
			} else {
				nativeMediaView.startVideo();
			}
		} else {
			if (nativeMediaView.isStartVideoFired()) {
				if (!nativeMediaView.isVideoAlreadyPaused()) {
					Log.d("vmax", "Pausing Video!!");
					nativeMediaView.handlePauseVideo();
					adView.onAdHidden();
				}
			}
		}
	}

	// Attaches click handling to the given views, or to the view (or its children) itself
	private void registerClickListeners(View view, List<View> listOfView) {
		// Picks the link first: linkUrl, or linkFallback when linkUrl is missing or empty. In that
		// case useFallback is cleared so openClickUrl will not try linkFallback again. With no
		// usable link, nothing is registered.
		try {
			Log.d("vmax", "processClick: " + view);
			Log.d("vmax", "processClick listOfView: " + listOfView);
			if (view == null) {
				Log.e("vmax", "Must provide a View");
				return;
			}
			clickUrl = (String) getJsonValue("linkUrl");
			Log.i("vmax", "Native click url: " + clickUrl);
			useFallback = true;
			if (clickUrl == null || TextUtils.isEmpty(clickUrl)) {
				useFallback = false;
				clickUrl = (String) getJsonValue("linkFallback");
				Log.i("vmax", "fallback click url: " + clickUrl);
			}
			
			// With a list, every listed view's id must resolve under view; if any does not, no
			// listener is set at all. Example: three views where the second id is not found set
			// clickViewState to 0 and return before the second loop.
			if (listOfView != null) {
				if (clickUrl != null && !clickUrl.equals("")) {
					// every view of the list must be inside the registered view
					for (int i = 0; i < listOfView.size(); i++) {
						View listedView = view.findViewById(listOfView.get(i).getId());
						if (listedView != null) {
							clickViewState = 1;
						} else {
							clickViewState = 0;
							break;
						}
					}
					if (clickViewState != 1) {
						Log.e("vmax", "Invalid view provided for registering click");
						return;
					}
					// Each listener marks the ad interacted and calls back only when a listener is
					// set, forces the impression, triggers the media view's impression task, sends
					// click trackers on a new thread and opens the link on the UI thread.
					for (int i = 0; i < listOfView.size(); i++) {
						listOfView.get(i).setOnClickListener(new View.OnClickListener() {
							@Override
							public void onClick(View v) {
								if (adListener != null) {
									adView.setAdState(VmaxAdView.AdState.STATE_AD_INTERACTED);
									Log.d("vmax", "Callback onAdClick()");
									adListener.onAdClick();
									adView.handleAdClick();
								}
								trackImpression(51);								
								if (mediaView != null) {
									mediaView.performImpressionTask();
								}
								new Thread() {
									@Override
									public void run() {
										fireClickTrackers();
									}
								}.start();
								openClickUrl();
							}
						});
					}
				}
			} else {
				// Without a list, a ViewGroup gets listeners on its direct children only, not on
				// itself or deeper descendants; any other view gets the listener itself.
				if(clickUrl!=null && !clickUrl.equals("")) {
					if (view instanceof ViewGroup) {
						ViewGroup container = (ViewGroup) view;
						for (int j = 0; j < container.getChildCount(); j++) {
							container.getChildAt(j).setOnClickListener(new View.OnClickListener() {

								@Override
								public void onClick(View list) {
									if (adListener != null) {
										adView.setAdState(VmaxAdView.AdState.STATE_AD_INTERACTED);
										Log.d("vmax", "Callback onAdClick()");
										adListener.onAdClick();
										adView.handleAdClick();
									}
									trackImpression(51);
									if (mediaView != null) {
										mediaView.performImpressionTask();
									}
									new Thread() {
										@Override
										public void run() {
											fireClickTrackers();
										}
									}.start();
									Log.d("vmax", "onClick list of view: " + list);
									openClickUrl();
								}
							});

						}
					} else {

						Log.d("vmax", "Handling View for vmax Native aD");
						view.setOnClickListener(new View.OnClickListener() {
							@Override
							public void onClick(View v) {

								if (adListener != null) {
									adView.setAdState(VmaxAdView.AdState.STATE_AD_INTERACTED);
									Log.d("vmax", "Callback onAdClick()");
									adListener.onAdClick();
									adView.handleAdClick();
								}
								trackImpression(51);
								if (mediaView != null) {
									mediaView.performImpressionTask();
								}
								new Thread() {
									@Override
									public void run() {
										fireClickTrackers();
									}
								}.start();
								openClickUrl();

							}
						});
					}

				}
			}
		} catch (Exception e) {
			// Failures while wiring are only printed, which can leave some views without
			// listeners.
			e.printStackTrace();
		}
	}
	
	/**
	 * Removing before adding keeps repeated registration from adding this listener twice. The
	 * delayed check then measures visibility once even if the user never scrolls. A
	 * ViewTreeObserver that is no longer alive throws IllegalStateException, which is logged here.
	 */
	private void registerScrollObserver(ViewGroup container) {
		try {
			container.getViewTreeObserver()
			.removeOnScrollChangedListener(this);
			container.getViewTreeObserver()
			.addOnScrollChangedListener(this);
			scheduleScrollCheck();
		} catch (IllegalStateException e) {
			e.printStackTrace();
			Log.d("vmax", " At registerObserver() of NativeAd " + e.getMessage());
		}
	}
	
	// Queues the image matching the view's content description
	private void queueFallbackImage(ImageView imageView
			, final HashSet<NativeImageDownload> downloadSet) {

		// Called when the slot chosen by tag has no URL: the image view's content description,
		// compared case-insensitively, names the slot whose URL is used instead. Example: a view
		// tagged NativeImageMain with description NativeImageBanner and no main URL receives the
		// banner URL. The description is cleared first, so a second call on the same view queues
		// nothing.
		String imageUrl = null;
		CharSequence description = imageView.getContentDescription();
		String contentDescr = description != null ? description.toString() : null;
		imageView.setContentDescription(null);

		if (contentDescr != null && contentDescr.equalsIgnoreCase("NativeImageMain")) {
			VmaxImage image = getMainImage();
			if (image != null && image.getUrl() != null && !TextUtils.isEmpty(image.getUrl())) {
				imageUrl = image.getUrl();
			}

		} else if (contentDescr != null && contentDescr.equalsIgnoreCase("NativeImageMedium")) {
			VmaxImage image = getMediumImage();
			if (image != null && image.getUrl() != null && !TextUtils.isEmpty(image.getUrl())) {
				imageUrl = image.getUrl();
			}

		} else if (contentDescr != null && contentDescr.equalsIgnoreCase("NativeImageTile")) {
			VmaxImage image = getTileImage();
			if (image != null && image.getUrl() != null && !TextUtils.isEmpty(image.getUrl())) {
				imageUrl = image.getUrl();
			}

		} else if (contentDescr != null && contentDescr.equalsIgnoreCase("NativeImageBanner")) {
			VmaxImage image = getBannerImage();
			if (image != null && image.getUrl() != null && !TextUtils.isEmpty(image.getUrl())) {
				imageUrl = image.getUrl();
			}

		}

		if (imageUrl != null) {
			downloadSet.add(new NativeImageDownload(imageUrl, imageView, 320, 200));
		}

	}

	/**
	 * Uses a host view whose id name is vmax_adchoice_action, looked up in the app's package, and
	 * hides the host's vmax_adChoiceLayout. Otherwise it adds a padded, transparent ImageButton to
	 * the top right of the layout. Either way a click opens adChoiceActionUrl, which
	 * hasAdChoiceAction sets before this runs in registerImpression.
	 */
	private void setupAdChoice(RelativeLayout registerLayout) {
		// Check if layout contains the adchoice action button
		adChoiceButton = (ImageView) registerLayout
				.findViewById(context.getResources().getIdentifier("vmax_adchoice_action", "id",context.getPackageName()));		
		if (adChoiceButton != null) {
			adChoiceButton.setVisibility(View.VISIBLE);
			
			//hide adChoice icon layout
			LinearLayout adchoiceLayout = (LinearLayout) registerLayout
					.findViewById(context.getResources().getIdentifier("vmax_adChoiceLayout", "id",context.getPackageName()));
			if(adchoiceLayout!=null){
				adchoiceLayout.setVisibility(View.GONE);
			}
			
		} else {
			// Add an adchoices button to the layout and make it visible
			adChoiceButton = new ImageButton(context);
			adChoiceButton.setImageResource(R.drawable.vmax_adchoices);
			adChoiceButton.setBackgroundColor(Color.TRANSPARENT);
			adChoiceButton.setPadding(5, 5, 5, 5);
			RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(
					ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
			params.addRule(RelativeLayout.ALIGN_PARENT_TOP);
			params.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
			registerLayout.addView(adChoiceButton, params);
		}
		if (adChoiceButton != null) {
			adChoiceButton.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					Uri browserUrl = Uri.parse(adChoiceActionUrl);
					Intent browserIntent = new Intent(Intent.ACTION_VIEW, browserUrl);
					context.startActivity(browserIntent);
				}
			});
		}
	}

	/**
	 * Only the scroll listener is removed; the attach listener stays, so re-attaching the
	 * container registers scrolling again.
	 */
	private void unregisterScrollObserver(ViewGroup container) {
		try {
			container.getViewTreeObserver()
			.removeOnScrollChangedListener(this);
		} catch (IllegalStateException e) {
			e.printStackTrace();
			Log.d("vmax", " At unregisterObserver() of NativeAd " + e.getMessage());
		}		
	}

	// HIT the impression tracker url
	private void sendImpressionRequest(String url) {
		// The URL is trimmed and requested with the app's user agent header; the result is not
		// read here.
		Log.d("vmax", "ImpressionRequest = " + url);
		new MetaDataDownloader().new UrlRequestTask(0, url.trim(), null, null,
				NetUtils.getUserAgentHeader(context), 0, context).execute();

	}

	// HIT the click tracker url
	private void sendClickRequest(String url) {
		// Same request as for impressions, for one click tracker URL.
		Log.d("vmax", "ClickNotificationRequest = " + url);
		new MetaDataDownloader().new UrlRequestTask(0, url.trim(), null, null,
				NetUtils.getUserAgentHeader(context), 0, context).execute();
	}

	private boolean hasAdChoiceAction() {
		// Besides answering, this stores adchoiceActionURL in adChoiceActionUrl for the button's
		// click handler. An empty value counts as no action.
		boolean hasAdChoiceAction = false;
		if (adData != null) {
			if (adData.has("adchoiceActionURL")) {
				try {
					adChoiceActionUrl = (String) adData.get("adchoiceActionURL");
					if (adChoiceActionUrl != null && !TextUtils.isEmpty(adChoiceActionUrl)) {
						hasAdChoiceAction = true;
					}
				} catch (JSONException e) {
					e.printStackTrace();
				}
			}
		}
		return hasAdChoiceAction;
	}

	private String getClickUrl() {
		// Used only as the media view's link. linkUrl switches to linkFallback, when that key
		// exists, if linkUrl is empty or no activity can open it; linkFallback is used alone when
		// linkUrl is absent. Unlike registerClickListeners, this checks whether an activity can
		// open linkUrl.
		String clickUrl = null;

		if (adData != null) {
			if (adData.has("linkUrl")) {
				try {
					clickUrl = (String) getJsonValue("linkUrl");
					Log.i("vmax", "Native click url: " + clickUrl);

					// If click URL is invalid or empty then check for Fallback
					if ((clickUrl == null || (clickUrl != null && clickUrl.equals("")))
							|| (clickUrl != null && !clickUrl.equals("")) && !IntentUtils.isIntentActivityAvailable(context, clickUrl)) {
						if (adData.has("linkFallback")) {
							clickUrl = (String) getJsonValue("linkFallback");
							Log.i("vmax", "Native fallback click url: " + clickUrl);
						}
					}
				} catch (Exception e) {
					e.printStackTrace();
				}
			} else if (adData.has("linkFallback")) {
				try {
					clickUrl = (String) getJsonValue("linkFallback");
					Log.i("vmax", "Native Fallback click url: " + clickUrl);
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
		}

		return clickUrl;
	}

	private Object getJsonValue(String key) {
		// Returns null when adData is null or lacks the key; callers cast the result themselves.
		Object val = null;
		if (adData != null && adData.has(key)) {
			try {
				val = adData.get(key);
			} catch (JSONException e) {
				e.printStackTrace();
			}
		}
		return val;
	}


	// Track Impression, View , Video Start and Pause
	private void setupViewObservers() {
		// A non-video ad whose impression already fired gets no new check and no new observers
		// here.
		if (adContainer == null) {
			Log.d("vmax", "Oops! requesting view group is null");
			return;
		}
		if (impressionFired && mediaView == null) {
			return;
		}
		// An immediate check fires the impression if the ad is already at least half on screen.
		int viewVisibility = calculateVisiblePercent(adContainer);
		trackImpression(viewVisibility);

		// Remove-then-add keeps a single attach listener. If the container has no window yet,
		// scrolling is registered later by onViewAttachedToWindow.
		adContainer.removeOnAttachStateChangeListener(this);
		adContainer.addOnAttachStateChangeListener(this);
		if (adContainer.getWindowToken() != null) {
			registerScrollObserver(adContainer);
		}
	}

	private void scheduleScrollCheck() {
		// new Handler() binds to the calling thread's Looper, so this must run on a thread that
		// has one, normally the UI thread. Exceptions from the delayed check are swallowed.
		new Handler().postDelayed(new Runnable() {
			@Override
			public void run() {
				try {onScrollChanged();} catch (Exception e) {}
			}
		}, 1200L);
	}

	/**
	 * Null until hasAdChoiceAction has run, which only registerImpression does.
	 */
	public String getAdChoiceActionUrl() {
		return adChoiceActionUrl;
	}

	public void refreshAdView(VmaxAdView ad) {
		if (ad != null) {
			ad.refreshAd();
		}
	}

	/**
	 * Outside the admob express path, each slot is found by its tag (NativeIcon, NativeTitle,
	 * NativeDescrition, NativeCTA, the NativeImage tags, NativeMediaLayout, NativeAdchoice) and
	 * filled from adData, and clickable slots are collected into the click list. Any exception
	 * stops rendering at that step and is only printed.
	 */
	public void renderAdLayout(VmaxAdView campaign, RelativeLayout containerView) {
		try {
			this.adView = campaign;
			// Id 111 marks the child layout made for admob express ads: it is reused or created on
			// that path, and removed on the other path before rendering again.
			RelativeLayout registerView = (RelativeLayout) containerView.findViewById(111);
			containerView.setVisibility(View.VISIBLE);

			// Admob express ads are registered on a dedicated child layout
			if (getAdNetwork()!=null && getAdNetwork().equals("admob") && this.getAdType().equalsIgnoreCase("EXPRESS_AD")) {
				
				if (registerView == null) {
					RelativeLayout adMobView = new RelativeLayout(context);
					RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT,RelativeLayout.LayoutParams.MATCH_PARENT);
					adMobView.setLayoutParams(params);
					containerView.addView(adMobView); 
					adMobView.setId(111);	

					registerImpression(this.adView, adMobView, adMobView, null);
				} else {
					registerImpression(this.adView, registerView, registerView, null);
				}

			} else {

				// When view is already present : Remove that view
				if(registerView!=null)
					containerView.removeView(registerView);

				HashSet<NativeImageDownload> downloadSet = new HashSet<NativeImageDownload>(); 
				List<View> list = new ArrayList<View>();

				// type becomes 1 when any tagged view is clickable. If none is, the title view is
				// added to the click list so the ad still has a click target.
				int type = 0;

				if (getIconImage() != null) {
					ImageView imageView = (ImageView) containerView.findViewWithTag("NativeIcon");
					String url = getIconImage().getUrl(); 
					if (imageView != null && url!=null && !TextUtils.isEmpty(url)) {
						Log.d("vmax", "icon URL="+url);
						// Icons are requested at 48x48, the other images at 320x200 and the
						// facebook AdChoices icon at 15x15.
						downloadSet.add(new NativeImageDownload(url, imageView, 48, 48));
					}
					if (imageView != null && imageView.isClickable()) {
						type = 1;
						list.add(imageView);
					}	
				}

				TextView textView = null;
				if (getTitle() != null) {
					textView = (TextView) containerView.findViewWithTag("NativeTitle");
					if (textView != null) {							
						textView.setText(getTitle());
						if (textView.isClickable()) {
							type = 1;
							list.add(textView);							
						}
					}
				}

				if (getDescription() != null) {
					TextView descriptionView = (TextView) containerView.findViewWithTag("NativeDescrition");
					if (descriptionView != null) {
						descriptionView.setText(getDescription());
						if (descriptionView.isClickable()) {
							type = 1;
							list.add(descriptionView);
						}
					}
				}

				if (getCtaText() != null) {
					Button callButton = (Button) containerView.findViewWithTag("NativeCTA");
					if (callButton != null) {
						callButton.setText(getCtaText());
						if (callButton.isClickable()) {
							type = 1;
							list.add(callButton);
						}
					}
				}

				ImageView imageView = null;
				ImageView taggedView = null;
				RelativeLayout mediaview = null;
				mediaview = (RelativeLayout) containerView.findViewWithTag("NativeMediaLayout");
				// The last tagged image view found is used; its URL is picked in the order
				// main > medium > tile > banner
				boolean main = false,medium = false,tile = false,banner = false;
				taggedView = (ImageView) containerView.findViewWithTag("NativeImageMain");
				if(taggedView != null){
					main = true;
					imageView = taggedView;
				}
				taggedView = (ImageView) containerView.findViewWithTag("NativeImageMedium");
				if(taggedView != null){
					medium = true;
					imageView = taggedView;
				}
				taggedView = (ImageView) containerView.findViewWithTag("NativeImageTile");
				if(taggedView != null){
					tile = true;
					imageView = taggedView;
				}
				taggedView = (ImageView) containerView.findViewWithTag("NativeImageBanner");
				if(taggedView != null){
					banner = true;
					imageView = taggedView;
				}
				// A facebook media view is used only if its SDK class loads and the layout has a
				// NativeMediaLayout slot; it then replaces the static image and is cast to
				// RelativeLayout when added.
				if(getMediaView() !=null && getAdNetwork() != null && getAdNetwork().equals("facebook")){
					try {
						Class.forName("com.facebook.ads.MediaView");
						facebookMediaAvailable = true;
					} catch (Exception e) {
						Log.d("vmax", "Exception while rendering Facebook MediaView");
						facebookMediaAvailable = false;
					}
					Object mediaDataView = null;

					if(facebookMediaAvailable){
						try {
							mediaDataView = getMediaView() ;
						} catch (Exception e) {
							mediaDataView = null; 
						}
					}
					if(mediaDataView!=null && mediaview!=null){
						mediaview.removeAllViews();
						mediaview.addView((RelativeLayout) mediaDataView);
						mediaview.setVisibility(View.VISIBLE);
						if(imageView != null){
							imageView.setVisibility(View.GONE);
						}
					}					
				}else if (getMediaView() !=null && getAdNetwork() != null && getAdNetwork().equals("Vmax")) {

					// A Vmax media view replaces the static image here; registerImpression starts
					// it for non-mediated ads.
					VmaxNativeMediaView mediaDataView =  (VmaxNativeMediaView)getMediaView() ;
					if(mediaview!=null){
						mediaview.removeAllViews();
						mediaview.addView(mediaDataView);
						mediaview.setVisibility(View.VISIBLE);
					}
					if(imageView != null){
						imageView.setVisibility(View.GONE);
					}
				}else if( imageView != null){
					if(mediaview!=null){
						mediaview.removeAllViews();
						mediaview.setVisibility(View.GONE);
					}
					imageView.setVisibility(View.VISIBLE);
					if(main){
						VmaxImage vmaxImage = getMainImage();
						String url = null;
						if(vmaxImage!=null && vmaxImage.getUrl()!=null && !TextUtils.isEmpty(vmaxImage.getUrl())) {
							url = vmaxImage.getUrl();							
							Log.d("vmax", "Main URL="+url);
							downloadSet.add(new NativeImageDownload(url, imageView, 320, 200));
						} else {
							Log.d("vmax", "Attempting fallback for imageMain");
							queueFallbackImage(imageView, downloadSet);
						}
					}else if (medium) {
						VmaxImage vmaxImage = getMediumImage();
						String url = null;
						if(vmaxImage!=null && vmaxImage.getUrl()!=null && !TextUtils.isEmpty(vmaxImage.getUrl())) {
							url = vmaxImage.getUrl();							
							Log.d("vmax", "Medium URL="+url);
							downloadSet.add(new NativeImageDownload(url, imageView, 320, 200));
						} else {
							Log.d("vmax", "Attempting fallback for imageMedium");
							queueFallbackImage(imageView, downloadSet);
						}
					}else if (tile) {
						VmaxImage vmaxImage = getTileImage();
						String url = null;
						if(vmaxImage!=null && vmaxImage.getUrl()!=null && !TextUtils.isEmpty(vmaxImage.getUrl())) {
							url = vmaxImage.getUrl();							
							Log.d("vmax", "Tile URL="+url);
							downloadSet.add(new NativeImageDownload(url, imageView, 320, 200));
						} else {
							Log.d("vmax", "Attempting fallback for imageTile");
							queueFallbackImage(imageView, downloadSet);
						}

					}else if (banner) {
						VmaxImage vmaxImage = getBannerImage();
						String url = null;
						if(vmaxImage!=null && vmaxImage.getUrl()!=null && !TextUtils.isEmpty(vmaxImage.getUrl())) {
							url = vmaxImage.getUrl();							
							Log.d("vmax", "Banner URL="+url);
							downloadSet.add(new NativeImageDownload(url, imageView, 320, 200));
						} else {
							Log.d("vmax", "Attempting fallback for imageBanner");
							queueFallbackImage(imageView, downloadSet);
						}
					}
					// The static image joins the click list only in this branch; when a media view
					// is shown, the image view is hidden and not added.
					if (imageView != null && imageView.isClickable()) {
						type = 1;
						list.add(imageView);
					}	
				}

				if (type == 0 && textView != null) {
					Log.d("vmax","Making TitleView Clickable");
					list.add(textView);
				}
				// All queued images load in one task, and its listener ignores both success and
				// failure.
				ImageLoader task = new ImageLoader(downloadSet);
				task.setNativeImageDownloadListener(new NativeImageDownloadListener() {

					@Override
					public void onTaskError() {}

					@Override
					public void onTaskDone() {}
				});
				task.execute();
				
				// add Adchoice Logic
				String adchoiceURL = null;
				FrameLayout adchoiceLayout = (FrameLayout) containerView.findViewWithTag("NativeAdchoice");

				// AdChoices depends on the network: facebook gets a downloaded icon that opens
				// adChoiceUrl, admob gets the view object stored under adChoiceView, and any other
				// network has the slot emptied and hidden.
				if (getAdNetwork() != null && getAdNetwork().equals("facebook")) {
					if (getAdChoiceIconImage() != null && adchoiceLayout!=null) {
						ImageView adChoiceIcon = new ImageView(context);
						if (getAdChoiceIconImage() != null) {
							if(getAdChoiceIconImage().getUrl()!=null && !TextUtils.isEmpty(getAdChoiceIconImage().getUrl())) {
								adchoiceURL = getAdChoiceIconImage().getUrl();
								Log.d("vmax", "Facebook adchoice icon=" + adchoiceURL);

								HashSet<NativeImageDownload> adChoiceDownloadSet = new HashSet<NativeImageDownload>();
								adChoiceDownloadSet.add(new NativeImageDownload(adchoiceURL, adChoiceIcon, 15, 15));

								ImageLoader adChoiceTask = new ImageLoader(adChoiceDownloadSet);
								adChoiceTask.setNativeImageDownloadListener(new NativeImageDownloadListener() {
									@Override
									public void onTaskError() {
									}

									@Override
									public void onTaskDone() {
									}
								});
								adChoiceTask.execute();
							}
						}

						adChoiceIcon.setOnClickListener(new View.OnClickListener() {
							@Override
							public void onClick(View v) {
								// This uses the adChoiceUrl key, not the adchoiceActionURL used by
								// the built-in AdChoices button.
								Uri browserUrl = Uri.parse(getAdChoiceUrl());
								Intent browserIntent = new Intent(Intent.ACTION_VIEW, browserUrl);
								context.startActivity(browserIntent);
							}
						});

						adChoiceIcon.setVisibility(View.VISIBLE);
						adchoiceLayout.addView(adChoiceIcon);
						adchoiceLayout.setVisibility(View.VISIBLE);
					}
				} else if (getAdNetwork() != null && getAdNetwork().equals("admob") && adchoiceLayout != null) {

					adchoiceLayout.removeAllViews();
					if (getAdChoiceView() !=null) {

						// Only the two admob native ad view types are added, yet the slot is made
						// visible even when the object is neither.
						if (getAdChoiceView() instanceof NativeAppInstallAdView) {
							NativeAppInstallAdView adChoice = (NativeAppInstallAdView) getAdChoiceView();
							adchoiceLayout.addView(adChoice);
						} else if (getAdChoiceView() instanceof NativeContentAdView) {
							NativeContentAdView adChoice = (NativeContentAdView) getAdChoiceView();
							adchoiceLayout.addView(adChoice);
						}

						Log.i("vmax", "add admob adchoice  :");	
						adchoiceLayout.setVisibility(View.VISIBLE);
					}
				}else {
					if (adchoiceLayout != null) {
						adchoiceLayout.removeAllViews();
						adchoiceLayout.setVisibility(View.GONE);
					}
				}
				adView.setVisibility(View.VISIBLE);
				// The container is both the measured view and the click root, and the collected
				// list limits clicks to those views.
				registerImpression(this.adView, containerView, containerView, list);
			}
		} catch (Exception e) {        	
			e.printStackTrace();
		}        
	}

	public void registerImpression(VmaxAdView vmaxAdView, RelativeLayout containerView,
			View clickView, List<View> listOfView) {
		// Without an ad view, nothing is registered and no observers start.
		if(vmaxAdView == null){
			return;
		}
		this.adView = vmaxAdView;
		adContainer = containerView;
		// The built-in AdChoices button is added only for non-mediated ads that carry
		// adchoiceActionURL.
		if (hasAdChoiceAction() && !isMediated) {
			// Show the AdChoices action button
			setupAdChoice(containerView);
		}
		Log.i("vmax", "registerImpression from NativeAd");
		// Mediated ads leave impressions and clicks to the mediation selector; only the ad view
		// bookkeeping runs here.
		if (isMediated) {
			mediationSelector.handleMediationImpression(containerView, clickView, listOfView);
			vmaxAdView.isVMAXNATIVEAD = true;
			vmaxAdView.recordAdView();
		} else {
			vmaxAdView.isVMAXNATIVEAD = true;
			vmaxAdView.recordAdView();
			// The native video starts at once with the link from getClickUrl. Storing it in
			// mediaView also routes impression trackers to it and lets scroll checks drive
			// playback.
			if (adData != null && adData.has("mediaView")) {
				Log.d("vmax", "Launching Native video ad ");
				mediaView = (VmaxNativeMediaView) getMediaView();
				mediaView.setLinkURL(getClickUrl());
				mediaView.startVideo();
			}
			registerClickListeners(clickView, listOfView);
		}
		// Runs last so its early return and first check see mediaView as set above.
		setupViewObservers();
		
	}

	public void setAdListener(VmaxAdListener adListener) {
		this.adListener = adListener;
	}

	/**
	 * isMediated becomes true even when the class name is null. The label comes from a
	 * case-sensitive substring match, tried in this order: GooglePlayServicesNative gives admob,
	 * Inmobi gives inmobi, FaceBookNative gives facebook, and anything else gives Vmax.
	 */
	public void setMediationInfo(String mediationClassName, VmaxMediationSelector mediationSelector) {
		this.mediationSelector = mediationSelector;
		isMediated = true;
		this.mediationClassName = mediationClassName;
		if (this.mediationClassName != null) {
			if (this.mediationClassName.indexOf("GooglePlayServicesNative") != -1) {
				// is admob
				adNetwork = "admob";
			} else if (this.mediationClassName.indexOf("Inmobi") != -1) {
				// is inmobi
				adNetwork = "inmobi";
			} else if (this.mediationClassName.indexOf("FaceBookNative") != -1) {
				// is facebook ad network
				adNetwork = "facebook";
			} else {
				// is default Vmax
				adNetwork = "Vmax";
			}
		} else {
			adNetwork = "Vmax";
		}
	}

	/**
	 * Returns the raw string under title, or null when the key or adData is missing.
	 */
	public String getTitle() {
		if (adData != null && adData.has("title")) {
			try {
				return (String) adData.get("title");
			} catch (JSONException e) {
				e.printStackTrace();
			}
		}
		return null;
	}

	public String getDescription() {
		if (adData != null && adData.has("desc")) {
			try {
				return (String) adData.get("desc");
			} catch (JSONException e) {
				e.printStackTrace();
			}
		}
		return null;
	}

	public String getRating() {
		if (adData != null && adData.has("rating")) {
			try {
				return (String) adData.get("rating");
			} catch (JSONException e) {
				e.printStackTrace();
			}
		}
		return null;
	}

	/**
	 * Creates the holder on first call and updates it from adData on each call: URL, then width
	 * and height parsed from strings, then an ImageView stored in the JSON. A failing step skips
	 * the rest; for example an imageIcon_width of abc throws NumberFormatException, leaving the
	 * URL set but height and view unchanged.
	 */
	public VmaxImage getIconImage() {
		try {
			if(iconImage==null){
				iconImage = new VmaxImage();
			}
			if (adData != null){
				if (adData.has("imageIcon")) {
					String iconImageUrl = (String) adData.get("imageIcon");
					if(iconImage!=null)
						iconImage.setUrl(iconImageUrl);
				}
				
				if (adData.has("imageIcon_width")) {
					int width = Integer.parseInt((String) adData.get("imageIcon_width"));
					if(iconImage!=null)
						iconImage.setWidth(width);
				}
				
				if (adData.has("imageIcon_height")) {
					int height = Integer.parseInt((String) adData.get("imageIcon_height"));
					if(iconImage!=null)
						iconImage.setHeight(height);
				}
				
				if (adData.has("imageIcon_imageView")) {
					ImageView imageView = (ImageView) adData.get("imageIcon_imageView");
					if(iconImage!=null)
						iconImage.setImageView(imageView);
				}
			}			

		} catch (Exception e) {
			e.printStackTrace();
		}

		return iconImage;
	}

	/**
	 * Same steps as the icon getter for the imageMedium keys, except failures are dropped without
	 * a stack trace.
	 */
	public VmaxImage getMediumImage() {
		try {
			if(mediumImage==null){
				mediumImage = new VmaxImage();
			}
			if (adData != null){
				if (adData.has("imageMedium")) {
					String mediumImageUrl = (String) adData.get("imageMedium");
					if(mediumImage!=null)
						mediumImage.setUrl(mediumImageUrl);
				}
				
				if (adData.has("imageMedium_width")) {
					int width = Integer.parseInt((String) adData.get("imageMedium_width"));
					if(mediumImage!=null)
						mediumImage.setWidth(width);
				}
				
				if (adData.has("imageMedium_height")) {
					int height = Integer.parseInt((String) adData.get("imageMedium_height"));
					if(mediumImage!=null)
						mediumImage.setHeight(height);
				}
				
				if (adData.has("imageMedium_imageView")) {
					ImageView imageView = (ImageView) adData.get("imageMedium_imageView");
					if(mediumImage!=null)
						mediumImage.setImageView(imageView);
				}
			}			
		} catch (Exception e) {
		}

		return mediumImage;
	}

	public String getCtaText() {
		if (adData != null && adData.has("ctaText")) {
			try {
				return (String) adData.get("ctaText");
			} catch (JSONException e) {
				e.printStackTrace();
			}
		}
		return null;
	}

	/**
	 * Same steps for the imageMain keys; failures are dropped silently.
	 */
	public VmaxImage getMainImage() {
		try {
			if(mainImage==null){
				mainImage = new VmaxImage();
			}
			if (adData != null){
				if (adData.has("imageMain")) {
					String mainImageUrl = (String) adData.get("imageMain");
					if(mainImage!=null)
						mainImage.setUrl(mainImageUrl);
				}
				
				if (adData.has("imageMain_width")) {
					int width = Integer.parseInt((String) adData.get("imageMain_width"));
					if(mainImage!=null)
						mainImage.setWidth(width);
				}
				
				if (adData.has("imageMain_height")) {
					int height = Integer.parseInt((String) adData.get("imageMain_height"));
					if(mainImage!=null)
						mainImage.setHeight(height);
				}
				
				if (adData.has("imageMain_imageView")) {
					ImageView imageView = (ImageView) adData.get("imageMain_imageView");
					if(mainImage!=null)
						mainImage.setImageView(imageView);
				}
			}			
		} catch (Exception e) {
		}

		return mainImage;
	}

	/**
	 * Returns whatever object adData holds under mediaView; callers cast it to VmaxNativeMediaView
	 * or to RelativeLayout depending on the network.
	 */
	public Object getMediaView() {

		Object mediaView = null;
		if (adData != null && adData.has("mediaView")) {
			try {
				mediaView = adData.get("mediaView");
			} catch (JSONException e) {
				e.printStackTrace();
			}
		}
		return mediaView;
	}

	/**
	 * Returns the object stored under adChoiceView; renderAdLayout adds it only when it is one of
	 * the two admob native ad view types.
	 */
	public Object getAdChoiceView() {

		Object adchoiceView = null;
		if (adData != null && adData.has("adChoiceView")) {
			try {
				adchoiceView = adData.get("adChoiceView");
			} catch (JSONException e) {
				e.printStackTrace();
			}
		}
		return adchoiceView;
	}

	/**
	 * Returns Vmax when the type key is missing, but null when adData itself is null.
	 */
	public String getAdType() {
		String adType = null;
		if (adData != null) {
			if (adData.has("type")) {
				try {
					adType = (String) adData.get("type");
				} catch (JSONException e) {
					e.printStackTrace();
				}
			}else{
				adType = "Vmax";
			}

		}
		return adType;
	}

	/**
	 * Same steps for the imageTile keys; failures are dropped silently.
	 */
	public VmaxImage getTileImage() {
		try {
			if(tileImage==null){
				tileImage = new VmaxImage();
			}
			if (adData != null){
				if (adData.has("imageTile")) {
					String tileImageUrl = (String) adData.get("imageTile");
					if(tileImage!=null)
						tileImage.setUrl(tileImageUrl);
				}
				
				if (adData.has("imageTile_width")) {
					int width = Integer.parseInt((String) adData.get("imageTile_width"));
					if(tileImage!=null)
						tileImage.setWidth(width);
				}
				
				if (adData.has("imageTile_height")) {
					int height = Integer.parseInt((String) adData.get("imageTile_height"));
					if(tileImage!=null)
						tileImage.setHeight(height);
				}
				
				if (adData.has("imageTile_imageView")) {
					ImageView imageView = (ImageView) adData.get("imageTile_imageView");
					if(tileImage!=null)
						tileImage.setImageView(imageView);
				}
			}			
		} catch (Exception e) {
		}

		return tileImage;
	}

	/**
	 * Same steps for the imageBanner keys; failures are printed.
	 */
	public VmaxImage getBannerImage() {
		try {
			if(bannerImage==null){
				bannerImage = new VmaxImage();
			}
			if (adData != null){
				if (adData.has("imageBanner")) {
					String bannerImageUrl = (String) adData.get("imageBanner");
					if(bannerImage!=null)
						bannerImage.setUrl(bannerImageUrl);
				}
				
				if (adData.has("imageBanner_width")) {
					int width = Integer.parseInt((String) adData.get("imageBanner_width"));
					if(bannerImage!=null)
						bannerImage.setWidth(width);
				}
				
				if (adData.has("imageBanner_height")) {
					int height = Integer.parseInt((String) adData.get("imageBanner_height"));
					if(bannerImage!=null)
						bannerImage.setHeight(height);
				}
				
				if (adData.has("imageBanner_imageView")) {
					ImageView imageView = (ImageView) adData.get("imageBanner_imageView");
					if(bannerImage!=null)
						bannerImage.setImageView(imageView);	
				}
			}	

		}
		catch(Exception e){
			e.printStackTrace();
		}
		return bannerImage;

	}

	/**
	 * Same steps for the imageAdChoiceIcon keys; failures are dropped silently.
	 */
	public VmaxImage getAdChoiceIconImage() {
		try {
			if(adChoiceIconImage==null){
				adChoiceIconImage = new VmaxImage();
			}
			if (adData != null){
				if (adData.has("imageAdChoiceIcon")) {
					String adchoiceImageUrl = (String) adData.get("imageAdChoiceIcon");
					if(adChoiceIconImage!=null)
						adChoiceIconImage.setUrl(adchoiceImageUrl);
				}
				
				if (adData.has("imageAdChoiceIcon_width")) {
					int width = Integer.parseInt((String) adData.get("imageAdChoiceIcon_width"));
					if(adChoiceIconImage!=null)
						adChoiceIconImage.setWidth(width);
				}
				
				if (adData.has("imageAdChoiceIcon_height")) {
					int height = Integer.parseInt((String) adData.get("imageAdChoiceIcon_height"));
					if(adChoiceIconImage!=null)
						adChoiceIconImage.setHeight(height);
				}
				
				if (adData.has("imageAdChoiceIcon_imageView")) {
					ImageView imageView = (ImageView) adData.get("imageAdChoiceIcon_imageView");
					if(adChoiceIconImage!=null)
						adChoiceIconImage.setImageView(imageView);	
				}
			}	

		}catch (Exception e) {
		}
		return adChoiceIconImage;
	}

	public String getDescription2() {
		if (adData != null && adData.has("desc2")) {
			try {
				return (String) adData.get("desc2");
			} catch (JSONException e) {
				e.printStackTrace();
			}
		}
		return null;
	}

	@Override
	public void onScrollChanged() {
		// When adData holds onConfigChangeHappened as true, this check is skipped and the key is
		// removed a second later so later checks run again; a false value lets the check run. A
		// full-screen native video is not measured.
		try {
			//detect Config_change
			boolean isChanged = true; 
			if(adData.has("onConfigChangeHappened")){
				isChanged = !(Boolean)getJsonValue("onConfigChangeHappened");
			}
			if(isChanged){
				if(mediaView == null || (mediaView!=null &&  !mediaView.isNativeFullscreen())){
					// Example without video: readings of 60, 70 and 30 report visible once at 60,
					// nothing at 70 and hidden at 30. The code passes 2 to onAdView on visible and
					// 1 on hidden.
					int viewVisibility = calculateVisiblePercent(adContainer);
					trackImpression(viewVisibility);
					if (mediaView != null) {// handle video play
						controlVideoPlayback(viewVisibility, mediaView);
					} else { // if no video, handle view state change
						if (viewVisibility >= 50) {// at least half of the ad is visible
							if (!visibleReported && adView != null) {
								visibleReported = true;
								hiddenReported = false;
								adView.onAdView(2);
								adView.onAdVisible();
							}
						} else {
							if (!hiddenReported && adView != null) {
								visibleReported = false;
								hiddenReported = true;
								adView.onAdView(1);
								adView.onAdHidden();
							}
						}
					}
				}
			}else{
				// Removal is delayed, so scroll events within that second are also skipped.
				new Handler().postDelayed(new Runnable() {					
					@Override
					public void run() {
						try {
							adData.remove("onConfigChangeHappened");	
						} catch (Exception e) {
							
						}						
					}
				}, 1000L);				
			}
		} catch (Exception e) {
			// Any failure is printed and ends this check.
			e.printStackTrace();
		}

	}

	@Override
	public void onViewAttachedToWindow(View v) {
		// Both callbacks act on adContainer rather than the passed view. Registering re-adds the
		// scroll listener and schedules a fresh check.
		registerScrollObserver(adContainer);
	}

	@Override
	public void onViewDetachedFromWindow(View v) {
		unregisterScrollObserver(adContainer);
	}


	/**
	 * This key is read only by the facebook AdChoices icon, separate from adchoiceActionURL.
	 */
	public String getAdChoiceUrl() {
		if (adData != null && adData.has("adChoiceUrl")) {
			try {
				return (String) adData.get("adChoiceUrl");
			} catch (JSONException e) {
				e.printStackTrace();
			}
		}
		return null;
	}
	
	public String getAdNetwork() {
		return adNetwork;
	}

	public void pauseVideoPlayback() {
		// Without a video there is nothing to pause, so a delayed visibility check runs instead.
		if (mediaView != null) {
			mediaView.handlePauseVideo();
		}else{
			scheduleScrollCheck();
		}

	}

	public void resumeVideoPlayback() {
		// Only a full-screen video is resumed directly, after a visible report. Otherwise the
		// delayed check decides from the current visibility whether to resume.
		if (mediaView !=null && mediaView.isNativeFullscreen()) {
			if (adView !=null) {
				adView.onAdVisible();
			}
			mediaView.handleResumeVideo();
		}else{
			scheduleScrollCheck();
		}

	}

	public void recordAdView() {
		if (adView !=null) {
			adView.recordAdView();
		}

	}

	public void releaseAdResources() {
		if (adView != null) {
			adView.releaseResources();
		}

	}

	public void onNonVideoVisible() {
		// Reports visible at 50% or more without touching visibleReported or hiddenReported, so it
		// can repeat a visible callback the scroll check has already sent.
		int viewVisibility = calculateVisiblePercent(adContainer);
		if (viewVisibility >= 50) {
			if(adView != null){
				Log.d("vmax", "Native Ad: Non video: VISIBLE ");
				adView.onAdView(2);
				adView.onAdVisible();
			}
		}
	}

}
