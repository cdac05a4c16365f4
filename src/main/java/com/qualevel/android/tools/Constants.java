/*
 * Holds the app's shared constants in one static-only class: the default font, the page size,
 * request URL templates, category and tag slugs, JSON key names, preference keys, external links,
 * timeouts and intervals. Nothing here does any work; other code reads these values. URL templates
 * come in two forms: numbered {n} placeholders to be filled by formatting, and strings ending in
 * "=" that take a value appended to the end. Several JSON keys share the same text, so the
 * constant's name is the only record of which object a key is meant for.
 */
package com.qualevel.android.tools;

/**
 * Constants for the application.
 */
public class Constants {

    /**
     * Default family font used in the application.
     */
    public static final String DEFAULT_FONT = "HelveticaNeue.ttf";
    /**
     * Number of item returned by the blog post call.
     */
    public static final int ITEM_PER_PAGE = 30;

    /**
     * These are plain day and launch counts. If they are compared with timestamps in milliseconds,
     * they need converting first: 3 days is 3 * 24 * 60 * 60 * 1000 = 259,200,000 ms.
     */
    public static final int DAYS_UNTIL_PROMPT = 3;
    public static final int LAUNCHES_UNTIL_PROMPT = 2;

    /**
     * Base url for the requested blog posts.
     */
    public static final String URL_POST_CATEGORY = "http://www.cue-sports-news.example/api/get_category_posts/?slug={0}&count={1}&page={2}&post_type={3}";
    /**
     * Only post_type is a placeholder here, and count is fixed at 1; filling {0} with
     * CATEGORY_POST_TYPE_VIDEO ends the query with post_type=videos&count=1. The category template
     * above takes slug, count, page and post type as {0} to {3}. If java.text.MessageFormat fills
     * it, numbers get locale grouping, so page 1000 becomes "1,000" unless passed as a string.
     */
    public static final String URL_NEW_POST = "http://www.cue-sports-news.example/api/get_recent_posts/?post_type={0}&count=1";
    /**
     * URL_CATEGORIES and URL_CATEGORY hold identical strings, so either name requests the same
     * endpoint.
     */
    public static final String URL_CATEGORIES = "http://www.cue-sports-news.example/api/get_category_index/";
    public static final String URL_CATEGORY = "http://www.cue-sports-news.example/api/get_category_index/";
    /**
     * Category slugs.
     */
    public final static String CATEGORY_EXTRAS_SLUG = "mextras";
    /**
     * Slug values are what the {0} slot of the category posts template expects.
     */
    public final static String CATEGORY_ARCHIVES_SLUG = "archives";
    public final static String CATEGORY_TOURNAMENT_SLUG = "mtournoi";
    /**
     * Slugs for highlighted article tags.
     */
    public final static String NEW_ARTICLE_TAG = "new_article";
    /**
     * Tag values are compared as exact text; the app_mobile_ values do not match their shorter
     * constant names, so search by value when tracing them.
     */
    public final static String NEW_TOURNAMENT_TAG = "new_tournament";
    public final static String FAV_TOURNAMENT_TAG = "fav_tournament";
    public final static String TOURNOI_TAG = "app_mobile_tournoi";
    public final static String ALAUNE_TAG = "app_mobile_carrousel";
    public final static String HIGHLIGHT_TAG = "app_mobile_highlighted";
    public final static String EXTRAS_TAG = "app_mobile_extras";
    /**
     * Although named as a category, this value has the same app_mobile_ prefix as the tag values
     * above.
     */
    public final static String CATEGORY_APPLI_MOBILE_ARCHIVES = "app_mobile_archives";
    /**
     * These post type values fit the {3} slot of the category template and the {0} slot of the
     * new-post template.
     */
    public final static String CATEGORY_POST_TYPE_VIDEO = "videos";
    public final static String CATEGORY_POST_TYPE_POST = "post";
    /**
     * Category json key.
     */
    public final static String JSON_CATEGORIES = "categories";
    /**
     * Values repeat across groups: "id" appears for categories, posts, attachments and
     * tournaments, and "status" and "count" also appear as header keys below.
     */
    public final static String JSON_CATEGORY_ID = "id";
    public final static String JSON_CATEGORY_TITLE = "title";
    public final static String JSON_CATEGORY_SLUG = "slug";
    public final static String JSON_CATEGORY_DESCRIPTION = "description";
    public final static String JSON_CATEGORY_PARENT = "parent";
    public final static String JSON_CATEGORY_POST_COUNT = "post_count";
    public final static String JSON_CATEGORY_STATUS = "status";
    public final static String JSON_CATEGORY_COUNT = "count";
    /**
     * Posts json key.
     */
    public final static String JSON_HEADER_STATUS = "status";
    /**
     * Header keys name top-level fields of a posts response; posts holds the list read with the
     * post keys that follow.
     */
    public final static String JSON_HEADER_COUNT = "count";
    public final static String JSON_HEADER_PAGES = "pages";
    public final static String JSON_HEADER_CATEGORY = "category";
    public final static String JSON_HEADER_POSTS = "posts";
    public final static String JSON_POST_ID = "id";
    public final static String JSON_POST_TYPE = "type";
    public final static String JSON_POST_SLUG = "slug";
    public final static String JSON_POST_URL = "url";
    public final static String JSON_POST_STATUS = "status";
    public final static String JSON_POST_TITLE = "title";
    public final static String JSON_POST_TITLE_PLAIN = "title_plain";
    public final static String JSON_POST_CONTENT = "content";
    public final static String JSON_POST_EXCERPT = "excerpt";
    public final static String JSON_POST_DATE = "date";
    public final static String JSON_POST_MODIFIED = "modified";
    public final static String JSON_POST_CATEGORIES = "categories";
    public final static String JSON_POST_TAGS = "tags";
    public final static String JSON_POST_AUTHOR = "author";
    public final static String JSON_POST_COMMENTS = "comments";
    public final static String JSON_POST_ATTACHMENTS = "attachments";
    public final static String JSON_POST_COMMENT_STATUS = "comment_status";
    public final static String JSON_POST_COMMENT_COUNT = "comment_count";
    /**
     * The names imply nesting: an attachment holds images, which holds one of four sizes (full,
     * large, medium, thumbnail), each with its own url, width and height.
     */
    public final static String JSON_POST_ATTACHMENT_ID = "id";
    public final static String JSON_POST_ATTACHMENT_PARENT = "parent";
    public final static String JSON_POST_ATTACHMENT_URL = "url";
    public final static String JSON_POST_ATTACHMENT_SLUG = "slug";
    public final static String JSON_POST_ATTACHMENT_TITLE = "title";
    public final static String JSON_POST_ATTACHMENT_DESCRIPTION = "description";
    public final static String JSON_POST_ATTACHMENT_CAPTION = "caption";
    public final static String JSON_POST_ATTACHMENT_MIME_TYPE = "mime_type";
    public final static String JSON_POST_ATTACHMENT_IMAGES = "images";
    public final static String JSON_POST_ATTACHMENT_IMAGE_FULL = "full";
    public final static String JSON_POST_ATTACHMENT_IMAGE_LARGE = "large";
    public final static String JSON_POST_ATTACHMENT_IMAGE_MEDIUM = "medium";
    public final static String JSON_POST_ATTACHMENT_IMAGE_THUMBNAIL = "thumbnail";
    public final static String JSON_POST_ATTACHMENT_IMAGE_URL = "url";
    public final static String JSON_POST_ATTACHMENT_IMAGE_WIDTH = "width";
    public final static String JSON_POST_ATTACHMENT_IMAGE_HEIGHT = "height";
    /**
     * Custom field keys must be matched exactly, including the hyphen in "url-video" and the mixed
     * case in "refliShortURL".
     */
    public final static String JSON_POST_CUSTOM_FIELDS = "custom_fields";
    public final static String JSON_POST_CUSTOM_FIELDS_MOBILE_TITLE = "mobile_title";
    public final static String JSON_POST_CUSTOM_FIELDS_URL_VIDEO = "url-video";
    public final static String JSON_POST_CUSTOM_FIELDS_REFLI_SHORT_URL = "refliShortURL";

    //tournament!
    public final static String URL_JAB_TOURNAMENT = "http://api.cue-sports-news.example/tournaments";
    /**
     * This ends with "id=", so a tournament id is appended by concatenation; for example, id 42
     * gives a query ending in id=42.
     */
    public final static String JAB_TOURNAMENT_URL = "http://www.pool-events.example/fiche-tournoi.php?id=";
    public final static String JAB_TOURNAMENT_ADD = "http://www.pool-events.example/form.php";
    /**
     * This ends with "from=" and takes the start value appended. URL_JAB_POST_NEW_TOURNAMENT holds
     * the same text as the tournament list URL.
     */
    public final static String URL_JAB_NEW_TOURNAMENT = "http://api.cue-sports-news.example/tournaments?from=";
    public final static String URL_JAB_POST_NEW_TOURNAMENT = "http://api.cue-sports-news.example/tournaments";
    /**
     * Tournament keys use camel case, as in whenStart and urlImage, unlike the snake_case keys of
     * the post responses.
     */
    public final static String JSON_GET_TOURNAMENT_DESCRIPTION = "description";
    public final static String JSON_GET_TOURNAMENT_ID = "id";
    public final static String JSON_GET_TOURNAMENT_ADDRESS = "address";
    public final static String JSON_GET_TOURNAMENT_NAME = "name";
    public final static String JSON_GET_TOURNAMENT_TYPE = "type";
    public final static String JSON_GET_TOURNAMENT_DAY = "day";
    public final static String JSON_GET_TOURNAMENT_PRICE = "price";
    public final static String JSON_GET_TOURNAMENT_PHONE = "phone";
    public final static String JSON_GET_TOURNAMENT_LONGITUDE = "longitude";
    public final static String JSON_GET_TOURNAMENT_LATITUDE = "latitude";
    public final static String JSON_GET_TOURNAMENT_WHENSTART = "whenStart";
    public final static String JSON_GET_TOURNAMENT_WHENEND = "whenEnd";
    public final static String JSON_GET_TOURNAMENT_CREATIONDATE = "creationDate";
    public final static String JSON_GET_TOURNAMENT_REPETITION = "repetition";
    public final static String JSON_GET_TOURNAMENT_URLIMAGE = "urlImage";

    /**
     * When passed to Android's SQLiteOpenHelper, raising this (7 to 8) makes existing installs run
     * onUpgrade. Lowering it runs onDowngrade, which throws by default.
     */
    public final static int DATABASE_VERSION = 7;

    //hard coded settings notifications
    public static final String SETTINGS_NOTIFICATIONS = "set_notif";
    /**
     * Preference keys are stored as text, so renaming a value orphans whatever was saved under the
     * old key; HOUR_MIN and HOUR_MAX form a pair.
     */
    public static final String SETTINGS_NOTIFICATIONS_VIDEO = "set_notif_video";
    public static final String SETTINGS_NOTIFICATIONS_HOUR = "set_notif_hour";
    public static final String SETTINGS_NOTIFICATIONS_HOUR_MIN = "set_notif_hour_min";
    public static final String SETTINGS_NOTIFICATIONS_HOUR_MAX = "set_notif_hour_max";
    public static final String SETTINGS_NOTIFICATIONS_SOUND = "set_notif_sound";
    public static final String SETTINGS_NOTIFICATIONS_TOURNAMENT = "set_notif_tournament";
    public static final String SETTINGS_NOTIFICATIONS_TOURNAMENT_ALL = "set_notif_tourn_all";
    public static final String SETTINGS_NOTIFICATIONS_TOURNAMENT_DISTANCE = "set_notif_tourn_dist";
    public static final String SETTINGS_NOTIFICATIONS_TOURNAMENT_DATE = "set_notif_tournament_date";

    public static final String SETTINGS_REPLAY_BILLIARD = "set_replay_billiard";

    /**
     * Two separate counter keys, one per icon, so each count is stored and read independently.
     */
    public static final String SETTINGS_SHAKE_LBEI_ICON_COUNT = "set_shake_lbei_icon_count";
    public static final String SETTINGS_SHAKE_SETTINGS_ICON_COUNT = "set_shake_settings_icon_count";

    //urls
    public final static String JAB_URL = "http://www.pool-events.example/webview/lbei.html";
    /**
     * Of the *_APP values, only FACEBOOK_APP and TWITTER_APP use app schemes. GOOGLEPLUS_APP and
     * FLICKR_APP are web addresses, and FLICKR_APP equals FLICKR_URL.
     */
    public final static String YOUTUBE_URL = "https://www.youtube.com/user/samplechannel";
    public final static String FACEBOOK_URL = "https://www.facebook.com/SampleChannelPage";
    public final static String FACEBOOK_APP = "fb://profile/100000000000001";
    public final static String TUMBLR_URL = "http://samplechannel.tumblr.com/";
    public final static String GOOGLEPLUS_URL = "https://plus.google.com/app/basic/100000000000000000001";
    public final static String GOOGLEPLUS_APP = "https://plus.google.com/u/0/100000000000000000001";
    public final static String TWITTER_URL = "http://mobile.twitter.com/SampleChannel";
    public final static String TWITTER_APP = "twitter://user?user_id=100000001";
    public final static String FLICKR_URL = "http://www.flickr.com/photos/10000000@N00/";
    public final static String FLICKR_APP = "http://www.flickr.com/photos/10000000@N00/";
    public final static String DAILYMOTION_URL = "http://www.dailymotion.com/samplechannel";

    //timing settings

    public final static int HTTP_TIMEOUT = 10000;
    /**
     * When handed to HttpURLConnection's setConnectTimeout and setReadTimeout, which take
     * milliseconds, 10000 means 10 seconds each.
     */
    public final static int HTTP_READ_TIMEOUT = 10000;

    /**
     * The product is computed in int and then widened: 7,200,000 fits, but a 30-day span
     * (2,592,000,000) would overflow before reaching long unless one factor is written as 1000L.
     */
    public final static long INTERVAL = 1000 * 60 * 60 * 2; // 2 hours

    /**
     * Package names identify installed apps by exact id, so a typo silently matches nothing.
     */
    public final static String APP_PACKAGE_NAME = "com.qualevel.android";
    public static final String YOUTUBE_PACKAGE_NAME = "com.google.android.youtube";
    public static final String DAILYMOTION_PACKAGE_NAME = "com.dailymotion.dailymotion";
    /**
     * Preferences file name under which the keys below can be grouped; changing it starts from an
     * empty file and loses earlier values.
     */
    public final static String PREFERENCES_NAME = "apprater";
    public static final String RATE_PREFERENCES_DATE_FIRST_LAUNCH = "date_firstlaunch";
    public static final String RATE_PREFERENCES_LAUNCH_COUNT = "launch_count";
    public static final String RATE_PREFERENCES_DONT_SHOW_AGAIN = "dontshowagain";
    public static final String DAILYMOTION_PREFERENCES_DONT_SHOW_AGAIN = "dailydontshowagain";
    /**
     * Two distinct text values, compared as exact strings wherever they are read.
     */
    public final static String REGULAR = "regular";
    public final static String PUNCTUAL = "punctual";

    //time content
    public static final long SPLASHTIME = 1000;

}
