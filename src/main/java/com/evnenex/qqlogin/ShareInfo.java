/*
 * Serializable share content carried inside JobData to the job page. ShareTask copies each field
 * into the Bundle of the add_share request under the keys title, url, comment, summary, images,
 * type and playurl, the last one lowercase. Fields hold the strings exactly as passed to
 * QQLoginHelper.share, with no checks, so null values go into the Bundle as null.
 */
package com.evnenex.qqlogin;

import java.io.Serializable;

/**
 * 分享内容实体bean.
 */
public final class ShareInfo implements Serializable {
    
    private String title;
    private String url;
    private String comment;
    private String summary;
    private String images;
    private String type;
    private String playUrl;
    
    public final String getTitle() {
        return title;
    }
    
    public final void setTitle(String title) {
        this.title = title;
    }
    
    public final String getUrl() {
        return url;
    }
    
    public final void setUrl(String url) {
        this.url = url;
    }
    
    public final String getComment() {
        return comment;
    }
    
    public final void setComment(String comment) {
        this.comment = comment;
    }
    
    public final String getSummary() {
        return summary;
    }
    
    public final void setSummary(String summary) {
        this.summary = summary;
    }
    
    public final String getImages() {
        return images;
    }
    
    public final void setImages(String images) {
        this.images = images;
    }
    
    public final String getType() {
        return type;
    }
    
    public final void setType(String type) {
        this.type = type;
    }
    
    public final String getPlayUrl() {
        return playUrl;
    }
    
    public final void setPlayUrl(String playUrl) {
        this.playUrl = playUrl;
    }
}
