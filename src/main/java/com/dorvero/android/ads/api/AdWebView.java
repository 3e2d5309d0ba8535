/*
 * A WebView with its vertical scrollbar hidden and a black background. It records whether
 * destroy() has run, so callers can check isDestroyed before using it.
 */
package com.dorvero.android.ads.api;

import android.content.Context;
import android.webkit.WebView;

/**
 * @hide
 */
public class AdWebView extends WebView {
  private boolean destroyed;

  public AdWebView(Context context){
      super(context);
      setVerticalScrollBarEnabled(false);
      setBackgroundColor(getResources().getColor(android.R.color.black));
  }
  public boolean isDestroyed() {
    return destroyed;
  }

  @Override public void destroy() {
    destroyed = true;
    super.destroy();
  }

  @Deprecated
  void setIsDestroyed(boolean isDestroyed) {
    this.destroyed = isDestroyed;
  }



}
