/*
 * Holds one contact entry with title, name, tel, email and an extra text field, all set in the
 * constructor and read through getters; with no setters, an entry does not change after creation.
 */
package com.ralnovio.models;

import java.io.Serializable;

public class ContactItem implements Serializable {

	private static final long serialVersionUID = 3177339271921316276L;
	private String title, name, tel, email, extra;

	public ContactItem(String title, String name, String tel, String email, String extra) {
		super();
		this.title = title;
		this.name = name;
		this.tel = tel;
		this.email = email;
		this.extra = extra;
	}

	public String getTitle() {
		return this.title;
	}

	public String getName() {
		return this.name;
	}

	public String getTel() {
		return this.tel;
	}

	public String getEmail() {
		return this.email;
	}
	
	public String getExtra() {
		return this.extra;
	}
}
