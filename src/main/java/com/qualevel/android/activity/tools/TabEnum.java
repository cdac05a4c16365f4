/*
 * Maps each tab to the string used as its TabHost tag and layout name, and to its preference key.
 */
package com.qualevel.android.activity.tools;

/**
 * Define type of tabs for swiping contents.
 */
public enum TabEnum {

	/** Numerated tabs . */
	TAB1("tabs_bg1"),

	TAB2("tabs_bg2"),

	TAB3("tabs_bg3"),

	TAB4("tabs_bg4"),
	
	TAB5("tabs_bg5");

	private String val;

	private TabEnum(String val) {
		this.val = val;
	}

	/**
	 * Overloads rather than overrides equals(Object), comparing string values.
	 */
	public boolean equals(TabEnum tabEnum) {
		return val.equals(tabEnum.val);
	}

	public String getVal() {
		return val;
	}
	
	/**
	 * TAB3 and TAB5 get no key and return null.
	 */
	public String getPrefKey() {
		String key = null;
		switch (this) {
		case TAB1:
			key  = "max_last_tournament";
			break;
		case TAB2:
			key  = "max_last_extra";
			break;
		case TAB4:
			key  = "max_last_archives";
			break;
		case TAB5:
			break;
		}
		return key;
	}
}
