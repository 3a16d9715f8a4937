package com.tellarix.qbxs.model.bean;

/**
 * A fetched chapter: its title and its text.
 */
public class ChapterContent {
    private String title;
    private String body;

    public String getTitle() { return title; }
    public void setTitle(String title) { this.title = title; }
    public String getBody() { return body; }
    public void setBody(String body) { this.body = body; }
}
