/*
 * Checks whether a tab's feed has a post or video newer than the last publication time recorded
 * for that tab, and raises a notification for it. doInBackground fetches the newest "post" and the
 * newest "videos" entry for the tab's slug and keeps whichever has the later pubDate. It compares
 * that date with the value stored under the tab's preference key, and stores the new maximum
 * before returning the item. onPostExecute pushes a notification only for a non-null result, and
 * the whole check runs while holding a lock on the TabEnum constant.
 */
package com.qualevel.android.task;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.AsyncTask;

import com.google.gson.stream.JsonReader;
import com.qualevel.android.activity.tools.TabEnum;
import com.qualevel.android.model.NewsItem;
import com.qualevel.android.tools.JSonTools;
import com.qualevel.android.tools.Tools;

import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

public class NotificationTask extends AsyncTask<Void, Void, NewsItem> {

    private static final String TAG = NotificationTask.class.getName();
    private Context context;

    private TabEnum tagId;

    public NotificationTask(Context context, TabEnum tagId) {
        this.context = context;
        this.tagId = tagId;
    }

    /**
     * Runs the check and the notification step one after the other on the caller's thread,
     * bypassing AsyncTask's executor.
     */
    public void requestSync() {
        onPostExecute(doInBackground());
    }

    /**
     * Returns the newer item only when its date is above the stored one, otherwise null; the lock
     * on the enum constant keeps two checks for the same tab from interleaving the read, compare
     * and write of the preference.
     */
    @Override
    protected NewsItem doInBackground(Void... params) {
        // Checks whether a newer post or video exists than the last one seen
        synchronized (tagId) {
            Thread.currentThread().setName("NotificationTask" + tagId);
            long maxDate = 0;
            NewsItem maxItem = null;
            try {
                String slug = null;
                // Only TAB1 and TAB2 map to a slug; any other tab leaves it null.
                if (tagId.equals(TabEnum.TAB1)) {
                    slug = "mtournoi";
                } else if (tagId.equals(TabEnum.TAB2)) {
                    slug = "mextras";
                }

                MessageFormat fmt = new MessageFormat("http://www.cue-news.example/api/get_category_posts/?slug={0}&count={1}&page={2}&post_type={3}");
                List<Object> p = new ArrayList<Object>();
                p.add(slug);
                // count=1 and page=1, so at most one item of each type is requested.
                p.add(1);
                p.add(1);
                p.add("post");
                JsonReader reader = JSonTools.getJSonReader(fmt.format(p.toArray()));

                Map<Long, NewsItem> result = JSonTools.readNewsItem(tagId, null, reader);
                if (result != null && result.size() > 0) {
                    // The first value of the returned map is taken as the newest post; maxDate
                    // stays 0 when nothing came back.
                    maxItem = result.values().iterator().next();
                    maxDate = maxItem.getPubDate();
                }

                fmt = new MessageFormat("http://www.cue-news.example/api/get_category_posts/?slug={0}&count={1}&page={2}&post_type={3}");
                p = new ArrayList<Object>();
                p.add(slug);
                p.add(1);
                p.add(1);
                p.add("videos");
                reader = JSonTools.getJSonReader(fmt.format(p.toArray()));

                result = JSonTools.readNewsItem(tagId, null, reader);
                // The newest video counts only while video notifications are on
                if (result != null && result.size() > 0 && Tools.getSharedPreferences(context).getBoolean("set_notif_video", true)) {
                    NewsItem ni = result.values().iterator().next();
                    long d = ni.getPubDate();
                    // Strict comparison, so on equal dates the post is kept.
                    if (maxDate < d) {
                        maxDate = d;
                        maxItem = ni;
                    }
                }

                SharedPreferences prefs = Tools.getSharedPreferences(context);
                long maxLast = prefs.getLong(tagId.getPrefKey(), 0l);
                // Example: stored 1000 and newest 1000 gives null; newest 1200 stores 1200 and
                // returns the item. With nothing fetched, maxDate is 0 and the default is 0, so
                // null is returned.
                if (maxDate <= maxLast) {
                    return null;
                }
                SharedPreferences.Editor editor = prefs.edit();
                editor.putLong(tagId.getPrefKey(), maxDate);
                // The new maximum is written synchronously while the lock is still held, so the
                // same item is not reported twice.
                editor.commit();
            } catch (Exception e) {
                // Nothing to do
                return null;
            }
            return maxItem;
        }
    }

    @Override
    protected void onPostExecute(NewsItem newsItem) {
        if (newsItem != null) {
            Tools.pushNotification(context, newsItem, "new_article");
        }
    }
}
