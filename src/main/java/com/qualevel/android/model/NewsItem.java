package com.qualevel.android.model;

import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.field.ForeignCollectionField;
import com.j256.ormlite.table.DatabaseTable;
import com.qualevel.android.activity.tools.TabEnum;

import java.util.Collection;

/**
 * A post or a video of a news tab. Items are told apart by pubDate (the adapters, LbeiDao and the
 * notifications all match on it), so equals and hashCode stay those of Object.
 */
@DatabaseTable(tableName = "newsitem")
public class NewsItem {

	/**
	 * Stays 0 until the database assigns it when the item is created.
	 */
	@DatabaseField(generatedId = true, columnName = "id")
	private int id;

	/**
	 * Stored as the constant's name, which is what LbeiDao compares the passed TabEnum with.
	 */
	@DatabaseField(columnName = "tag")
	private TabEnum tag;

	@DatabaseField
	private String title;

	/**
	 * Plain text of the content, shown under the title in the lists and in notifications.
	 */
	@DatabaseField
	private String description;

	/**
	 * Content as HTML, shown by DataActivity.
	 */
	@DatabaseField
	private String htmlDescription;

	@DatabaseField
	private String urlMedia;

	@DatabaseField
	private String urlImage;

	/**
	 * Indexed because items are matched on pubDate.
	 */
	@DatabaseField(columnName = "pubDate", index = true)
	private long pubDate;

	/**
	 * setRead only changes this object; the row keeps the old value until the item is updated
	 * through its DAO.
	 */
	@DatabaseField(columnName = "read")
	private boolean read;

	@DatabaseField
	private boolean video;

	/**
	 * Read back with the item; an item built from the feed holds the collection given to
	 * setCategories until LbeiDao.createItems stores each category.
	 */
	@ForeignCollectionField(eager = true)
	private Collection<CategoryItem> categories;

	/**
	 * Needed by ORMLite to build the rows it reads.
	 */
	protected NewsItem() {
	}

	/**
	 * Leaves id at 0, read false and categories null until setCategories is called.
	 */
	public NewsItem(String title, String description, String htmlDescription, TabEnum tag,
			String urlMedia, String urlImage, long pubDate, boolean video) {
		this.title = title;
		this.description = description;
		this.htmlDescription = htmlDescription;
		this.tag = tag;
		this.urlMedia = urlMedia;
		this.urlImage = urlImage;
		this.pubDate = pubDate;
		this.video = video;
	}

	public String getTitle() {
		return title;
	}

	public String getDescription() {
		return description;
	}

	public String getHtmlDescription() {
		return htmlDescription;
	}

	public String getUrlMedia() {
		return urlMedia;
	}

	public String getUrlImage() {
		return urlImage;
	}

	public void setUrlImage(String urlImage) {
		this.urlImage = urlImage;
	}

	public long getPubDate() {
		return pubDate;
	}

	public boolean isRead() {
		return read;
	}

	public void setRead(boolean read) {
		this.read = read;
	}

	public boolean isVideo() {
		return video;
	}

	/**
	 * Null for an item built by the constructor until setCategories is called.
	 */
	public Collection<CategoryItem> getCategories() {
		return categories;
	}

	public void setCategories(Collection<CategoryItem> categories) {
		this.categories = categories;
	}
}
