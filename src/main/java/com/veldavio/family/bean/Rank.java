/*
 * Holds one leaderboard row from JSON: avatar, nickname, a rank and a score. The rank and score
 * are separate ints, and nothing here derives one from the other.
 */
package com.veldavio.family.bean;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;

@JsonIgnoreProperties(ignoreUnknown = true)
public class Rank {
    private String avatar;
    private String nickname;
    /**
     * Stays 0 when the JSON has no rank key.
     */
    private int rank;
    private int score;

    public String getAvatar() {
        return avatar;
    }

    public void setAvatar(String avatar) {
        this.avatar = avatar;
    }

    public String getNickname() {
        return nickname;
    }

    public void setNickname(String nickname) {
        this.nickname = nickname;
    }

    public int getRank() {
        return rank;
    }

    public void setRank(int rank) {
        this.rank = rank;
    }

    public int getScore() {
        return score;
    }

    public void setScore(int score) {
        this.score = score;
    }
}
