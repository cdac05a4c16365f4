package com.qualevel.android.model;

import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.table.DatabaseTable;

import java.util.UUID;

/**
 * One category of a news item. The same name is stored once per item carrying it, so the key is
 * a random id given to each new category; two categories are equal when their names are.
 */
@DatabaseTable(tableName = "categoryitem")
public class CategoryItem {

	@DatabaseField(id = true)
	private String id;

	@DatabaseField(foreign = true, index = true)
	private NewsItem newsItem;

	@DatabaseField
	private String name;

	/**
	 * Needed by ORMLite to build the rows it reads.
	 */
	protected CategoryItem() {
	}

	public CategoryItem(NewsItem newsItem, String name) {
		// A random key, so the same name on two items gives two separate rows.
		this.id = UUID.randomUUID().toString();
		this.newsItem = newsItem;
		this.name = name;
	}

	public String getName() {
		return name;
	}

	public void setNewsItem(NewsItem newsItem) {
		this.newsItem = newsItem;
	}

	/**
	 * Only the name counts; id and newsItem are ignored, so a set holds one category per name.
	 */
	@Override
	public boolean equals(Object o) {
		if (this == o) {
			return true;
		}
		if (!(o instanceof CategoryItem)) {
			return false;
		}
		String otherName = ((CategoryItem) o).name;
		return name == null ? otherName == null : name.equals(otherName);
	}

	@Override
	public int hashCode() {
		// Matches equals: equal names give equal hashes, and a null name hashes to 0.
		return name == null ? 0 : name.hashCode();
	}
}
