/*
 * Keeps, for one audio item, the play icon, the MP3Player, the total-time and current-time labels,
 * and an isPlaying flag that starts false. It only holds references: nothing here starts or stops
 * playback or syncs the flag with the MP3Player, so code that toggles playback must also call
 * setPlaying.
 */
package com.veldavio.family.bean;

import android.widget.ImageView;
import android.widget.TextView;

import com.veldavio.family.widgets.MP3Player;

public class Player {
    private ImageView ivPlayIcon;
    private MP3Player player;
    private TextView tvWholeTime;
    private TextView tvCurTime;
    private boolean isPlaying = false;

    public ImageView getIvPlayIcon() {
        return ivPlayIcon;
    }

    public void setIvPlayIcon(ImageView ivPlayIcon) {
        this.ivPlayIcon = ivPlayIcon;
    }

    public MP3Player getPlayer() {
        return player;
    }

    public void setPlayer(MP3Player player) {
        this.player = player;
    }

    public TextView getTvWholeTime() {
        return tvWholeTime;
    }

    public void setTvWholeTime(TextView tvWholeTime) {
        this.tvWholeTime = tvWholeTime;
    }

    public TextView getTvCurTime() {
        return tvCurTime;
    }

    public void setTvCurTime(TextView tvCurTime) {
        this.tvCurTime = tvCurTime;
    }

    public boolean isPlaying() {
        return isPlaying;
    }

    public void setPlaying(boolean playing) {
        isPlaying = playing;
    }
}
