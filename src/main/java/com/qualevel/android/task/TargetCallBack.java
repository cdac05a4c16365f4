/*
 * Picasso callback that runs the same step after an image load, whether it succeeded or failed.
 * That step hides a list of placeholder views, shows the image view, and shows the play overlay
 * only for video media. Views are held through weak references, so the callback does not keep them
 * alive, and any view that has been collected is skipped.
 */
package com.qualevel.android.task;

import android.content.Context;
import android.view.View;
import android.widget.ImageView;

import com.qualevel.android.model.MediaDescriptor;
import com.squareup.picasso.Callback;

import java.lang.ref.WeakReference;
import java.util.List;

public class TargetCallBack implements Callback {

	private static String TAG = TargetCallBack.class.getName();
	private final WeakReference<ImageView> imageViewReference;
	private final WeakReference<ImageView> imageViewPlayReference;
	/**
	 * Must not be null because prepare() iterates it; null entries and collected views are
	 * skipped.
	 */
	private final List<WeakReference<View>> makeInvisible;
	private MediaDescriptor mediaDescriptor;
	
	public TargetCallBack(Context context, ImageView imageView, ImageView imageViewPlay, MediaDescriptor mediaDescriptor, List<WeakReference<View>> makeInvisible) {
		imageViewReference = new WeakReference<ImageView>(imageView);
		imageViewPlayReference = new WeakReference<ImageView>(imageViewPlay);
		this.makeInvisible = makeInvisible;
		this.mediaDescriptor = mediaDescriptor;
	}
	
	private void prepare() {
		for (WeakReference<View> view: makeInvisible) {
			if (view != null) {
				View v = view.get();
				if (v != null) {
					v.setVisibility(View.INVISIBLE);
				}
			}
		}
		if (imageViewReference != null) {
			ImageView imageView = imageViewReference.get();
			if (imageView != null) {
				imageView.setVisibility(View.VISIBLE);
				ImageView imageViewPlay = imageViewPlayReference.get();
				if (imageViewPlay != null) {
					// mediaDescriptor is read only while the play view is still alive, and must
					// then be non-null.
					if (mediaDescriptor.isVideo) {
						imageViewPlay.setVisibility(View.VISIBLE);
					} else {
						imageViewPlay.setVisibility(View.INVISIBLE);	
					}
				}
			}
		}
	}
		
	@Override
	public void onError() {
		this.prepare();
	}

	@Override
	public void onSuccess() {
		this.prepare();
	}
}
