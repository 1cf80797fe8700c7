/*
 * Adapts a VideoPlayer to MediaControl for mute slide bars: the range is a fixed 100, the position
 * is the player's engine state value, and moves set the start position or buffer size. A null
 * player or zero change does nothing.
 */
package com.evnenex.mtk.control.f;

import com.evnenex.mtk.control.player.MediaControl;

final class VideoPlayerControl implements MediaControl {
   private VideoPlayer player;

   public VideoPlayerControl(VideoPlayer player) {
      this.player = player;
   }

   @Override
   public final void setDisplayMode(int value) {
      if (this.player != null) {
         this.player.setStartPosition(value);
      }

   }

   @Override
   public final int getVolume() {
      return 100;
   }

   @Override
   public final void setVolume(int delta) {
      if (this.player != null && delta != 0) {
         this.player.setStartPosition(this.player.getEngineStateValue() + delta);
      }

   }

   @Override
   public final int getBrightness() {
      return this.player != null ? this.player.getEngineStateValue() : 0;
   }

   @Override
   public final void setBrightness(int value) {
      if (this.player != null && value != 0) {
         this.player.setBufferSize(value);
      }

   }
}
