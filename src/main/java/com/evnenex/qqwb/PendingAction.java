/*
 * Holds an action deferred until login finishes: kind 0 requests user info, kind 1 shares text
 * with an optional image.
 */
package com.evnenex.qqwb;

import app.device.BitmapImage;

final public class PendingAction {
   int kind;
   String text;
   String extra;
   BitmapImage media;
   PendingAction(int kind,String text,String extra,BitmapImage media){
	   this.kind=kind;
	   this.text=text;
	   this.extra=extra;
	   this.media=media;
   }
}
