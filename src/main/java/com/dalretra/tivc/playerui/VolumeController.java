/*
 * Volume control that holds a mute button and a 0–100 slider and maps a percentage onto the music
 * stream's volume steps. The constructor restores the last saved percentage from shared
 * preferences, pushes it to the stream and shows it on the slider. setVolume clamps the value,
 * writes it to the stream, reads the rounded level back, and updates the mute icon and slider.
 * setMuted uses setVolume to drop to 0 and to return to the previous value.
 */
package com.dalretra.tivc.playerui;

import android.content.Context;
import android.content.SharedPreferences;
import android.media.AudioManager;
import android.widget.LinearLayout;
import android.widget.SeekBar;

import com.dalretra.tivc.Logger;

/**
 * 音量调节控件，负责音量的调节以及静音和非静音状态的切换
 * 整个音量调节控件由两部分组成，分别是控制整个音量调节控件
 * 静音状态/非静音状态的VolumeButton，以及控制调节音量大小的
 * VolumeSlider，VolumeController充当这两部分的控制逻辑胶水。
 */
public final class VolumeController extends LinearLayout {
    /**
     * 上次设定的音量大小
     */
    private int previousVolume;
    /**
     * 调节音量的大小
     */
    private int volume = -1;
    /**
     * 调节音量和最大音量之间的关系，音量调节大小为该成员的百分比
     */
    private int maxVolume;
    /**
     * 记录当前是否为静音状态，true:静音状态
     */
    private boolean muted;
    /**
     * 控制是否静音按钮，静音按钮由VolumeButton实现
     */
    private VolumeButton voiceButton;
    /**
     * 音量调节条，音量大小的配置由音量调节条VolumeSlider实现
     */
    private VolumeSlider volumeSlider;

    public VolumeController(final Context context, final int width,
                            final int height) {
        super(context);
        this.setOrientation(LinearLayout.HORIZONTAL);

        if (this.voiceButton == null) {
            this.voiceButton = new VolumeButton(context, height, height);
            this.addView(this.voiceButton);
        }
        this.voiceButton.setLayoutParams(new LinearLayout.LayoutParams(height,
                LayoutParams.FILL_PARENT));

        if (this.volumeSlider == null) {
            this.volumeSlider = new VolumeSlider(context, height);
            this.addView(this.volumeSlider);
        }
        this.volumeSlider.setLayoutParams(new LinearLayout.LayoutParams(width
                - height, LayoutParams.FILL_PARENT));

        AudioManager audioManager = (AudioManager) context
                .getSystemService(Context.AUDIO_SERVICE);
        // This is the number of stream steps, and every percentage conversion here multiplies or
        // divides by it.
        this.maxVolume = audioManager
                .getStreamMaxVolume(AudioManager.STREAM_MUSIC);

        // 恢复volume缓存数值
        this.volume = this
                .getContext()
                .getSharedPreferences("dalretra_tplayer_volume_cache",
                        Context.MODE_PRIVATE)
                .getInt("dalretra_tplayer_volume_key", 40);

        // The stored default is 40, so this branch runs only when -1 was saved. It then reads the
        // current stream level as a percentage, and forces 0 in silent or vibrate ringer mode.
        if (this.volume == -1) {
            this.volume = audioManager
                    .getStreamVolume(AudioManager.STREAM_MUSIC)
                    * 100 / this.maxVolume;
            if (audioManager.getRingerMode() == AudioManager.RINGER_MODE_SILENT
                    || audioManager.getRingerMode() == AudioManager.RINGER_MODE_VIBRATE) {
                this.volume = 0;
                audioManager.setStreamVolume(AudioManager.STREAM_MUSIC, 0, 0);
            }
        } else {
            // Adding 99 before dividing by 100 rounds the step up; 40% of 15 steps gives 699/100 =
            // 6.
            audioManager.setStreamVolume(AudioManager.STREAM_MUSIC, (this.volume
                    * this.maxVolume + 99) / 100, 0);
        }

        // 设置音量
        this.previousVolume = 40;
        // The slider is set directly, without reading the stream back as setVolume does.
        // previousVolume starts at 40, so unmuting before any other change returns to 40%.
        this.volumeSlider.setProgress(this.volume);
    }

    /**
     * 返回实现静音/非静音切换按钮。
     * @return VolumeButton 实现静音非静音的按钮
     */
    public final VolumeButton getVoiceButton() {
        return this.voiceButton;
    }

    /**
     * 存储用户调节后的音量数值
     * @param volume 用户设定的音量大小
     */
    public final void saveVolume(int volume) {
        SharedPreferences.Editor editor = this
                .getContext()
                .getSharedPreferences("dalretra_tplayer_volume_cache",
                        Context.MODE_PRIVATE).edit();
        editor.putInt("dalretra_tplayer_volume_key", volume);
        // commit writes synchronously, and the constructor reads the same file and key, so the
        // next controller starts from this value.
        editor.commit();
    }

    /**
     * 设置调节滚动条的监听者
     * @param listener 滚动条监听者
     */
    public final void setSeekListener(
            final SeekBar.OnSeekBarChangeListener listener) {
        this.volumeSlider.setSeekListener(listener);
    }

    /**
     * 设置静音/非静音状态，没有静音info保存
     * @param muted 静音开关
     */
    public final void setMuted(final boolean muted) {
        // 静音
        if (muted) {
            // Muting goes through setVolume, which records the pre-mute value in previousVolume.
            // At 60, muting stores 60 and unmuting calls setVolume(60). Muting again at 0 is
            // skipped as unchanged, so the stored value survives.
            this.setVolume(0);
        } else {
            // 非静音
            this.setVolume(this.previousVolume);
        }

        // 设置按钮图标
        if (this.voiceButton != null) {
            this.voiceButton.setMuted(muted);
        }
    }

    /**
     * 返回当前设定的音量百分比
     * @return 音量百分比
     */
    public final int getVolume() {
        return this.volume;
    }

    /**
     * 根据百分比设置音量
     * @param volume 音量百分比值(0~100)
     */
    public final void setVolume(final int volume) {
        // Clamps the value to 0–100, so -5 becomes 0 and 110 becomes 100; an equal value skips all
        // work, including the stream write.
        int volumeLevel = volume > 0 ? volume : 0;
        volumeLevel = volumeLevel > 100 ? 100 : volumeLevel;
        if (this.volume != volumeLevel) {
            AudioManager audioManager = (AudioManager) this.getContext()
                    .getSystemService(Context.AUDIO_SERVICE);
            audioManager.setStreamVolume(AudioManager.STREAM_MUSIC,
                    (volumeLevel * this.maxVolume + 99) / 100,
                    AudioManager.FLAG_PLAY_SOUND);
            // Keeps the value from before this change, which setMuted later restores.
            this.previousVolume = this.volume;
            // The volume is read back from the stream, so it is rounded to whole steps; for
            // example, with a maximum of 15, 50 becomes step 8 and reads back as 53.
            this.volume = audioManager
                    .getStreamVolume(AudioManager.STREAM_MUSIC) * 100
                    / this.maxVolume;
            // The muted flag follows the level read back from the stream, so reaching 0 through
            // the slider also shows the mute icon.
            this.muted = (this.volume == 0);
            this.voiceButton.setMuted(this.muted);
            this.volumeSlider.setProgress(this.volume);
            Logger.log("TMBPlayer setVolume level to: " + this.volume);
        }
    }

    /**
     * 音量增大
     */
    public final void volumeUp() {
        // Steps by 20 percentage points and relies on setVolume to clamp, so 90 goes to 100.
        this.setVolume(this.volume + 20);
    }

    /**
     * 音量减小
     */
    public final void volumeDown() {
        this.setVolume(this.volume - 20);
    }

}
