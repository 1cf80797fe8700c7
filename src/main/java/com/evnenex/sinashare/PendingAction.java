/*
 * Stores a request deferred until login completes; the auth callback replays type 0 as a status
 * post and type 1 as a user-info fetch.
 */
package com.evnenex.sinashare;

import android.graphics.Bitmap;

public final class PendingAction
{

    int type;        // 0, post status; 1, get info
    String text;
    String imagePath;
    Bitmap image;

    PendingAction(int type, String text, String imagePath, Bitmap image)
    {
        this.type = type;
        this.text = text;
        this.imagePath = imagePath;
        this.image = image;
    }
}
