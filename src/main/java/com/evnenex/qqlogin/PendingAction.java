/*
 * Plain holder with package access; the constructor stores the given references as they are, so
 * null fields stay null.
 */
package com.evnenex.qqlogin;

/**
 * A request made before login, replayed by LoginListener once login succeeds. action 0 replays
 * share with the fields below; action 2 replays getUserInfo.
 */
final class PendingAction {
    
    /**
     * Neither constructor sets it, so it stays 0 unless assigned, and picking getUserInfo means
     * setting it to 2.
     */
    int action;
    String title;
    String url;
    String comment;
    String summary;
    String images;
    String type;
    String playUrl;
    
    PendingAction() {
    }
    
    /**
     * Leaves action at 0, the share case.
     */
    PendingAction(String title, String url, String comment, String summary, String images,
            String type, String playUrl) {
        
        this.title = title;
        this.url = url;
        this.comment = comment;
        this.summary = summary;
        this.images = images;
        this.type = type;
        this.playUrl = playUrl;
    }
}
