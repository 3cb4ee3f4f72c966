/*
 * Holds one saved entry identified by a code, with a name, a style, a login code and counters for
 * categories and messages. Unlike most of the models here it is mutable: every field has a setter.
 * A separate flag records whether a login has happened before. toString returns the name, so any
 * list showing items by their string form shows the name.
 */
package com.ralnovio.models;

import java.io.Serializable;

public class FavoritesItem implements Serializable {
	private static final long serialVersionUID = -4849297093766900728L;

	/**
	 * Starts false for each new item, because neither constructor sets it; only
	 * setHasLoggedInBefore changes it.
	 */
	private boolean mHasLoggedInBefore = false;

	private int numCategories;
	private int numMessages;
	private String code;
	private String name;
	private String style;
	/**
	 * Both constructors overwrite this empty default, so a null passed in is stored as null.
	 */
	private String logincode = "";

	public FavoritesItem(String code, String name, String style, int numCategories, int numMessages, String logincode) {
		super();
		this.code = code;
		this.name = name;
		this.style = style;
		this.numCategories = numCategories;
		this.numMessages = numMessages;
		this.logincode = logincode;
	}

	/**
	 * Shorter form that starts both counters at zero.
	 */
	public FavoritesItem(String code, String name, String style, String logincode) {
		super();
		this.code = code;
		this.name = name;
		this.style = style;
		this.numCategories = 0;
		this.numMessages = 0;
		this.logincode = logincode;
	}
	
	public boolean hasLoggedInBefore() {
		return this.mHasLoggedInBefore;
	}

	public void setHasLoggedInBefore(boolean hasLoggedInBefore) {
		this.mHasLoggedInBefore = hasLoggedInBefore;
	}
	
	public String getCode() {
		return this.code;
	}

	public String getName() {
		return this.name;
	}

	public String getStyle() {
		return this.style;
	}
	
	public void setCode(String code) {
		this.code = code;
	}
	
	public void setName(String name) {
		this.name = name;
	}
	
	public void setStyle(String style) {
		this.style = style;
	}
	
	public int getNumCategories() {
		return this.numCategories;
	}

	public void setNumCategories(int num) {
		this.numCategories = num;
	}
	
	public int getNumMessages() {
		return this.numMessages;
	}
	
	public void setNumMessages(int num) {
		this.numMessages = num;
	}
	
	@Override
	public String toString() {
		return this.getName();
	}
	
	public String getLoginCode() {
		return this.logincode;
	}
	
	public void setLoginCode(String logincode) {
		this.logincode = logincode;
	}
}
