package com.dorvero.android.ads.api;

import android.widget.ImageView;

/**
 * One image to download for a native ad: the URL, the view that shows it and the size, in dp, the
 * bitmap is scaled to before it is set on the view.
 */
public class NativeImageDownload {

	private final String url;
	private final ImageView imageView;
	private final int width;
	private final int height;

	public NativeImageDownload(String url, ImageView imageView, int width, int height) {
		this.url = url;
		this.imageView = imageView;
		this.width = width;
		this.height = height;
	}

	public String getUrl() {
		return url;
	}

	public ImageView getImageView() {
		return imageView;
	}

	public int getWidth() {
		return width;
	}

	public int getHeight() {
		return height;
	}
}
