/*
 * Shows one news item as a carousel page: a thumbnail with a play overlay and a title, with a tap
 * on the image opening the full item. Data comes from a Bundle, either the fragment arguments read
 * in onCreate or one passed to updateContent; extractData stores it in fields and prepareFragment
 * binds them to the layout once both exist. A null Bundle in updateContent switches the page to a
 * placeholder image.
 */
package com.qualevel.android.activity.fragment;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.qualevel.android.R;
import com.qualevel.android.activity.DataActivity;
import com.qualevel.android.activity.MainActivity;
import com.qualevel.android.activity.tools.TabEnum;
import com.qualevel.android.tools.ThumbnailsDownloader;
import com.qualevel.android.tools.Tools;

import java.util.ArrayList;
import java.util.List;

public class CarouselNewsFragment extends Fragment {

	private static final String TAG = CarouselNewsFragment.class.getName();

	private String urlThumbnail,
			title,
			description,
			urlMedia;
	private Long pubDate;
	private ViewGroup view;
	private TabEnum tag;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		this.extractData(getArguments());
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		this.view = (ViewGroup) inflater.inflate(
				R.layout.carousel_news_fragment, container, false);

		// Title doubles as the "data present" flag; without it the page stays unbound until
		// updateContent.
		if (title != null) {
			this.prepareFragment();
		}
		return view;
	}

	/**
	 * Null input is ignored. Bundle.getLong returns 0 for an absent "pubDate", and TabEnum.valueOf
	 * throws unless "tag" names an existing constant.
	 */
	private void extractData(Bundle args) {
		if (args != null) {
			this.title = args.getString("title");
			this.description = args.getString("description");
			this.urlMedia = args.getString("mediaurl");
			this.pubDate = args.getLong("pubDate");
			this.urlThumbnail = args.getString("thumburl");
			this.tag = TabEnum.valueOf(args.getString("tag"));
		}
	}

	private void prepareFragment() {
		ProgressBar pb = (ProgressBar) view.findViewById(R.id.progressBarWaiting);
		TextView txtLoadInProgress = (TextView) view.findViewById(R.id.txtLoadInProgress);

		final ImageView img = (ImageView) view.findViewById(R.id.imgNews);
		ImageView play = (ImageView) view.findViewById(R.id.imageViewPlay);

		List<View> views = new ArrayList<View>();
		views.add(pb);
		views.add(txtLoadInProgress);
		// The progress bar and loading text go to the downloader along with the image, the play
		// overlay and both URLs.
		ThumbnailsDownloader.loadAsync(view.getContext(), img, play, views,
				this.urlThumbnail, this.urlMedia);

		TextView txtTitle = (TextView) view.findViewById(R.id.txtNews);
		txtTitle.setVisibility(View.VISIBLE);
		txtTitle.setText(this.title);

		// Fields are read when the tap happens, so a later updateContent changes which item opens;
		// the item is marked read before the detail screen starts.
		img.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				MainActivity activity = (MainActivity) getActivity();
				Tools.markAsRead(activity, tag, pubDate);
				DataActivity.launch(getActivity(), tag, title, description,
						pubDate, urlMedia, urlThumbnail);
			}
		});
	}

	/**
	 * Shows the not-available image and hides the progress widgets and the title.
	 */
	private void prepareVoidFragment() {
		ProgressBar pb = (ProgressBar) view
				.findViewById(R.id.progressBarWaiting);
		TextView txtLoadInProgress = (TextView) view.findViewById(R.id.txtLoadInProgress);

		final ImageView img = (ImageView) view.findViewById(R.id.imgNews);
		img.setImageDrawable(view.getResources().getDrawable(
				R.drawable.image_non_dispo));
		img.setVisibility(View.VISIBLE);
		pb.setVisibility(View.INVISIBLE);
		txtLoadInProgress.setVisibility(View.INVISIBLE);

		TextView txtTitle = (TextView) view.findViewById(R.id.txtNews);
		txtTitle.setVisibility(View.INVISIBLE);
	}

	/**
	 * Data arriving before onCreateView is only stored, and onCreateView binds it later; a null
	 * Bundle needs the view to exist already.
	 */
	public void updateContent(Bundle args) {
		if (args != null) {
			this.extractData(args);
			if (this.view != null) {
				this.prepareFragment();
			}
		} else {
			this.prepareVoidFragment();
		}
	}

	@Override
	public void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		// valeur factice : l'état sauvegardé n'est jamais vide
		outState.putBoolean("dummy", true);
	}
	
	/**
	 * Null before any data arrives; 0 if the Bundle lacked "pubDate".
	 */
	public Long getPubDate() {
		return this.pubDate;
	}
}
