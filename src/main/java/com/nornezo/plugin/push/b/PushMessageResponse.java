/*
 * Serializable bean for one push message: int status and type, title, message, url, a raw list of
 * images and an id. Setters store values as given and getters return the stored references. id has
 * a setter but no getter, so toString is the only place it is read.
 */
package com.nornezo.plugin.push.b;

import java.io.Serializable;
import java.util.ArrayList;

public final class PushMessageResponse implements Serializable {
    /**
     * Both ints default to 0 until they are set.
     */
    private int status;
    private int type;
    private String title;
    private String message;
    private String url;
    /**
     * Raw ArrayList with no fixed element type; getImageList returns this same list, so changing
     * it changes this object.
     */
    private ArrayList imageList;
    private String id;

    public final int getStatus() {
        return this.status;
    }

    public final void setStatus(int value) {
        this.status = value;
    }

    public final void setTitle(String value) {
        this.title = value;
    }

    public final void setImageList(ArrayList value) {
        this.imageList = value;
    }

    public final int getType() {
        return this.type;
    }

    public final void setType(int value) {
        this.type = value;
    }

    public final void setMessage(String value) {
        this.message = value;
    }

    public final String getTitle() {
        return this.title;
    }

    public final void setUrl(String value) {
        this.url = value;
    }

    public final String getMessage() {
        return this.message;
    }

    public final void setId(String value) {
        this.id = value;
    }

    public final String getUrl() {
        return this.url;
    }

    public final ArrayList getImageList() {
        return this.imageList;
    }

    public final String toString() {
        return "PushMessageResponse{status=" + this.status + ", type=" + this.type + ", title='" + this.title + '\'' + ", message='" + this.message + '\'' + ", url='" + this.url + '\'' + ", image_list=" + this.imageList + ", id='" + this.id + '\'' + '}';
    }
}
