/*
 * Plain public-field holder for one item's text, author, timestamp and image.
 */
package com.tallania.dealbreakers.model;

public class Entry {
	public String title;
	public String body;
	public String author;
	public String updated;
	public String contentType;
	public String content;
	public String image;
}
