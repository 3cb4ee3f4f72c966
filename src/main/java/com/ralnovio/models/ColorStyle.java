/*
 * Holds thirteen string values for theme elements: icon and icon highlight, header, footer, page
 * background, the content area's background, border, title and text, the sidebar's background and
 * text, and the button's background and text. The constructor fills every field and the getters
 * return them unchanged. There are no setters, so a style is fixed once built and, being
 * Serializable, can be passed whole between components.
 */
package com.ralnovio.models;

import java.io.Serializable;

public class ColorStyle implements Serializable {
	private static final long serialVersionUID = -8982277901278771519L;
	private String icon;
	private String header_background;
	private String footer_background;
	private String background;
	private String content_background;
	private String content_border;
	private String content_title;
	private String sidebar_background;
	private String sidebar_text;
	private String content_text;
	private String button_background;
	private String button_text;
	private String icon_highlight;

	/**
	 * Parameter order differs from field order: icon_highlight is second here, so callers must
	 * pass values in this list's order.
	 */
	public ColorStyle(String icon, String icon_highlight, String header_background, String footer_background, String background,
			String content_background, String content_border, String content_title, String sidebar_background,
			String sidebar_text, String content_text, String button_background, String button_text) {

		super();
		this.icon = icon;
		this.icon_highlight = icon_highlight;
		this.header_background = header_background;
		this.footer_background = footer_background;
		this.background = background;
		this.content_background = content_background;
		this.content_border = content_border;
		this.content_title = content_title;
		this.content_text = content_text;
		this.sidebar_background = sidebar_background;
		this.sidebar_text = sidebar_text;
		this.button_background = button_background;
		this.button_text = button_text;

	}

	public String getIcon() {
		return this.icon;
	}

	public String getIconHighlight() {
		return this.icon_highlight;
	}
	
	public String getHeaderBackground() {
		return this.header_background;
	}

	public String getFooterBackground() {
		return this.footer_background;
	}

	public String getBackground() {
		return this.background;
	}

	public String getContentBackground() {
		return this.content_background;
	}

	public String getContentBorder() {
		return this.content_border;
	}

	public String getContentTitle() {
		return this.content_title;
	}
	
	public String getContentText() {
		return this.content_text;
	}

	public String getSidebarBackground() {
		return this.sidebar_background;
	}
	
	public String getSidebarText() {
		return this.sidebar_text;
	}

	public String getButtonBackground() {
		return this.button_background;
	}
	
	public String getButtonText() {
		return this.button_text;
	}
}
