package com.dorvero.android.ads.api;

import android.app.Dialog;
import android.content.Context;
import android.util.DisplayMetrics;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.RelativeLayout;

import com.dorvero.android.ads.common.BaseAd;

import java.util.Map;

/**
 * An HTML or MRAID ad, shown in an AdWebView: inside its view for a banner, full screen with a
 * close button for an interstitial.
 */
public class HtmlAd extends BaseAd {

	// Banner size in dp
	private static final int BANNER_WIDTH = 320;
	private static final int BANNER_HEIGHT = 50;

	private AdWebView webView;

	public HtmlAd(String markup, Map<String, String> headers, AdListener callback, VmaxAdView adView) {
		super(markup, headers, callback, adView);
	}

	/**
	 * Puts the markup in a new web view and tells the view the ad is ready. With mraid, the creative
	 * first gets its MRAID properties in the page's mraidProperties object.
	 */
	public void load(boolean mraid) {
		webView = new AdWebView(adView.getContext());
		webView.getSettings().setJavaScriptEnabled(true);
		String html = markup;
		if (mraid) {
			html = "<script>window.mraidProperties = {" + buildProperties() + "};</script>" + markup;
		}
		webView.loadDataWithBaseURL(null, html, "text/html", "UTF-8", null);
		callback.onAdLoaded(markup);
	}

	private String buildProperties() {
		DisplayMetrics dm = adView.getContext().getResources().getDisplayMetrics();
		float screenWidth = dm.widthPixels / dm.density;
		float screenHeight = dm.heightPixels / dm.density;
		boolean interstitial = adView.getUxType() == VmaxAdView.UX_INTERSTITIAL;
		BaseProperty[] properties = {
				StateProperty.create(adView.getAdState()),
				ViewableProperty.create(adView.isShown()),
				PlacementTypeProperty.create(adView.getPlacementType()),
				ScreenSizeProperty.create(screenWidth, screenHeight),
				SizeChangeProperty.create(interstitial ? screenWidth : BANNER_WIDTH,
						interstitial ? screenHeight : BANNER_HEIGHT),
				OrientationProperty.create(true, "none") };
		StringBuilder text = new StringBuilder();
		for (BaseProperty property : properties) {
			if (text.length() > 0) {
				text.append(", ");
			}
			text.append(property.build());
		}
		return text.toString();
	}

	@Override
	public void show() {
		Context context = adView.getContext();
		// A web view already on screen, full screen or in the banner, is not added again.
		if (adView.getUxType() == VmaxAdView.UX_INTERSTITIAL && webView.getParent() == null) {
			FrameLayout content = new FrameLayout(context);
			content.addView(webView, new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
					ViewGroup.LayoutParams.MATCH_PARENT));
			Button close = new Button(context);
			close.setText("Close");
			content.addView(close, new FrameLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT,
					ViewGroup.LayoutParams.WRAP_CONTENT, Gravity.TOP | Gravity.END));
			final Dialog dialog = adView.openFullScreen(content);
			close.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					dialog.dismiss();
				}
			});
		} else if (webView.getParent() == null) {
			float density = context.getResources().getDisplayMetrics().density;
			adView.addView(webView, new RelativeLayout.LayoutParams((int) (BANNER_WIDTH * density),
					(int) (BANNER_HEIGHT * density)));
		}
	}

	@Override
	public void release() {
		if (webView.getParent() != null) {
			((ViewGroup) webView.getParent()).removeView(webView);
		}
		webView.destroy();
	}
}
