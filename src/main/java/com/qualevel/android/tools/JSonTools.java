/*
 * Turns JSON feeds fetched over HTTP into app model objects: the slugs of archive categories, news
 * posts keyed by publication time, and tournaments, and it also starts the background upload of a
 * new tournament. getJSonReader issues a GET and wraps a 200 response body in a Gson streaming
 * JsonReader. The read methods then walk its tokens in one forward pass. Each helper takes over
 * the cursor at a value and leaves it just past that value, so the enclosing loop can read the
 * next name. Two shared date formats parse post timestamps and tournament days.
 */
package com.qualevel.android.tools;

import android.graphics.drawable.Drawable;
import android.util.Log;

import com.google.gson.stream.JsonReader;
import com.google.gson.stream.JsonToken;
import com.qualevel.android.activity.MainActivity;
import com.qualevel.android.activity.ProgressDialog;
import com.qualevel.android.activity.tools.TabEnum;
import com.qualevel.android.model.CategoryItem;
import com.qualevel.android.model.ImageDescriptor;
import com.qualevel.android.model.MediaDescriptor;
import com.qualevel.android.model.NewsItem;
import com.qualevel.android.model.Tournament;
import com.qualevel.android.model.Tournament.REPETITION;
import com.qualevel.android.model.Tournament.Type;
import com.qualevel.android.task.PostDataAsyncTask;

import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.text.DateFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Date;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.TreeMap;
import java.util.TreeSet;

import org.apache.commons.lang3.StringEscapeUtils;
import org.apache.commons.lang3.StringUtils;
import org.apache.http.Header;
import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.StatusLine;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.impl.client.DefaultHttpClient;
import org.jsoup.Jsoup;
import org.jsoup.nodes.Document;

public class JSonTools {

    public static String TAG = JSonTools.class.getName();

    /**
     * Full timestamp format for post "date" values; "kk" is the hour of day counted 1 to 24.
     */
    private static DateFormat df = new SimpleDateFormat("yyyy-MM-dd kk:mm:ss");

    /**
     * Day-only format for tournament whenStart and whenEnd, so parsed values fall at midnight in
     * the device's default time zone.
     */
    private static DateFormat sdf = new SimpleDateFormat("yyyy-MM-dd");

    /**
     * Downloads the category index, finds the id of the category whose slug is "archives", and
     * returns the slugs of all categories whose parent is that id, sorted and de-duplicated by the
     * TreeSet; a failed download yields an empty set.
     */
    public static Collection<String> getArchiveCategories() throws IOException {
        JsonReader reader = null;
        Set<String> toReturn = new TreeSet<String>();
        try {
            reader = getJSonReader("http://www.cuesports-feed.example/api/get_category_index/");
            if (reader != null) {
                reader.beginObject();
                List<JsonCategoryItem> list = null;
                while (reader.hasNext()) {
                    String name = reader.nextName();

                    if (name.equals("status") || name.equals("count")) {
                        reader.skipValue();
                    } else if (name.equals("categories")) {
                        list = loadCategories(reader);
                    }
                }
                reader.endObject();
                // If no "archives" slug exists, id stays 0 and the slugs of categories with parent
                // 0 are returned instead.
                int id = 0;
                for (JsonCategoryItem jsonCategoryItem : list) {
                    if (jsonCategoryItem.slug.equals("archives")) {
                        id = jsonCategoryItem.id;
                        break;
                    }
                }
                // A second pass is needed because the archives entry may come after its children
                // in the list.
                for (JsonCategoryItem jsonCategoryItem : list) {
                    if (jsonCategoryItem.parent == id) {
                        toReturn.add(jsonCategoryItem.slug);
                    }
                }
            }
        } finally {
            // A failure on close is swallowed so that the slugs already collected are still
            // returned.
            if (reader != null) {
                try {
                    reader.close();
                } catch (IOException e) {
                }
            }
        }
        return toReturn;
    }

    /**
     * Reads the index's category array into flat id/slug/parent records.
     */
    private static List<JsonCategoryItem> loadCategories(JsonReader reader) throws IOException {
        reader.beginArray();
        int id = 0;
        String slug = null;
        int parent = 0;
        List<JsonCategoryItem> list = new ArrayList<JsonCategoryItem>();
        while (reader.hasNext()) {
            reader.beginObject();
            while (reader.hasNext()) {
                String name = reader.nextName();
                if (name.equals("title") || name.equals("post_count") || name.equals("description")) {
                    reader.skipValue();
                } else if (name.equals("slug")) {
                    slug = reader.nextString();
                } else if (name.equals("id")) {
                    id = reader.nextInt();
                } else if (name.equals("parent")) {
                    parent = reader.nextInt();
                }

            }
            reader.endObject();
            list.add(new JsonCategoryItem(id, slug, parent));
        }
        reader.endArray();
        return list;
    }

    /**
     * The map is ordered newest first because its keys are publication times in milliseconds under
     * reverseOrder; a parse error is logged and the posts read before it are still returned.
     */
    public static TreeMap<Long, NewsItem> readNewsItem(TabEnum tagId, Set<Long> readingArticleDate,
            JsonReader reader) {
        TreeMap<Long, NewsItem> newsItems = new TreeMap<Long, NewsItem>(
                Collections.reverseOrder());
        try {
            readPosts(reader, newsItems, tagId, readingArticleDate);
        } catch (Exception e) {
            Log.e(TAG, "readNewsItem", e);
        }
        return newsItems;
    }

    /**
     * Walks the response envelope; only "posts" is parsed, and the "category" object is consumed
     * whole.
     */
    private static void readPosts(JsonReader reader, TreeMap<Long, NewsItem> newsItems,
            TabEnum tagId, Set<Long> readingArticleDate) throws IOException, ParseException {
        reader.beginObject();
        while (reader.hasNext()) {
            String name = reader.nextName();
            if (name.equals("status") || name.equals("count") || name.equals("pages")) {
                reader.skipValue();
            } else if (name.equals("category")) {
                skipObject(reader);
            } else if (name.equals("posts")) {
                loadPosts(reader, newsItems, tagId, readingArticleDate);
            }
        }
        reader.endObject();
    }

    /**
     * A post whose publication time appears in readingArticleDate is flagged as read.
     */
    private static void loadPosts(JsonReader reader, TreeMap<Long, NewsItem> newsItems,
            TabEnum tagId, Set<Long> readingArticleDate) throws IOException, ParseException {
        reader.beginArray();
        while (reader.hasNext()) {
            NewsItem newsItem = readPost(reader, tagId);
            if (newsItem != null) {
                if (readingArticleDate != null && readingArticleDate.contains(newsItem.getPubDate())) {
                    newsItem.setRead(true);
                }
                // Two posts with the same publication millisecond share a key, so the later one
                // replaces the earlier.
                newsItems.put(newsItem.getPubDate(), newsItem);
            }

        }
        reader.endArray();
    }

    /**
     * Collects a post's categories in a HashSet, so entries equal under CategoryItem's equals
     * collapse into one.
     */
    private static Collection<CategoryItem> loadCategories(JsonReader reader, TabEnum tagId)
            throws IOException, ParseException {
        Collection<CategoryItem> categories = new HashSet<CategoryItem>();
        reader.beginArray();
        while (reader.hasNext()) {
            categories.add(parseCategory(reader, tagId));
        }
        reader.endArray();
        return categories;
    }

    /**
     * Consumes a whole object; unlike skipValue, beginObject throws if the value is not an object.
     */
    private static void skipObject(JsonReader reader) throws IOException {
        reader.beginObject();
        while (reader.hasNext()) {
            reader.skipValue();
        }
        reader.endObject();
    }

    /**
     * Consumes a whole array; beginArray throws if the value is not an array.
     */
    private static void skipArray(JsonReader reader) throws IOException {
        reader.beginArray();
        while (reader.hasNext()) {
            reader.skipValue();
        }
        reader.endArray();
    }

    /**
     * Builds one NewsItem from a post object. The post is a video when its "type" is "videos", and
     * the date field is needed for getTime below.
     */
    private static NewsItem readPost(JsonReader reader, TabEnum tagId) throws IOException,
            ParseException {
        reader.beginObject();
        boolean isVideo = false;
        String title = null;
        String htmlContent = null;
        String htmlClear = null;
        String urlMedia = null;
        Date pubDate = null;
        String urlImage = null; 
        Collection<CategoryItem> categories = null;

        while (reader.hasNext()) {
            String name = null;
            try {
                name = reader.nextName();
            } catch (Exception e) {
                e.printStackTrace();
            }
            if (name.equals("type")) {
                String type = reader.nextString();
                if (type.equals("videos")) {
                    isVideo = true;
                }
            } else if (name.equals("slug")) {
                // The slug is read only to move past it.
                reader.nextString();
            } else if (name.equals("title")) {
                title = reader.nextString();
            } else if (name.equals("content")) {
                htmlContent = reader.nextString();
                // The plain-text version comes from Jsoup's text extraction with HTML entities
                // then unescaped.
                Document doc = Jsoup.parse(htmlContent);
                htmlClear = StringEscapeUtils.unescapeHtml4(doc.text());

                int start = htmlContent.indexOf("src=\"http://");
                if (start != -1) {
                    int end = htmlContent.indexOf("\"", start + 8);
                    if (end != -1) {
                        // The null check keeps a URL already taken from custom_fields when that
                        // field came before content.
                        if (urlMedia == null)
                            urlMedia = StringUtils.substring(htmlContent, start + 5, end);
                    }
                }
                // Iframe and img tags, opening and closing, are stripped from the stored HTML;
                // this must follow the src search above or the media URL would be lost.
                htmlContent = htmlContent.replaceAll("[<](/)?iframe[^>]*[>]", "");
                htmlContent = htmlContent.replaceAll("[<](/)?img[^>]*[>]", "");

            } else if (name.equals("date")) {
                pubDate = df.parse(reader.nextString());
            } else if (name.equals("categories")) {
                categories = loadCategories(reader, tagId);
            } else if (name.equals("tags")) {
                skipArray(reader);
            } else if (name.equals("comments")) {
                skipArray(reader);
            } else if (name.equals("attachments")) {
            	urlImage = loadAttachments(reader);
            } else if (name.equals("author")) {
                skipObject(reader);
            } else if (name.equals("custom_fields")) {
                // On récupère l'url de la vidéo et le titre mobile
                String[] customFields = loadCustomFields(reader);
                // Non-blank custom fields override the media URL and title taken from the content.
                if (StringUtils.isNotBlank(customFields[0])) {
                    urlMedia = customFields[0];
                }
                if (StringUtils.isNotBlank(customFields[1])) {
                    title = customFields[1];
                }
            } else {
                reader.skipValue();
            }
        }
        reader.endObject();

        // The title is unescaped because the feed may carry HTML entities in it.
        NewsItem newsItem = new NewsItem(StringEscapeUtils.unescapeHtml4(title), htmlClear,
        		htmlContent, tagId, urlMedia, null, pubDate.getTime(), isVideo);
        newsItem.setCategories(categories);
        
        chooseImageAndThumbnail(newsItem, urlImage);
        
        return newsItem;
    }
    
    private static boolean matchCategories(Collection<CategoryItem> categories, Set<String> categoriesFilter) {
    	boolean matched = true;
    	if(categoriesFilter !=  null) {
    		matched = false;
	    	for (CategoryItem categoryItem : categories) {
	    		if(categoriesFilter.contains(categoryItem.getName())) {
	    			matched = true;
	    			break;
	    		}
			}
    	}
    	return matched;
    }
    
    /**
     * For a video, the image is the thumbnail derived from the media URL, which for Dailymotion
     * means a network call on the calling thread. Otherwise it is the image attachment chosen by
     * loadAttachments.
     */
    private static void chooseImageAndThumbnail(NewsItem newsItem, 
    		String urlImage) {
        TreeMap<Integer, ImageDescriptor> treeMap = new TreeMap<Integer, ImageDescriptor>();
        if(newsItem.isVideo()) {
            // On récupère la miniature de la vidéo
    		MediaDescriptor mediaDescriptor = ThumbnailsDownloader.extractMediaDescriptor(newsItem.getUrlMedia());
    		newsItem.setUrlImage(mediaDescriptor.urlThumb);
    	} else {
    		newsItem.setUrlImage(urlImage);
    	}
    }

    /**
     * When several image attachments exist the last one wins: with two images, the second URL is
     * returned.
     */
    private static String loadAttachments(JsonReader reader) throws IOException {
        String url = null;
        reader.beginArray();
        while (reader.hasNext()) {
            String tmp = loadAttachment(reader);
            if (tmp != null) {
                url = tmp;
            }
        }
        reader.endArray();
        return url;
    }

    /**
     * Returns the attachment's URL only when its mime_type starts with "image", otherwise null.
     */
    private static String loadAttachment(JsonReader reader) throws IOException {
        reader.beginObject();
        String url = null;
        String mime = null;        
        while (reader.hasNext()) {
            String name = reader.nextName();
            if (name.equals("url")) {
                url = reader.nextString();
            } else if (name.equals("mime_type")) {
                mime = reader.nextString(); 
            } else {
                reader.skipValue();
            }
        }
        reader.endObject();

        if (!mime.startsWith("image")) {
            url = null;
        }
        return url;
    }

    private static Collection<? extends ImageDescriptor> loadImages(JsonReader reader)
            throws IOException {
        Collection<ImageDescriptor> images = new ArrayList<ImageDescriptor>();

        reader.beginObject();
        while (reader.hasNext()) {
            String name = reader.nextName();
            if (name.equals("full") || name.equals("large") || name.equals("medium")
                    || name.equals("thumbnail")) {
                images.add(loadImage(reader));
            }
        }
        reader.endObject();
        return images;
    }

    private static ImageDescriptor loadImage(JsonReader reader) throws IOException {
        reader.beginObject();
        String url = null;
        int width = 0;
        int height = 0;
        while (reader.hasNext()) {
            String name = reader.nextName();
            if (name.equals("url")) {
                url = reader.nextString();
            } else if (name.equals("width")) {
                width = reader.nextInt();
            } else if (name.equals("height")) {
                height = reader.nextInt();
            }
        }
        reader.endObject();
        return new ImageDescriptor(url, width, height);
    }
	
    /**
     * Returns {video URL, mobile title}. Each of these fields must be an array holding exactly one
     * string, because endArray follows a single nextString.
     */
    private static String[] loadCustomFields(JsonReader reader) throws IOException {
        reader.beginObject();
        String urlVideo = null;
        String mobileTitle = null;
        while (reader.hasNext()) {
            String name = reader.nextName();
            if (name.equals("mobile_title")) {
                reader.beginArray();
                mobileTitle = reader.nextString();
                reader.endArray();
            } else if (name.equals("url-video")) {
                reader.beginArray();
                urlVideo = reader.nextString();
                reader.endArray();
            } else {
                // refliShortURL and any other field are not used
                reader.skipValue();
            }
        }
        reader.endObject();
        return new String[] { urlVideo, mobileTitle };
    }

    /**
     * Only the title is kept; the CategoryItem gets a null first argument.
     */
    private static CategoryItem parseCategory(JsonReader reader, TabEnum tagId) throws IOException,
            ParseException {
        reader.beginObject();
        String title = null;
        while (reader.hasNext()) {
            String name = reader.nextName();
            if (name.equals("id") || name.equals("slug") || name.equals("description")
                    || name.equals("parent") || name.equals("post_count")) {
                reader.skipValue();
            } else if (name.equals("title")) {
                title = reader.nextString();
            }
        }
        reader.endObject();

        return new CategoryItem(null, title);
    }

    public static JsonReader getJSonReader(String urlToLoad) {
        return getJSonReader(urlToLoad, null);
    }
    
    /**
     * Returns a reader over the UTF-8 body of a 200 response. Any other status (its body is
     * logged) or any exception yields null. The caller closes the returned reader, which closes
     * the response stream; a new HttpClient is made per call.
     */
    public static JsonReader getJSonReader(String urlToLoad, List<Header> headers) {
    	JsonReader reader = null;
    	HttpClient client = new DefaultHttpClient();
        HttpGet httpGet = new HttpGet(urlToLoad);
        if(headers != null) {
        	for (Header header : headers) {
        		httpGet.setHeader(header);
			}
        }
        try {
            HttpResponse response = client.execute(httpGet);
            StatusLine statusLine = response.getStatusLine();
            if (statusLine.getStatusCode() == 200) {
               HttpEntity entity = response.getEntity();
               InputStream content = entity.getContent();
               reader = new JsonReader(new InputStreamReader(content, "UTF-8"));
            } else {
                HttpEntity entity = response.getEntity();
                String error  = Tools.toString(entity.getContent());
            	Log.e(TAG, "getJSonReader : Failed to download data:" + error);
            }
         } catch(Exception e){
              Log.e(TAG, "getJSonReader : Error parsing data", e);
              
         }
        return reader ;
    }
    
    /**
     * Reads an array of tournament objects. Entries that readTournament rejects are left out, and
     * any exception makes the whole result null.
     */
    public static List<Tournament> readTournaments(JsonReader reader) {
        List<Tournament> tournaments = new ArrayList<Tournament>(); 
        try {
        	reader.beginArray();  
        	while(reader.hasNext()) {
        		reader.beginObject();
        		// readTournament reads the names inside the object opened here, and the caller's
        		// endObject closes it, so these three calls must stay in this order.
        		Tournament t = readTournament(reader);
        		if(t != null) {
        			tournaments.add(t);
        		}
        		reader.endObject();
        	} 
        	reader.endArray();
        	return tournaments;
        } catch (Exception e) {
            Log.e(TAG, "readNewsItem", e);
        }
        // A reader that could not be opened or read to its end gives no list.
        return null;
    } 
    
    /**
     * Returns null unless type, latitude and longitude are all present. Without a repetition it
     * builds a one-off tournament with start and end times in milliseconds. With a repetition it
     * builds a recurring one with its day.
     */
    private static Tournament readTournament(JsonReader reader) throws IOException {
    	int id = 0;
        String tname = null;
        String address = null;
        long whenStart=0;
        long whenEnd=0;
        REPETITION repetition = null;
        String price=null;
        Double latitude = null;
        String phone = null;
        Double longitude = null;
        String description=null;
        String urlImage=null;
        Type type = null;
        Integer day = null;
        while (reader.hasNext()) {
        	String name = reader.nextName();
            if (name.equals("id")) {
            	id = reader.nextInt();
            } else if (name.equals("name")) {
                tname = reader.nextString();
            } else if (name.equals("phone")) {
            	phone = reader.nextString();
            } else if (name.equals("type")) {
            	// An unknown type name makes valueOf throw, which ends readTournaments with a null
            	// list.
            	type = Type.valueOf(reader.nextString());
            } else if (name.equals("day")) {
            	// Nullable fields peek first so an explicit JSON null is consumed and the default
            	// kept.
            	if(reader.peek().equals(JsonToken.NULL)) {
            		reader.nextNull();
            	} else {
            		day = reader.nextInt();
            	}
            } else if (name.equals("address")) {
            	address = reader.nextString();
            } else if (name.equals("whenStart")) {
            	if(reader.peek().equals(JsonToken.NULL)) {
            		reader.nextNull();
            	} else {
	            	String ws = reader.nextString();
	            	// A date that does not parse leaves the time at 0.
	            	try {
	            		Date d = sdf.parse(ws);
	            		whenStart = d.getTime();
	            	} catch(ParseException e) {
	            	}
            	}
            } else if (name.equals("whenEnd")) {
            	if(reader.peek().equals(JsonToken.NULL)) {
            		reader.nextNull();
            	} else {
            		String we = reader.nextString();
            		try {
	            		Date d = sdf.parse(we);
	            		whenEnd = d.getTime();
	            	} catch(ParseException e) {
	            	}
            	}
            } else if (name.equals("repetition")) {
            	if(reader.peek().equals(JsonToken.NULL)) {
            		reader.nextNull();
            	} else {
	            	repetition = REPETITION.valueOf(reader.nextString());
            	}
            } else if (name.equals("price")) {
            	price = reader.nextString();
            } else if (name.equals("latitude")) {
            	if(reader.peek().equals(JsonToken.NULL)) {
            		reader.nextNull();
            	} else {
            		latitude = reader.nextDouble();
            	}
            } else if (name.equals("longitude")) {
            	if(reader.peek().equals(JsonToken.NULL)) {
            		reader.nextNull();
            	} else {
            		longitude = reader.nextDouble();
            	}
            } else if (name.equals("description")) {
            	description = reader.nextString();
            } else if (name.equals("urlImage")) {
            	if(reader.peek().equals(JsonToken.NULL)) {
            		reader.nextNull();
            	} else {
            		urlImage = reader.nextString();
            	}
            } else {
            	reader.skipValue();
            }
        }
        Tournament tournament = null;
        if(type != null && longitude!=null && latitude != null) {
        	if(repetition == null) {
        		tournament = new Tournament(tname, address, whenStart, whenEnd, price, phone, 
        				latitude, longitude, description, urlImage);
        	} else {
        		tournament = new Tournament(repetition, tname, address, day, price, phone, latitude, longitude, 
        				description, urlImage);
        	}
        	// The id is set separately because neither constructor takes it.
        	tournament.setId(id);
        }
		return tournament;
    }
    
    /**
     * Hands every field to a PostDataAsyncTask and starts it; the method returns at once and the
     * upload runs in the background.
     */
    public static void postTournament(MainActivity activity, 
    		String name, String description, String price,
			String phone, String address, String day,
			Long addTournamentDateStart, Long addTournamentDateEnd,
			Type type, REPETITION repetition, Drawable drawable, ProgressDialog progressDialog) {
		new PostDataAsyncTask(activity, name, description, price, phone, address, day, 
				addTournamentDateStart, addTournamentDateEnd, type, repetition, drawable, progressDialog).execute();
	}
    
    /**
     * A raw entry of the category index, kept so getArchiveCategories can match children to their
     * parent id.
     */
    public static class JsonCategoryItem {

        public String slug = null;
        public int id;
        public int parent;

        public JsonCategoryItem(int id, String slug, int parent) {
            super();
            this.id = id;
            this.slug = slug;
            this.parent = parent;
        }
    }
}
