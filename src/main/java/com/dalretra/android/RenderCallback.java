/*
 * Notified once the first size pass has recorded the screen size.
 */
package com.dalretra.android;

public interface RenderCallback {
   void onScreenReady();
}
