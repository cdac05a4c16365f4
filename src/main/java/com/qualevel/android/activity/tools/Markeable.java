/*
 * Declares one method that takes a list and an id and returns a NewsItem.
 */
package com.qualevel.android.activity.tools;

import android.widget.ListView;

import com.qualevel.android.model.NewsItem;

public interface Markeable {
	public NewsItem markAsRead(ListView list, long id);
}
