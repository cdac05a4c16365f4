/*
 * Pairs a thumbnail URL with a video flag; the first constructor sets the flag when the media URL
 * holds one of two host substrings, and a null URL leaves it false.
 */
package com.qualevel.android.model;

public class MediaDescriptor {
	
	public String urlThumb;
	public boolean isVideo;
	
	public MediaDescriptor(String urlThumb, String urlMedia) {
		this.urlThumb = urlThumb;
		if (urlMedia != null) {
			isVideo = (urlMedia.contains("youtu") || urlMedia.contains("dailymotion"));
		}
	}
	
	public MediaDescriptor(String urlThumb, boolean isVideo) {
		this.urlThumb = urlThumb;
		this.isVideo = isVideo;
	}

}
