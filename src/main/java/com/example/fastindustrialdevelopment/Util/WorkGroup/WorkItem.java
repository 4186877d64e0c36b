/*
 * Holds the fields of one work entry; each constructor fills a different subset and leaves the
 * rest null or 0.
 */
package com.example.fastindustrialdevelopment.Util.WorkGroup;

import android.net.Uri;

public class WorkItem {

    //the attributes of work item
    //consist of photo, name, brief subtitle, sender, time and id
    private Uri uri;
    private String projectName;
    private String subtitle;
    private String from;
    private String time;
    private int id;


    //three different constructors
    public WorkItem(Uri uri, String projectName, String subtitle) {
        this.uri = uri;
        this.projectName = projectName;
        this.subtitle = subtitle;
    }

    public WorkItem(int id, String name, String from, String time) {

        this.id = id;
        this.time = time;
        this.projectName = name;
        this.from = from;
    }

    /**
     * Takes time, sender and name in the reverse order of the four-argument constructor, and
     * leaves id at 0.
     */
    public WorkItem(String time, String from, String name) {

        this.time = time;
        this.projectName = name;
        this.from = from;
    }

    public String getSubtitle() {
        return subtitle;
    }

    public String getFrom() {
        return from;
    }

    public Uri getUri() {
        return uri;
    }

    public int getId() {
        return id;
    }

    public String getTime() {
        return time;
    }


    public String getProjectName() {
        return projectName;
    }

    @Override
    public String toString() {

        // Items built by the second or third constructor have no subtitle, so this yields the name
        // followed by a newline and "null".
        return this.projectName + "\n" + this.subtitle;
    }

}
