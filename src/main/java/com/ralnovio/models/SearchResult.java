/*
 * Serializable search hit with a code, a title and a logo, plus a replaced flag and a
 * replacedName. Both are stored as passed, with no check that they agree.
 */
package com.ralnovio.models;

import java.io.Serializable;

public class SearchResult implements Serializable {

	private static final long serialVersionUID = -3837835008081925858L;
	
	/**
	 * Title comes before code here, unlike the field order, so callers must keep title as the
	 * first argument.
	 */
	public SearchResult(
			String title,
			String code,
			String logo,
			boolean replaced,
			String replacedname) {
		
		this.code = code;
		this.title = title;
		this.logo = logo;
		this.replaced = replaced;
		this.replacedName = replacedname;
	}

	private String code, title, logo, replacedName;
	private boolean replaced;
	
	public String getLogo() { return logo; }
	public boolean isReplaced() { return replaced; }
	public String getReplacedName() { return replacedName; }
	public String getCode() { return code; }
	public String getTitle() { return title; }
}
