/*
 * Groups a list of Document entries under a numeric id and a title. The list is stored and
 * returned as the same reference passed to the constructor, so callers share it.
 */
package com.ralnovio.models;

import java.io.Serializable;
import java.util.ArrayList;

public class DocumentCategory implements Serializable {
	private static final long serialVersionUID = 3319897481790474022L;
	private ArrayList<Document> documents;
	private String title;
	private int id;
	
	public DocumentCategory(int id, String title, ArrayList<Document> documents) {
		this.id = id;
		this.title = title;
		this.documents = documents;
	}
	
	public int getId() {
		return this.id;
	}
	
	public String getTitle() {
		return this.title;
	}
	
	public ArrayList<Document> getDocuments() {
		return this.documents;
	}
}
