/*
 * Declares getters and setters for volume and brightness, plus a display mode setter.
 */
package com.evnenex.mtk.control.player;

public interface MediaControl {

    void setDisplayMode(int mode);

    int getVolume();

    void setVolume(int volume);

    int getBrightness();

    void setBrightness(int brightness);
}
