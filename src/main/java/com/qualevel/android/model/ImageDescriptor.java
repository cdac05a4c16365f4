package com.qualevel.android.model;

/**
 * One size of an image attached to a post.
 */
public class ImageDescriptor {

	public String url;
	public int width;
	public int height;

	/**
	 * The url and the sizes are stored as given, without checks.
	 */
	public ImageDescriptor(String url, int width, int height) {
		this.url = url;
		this.width = width;
		this.height = height;
	}

}
