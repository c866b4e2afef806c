/*
 * Holds one seat of a seating chart read from JSON: whether it is the user's own, the student's
 * name, a score and an avatar.
 */
package com.veldavio.family.bean;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;

@JsonIgnoreProperties(ignoreUnknown = true)
public class Seat {
    /**
     * False when the JSON omits myself.
     */
    private boolean myself;
    /**
     * Check with equals("NONE") before showing the name or score, because an empty seat still
     * carries text here.
     */
    private String studentName;//"NONE" for an empty seat
    private int score;
    private String avatar;

    public boolean isMyself() {
        return myself;
    }

    public void setMyself(boolean myself) {
        this.myself = myself;
    }

    public String getStudentName() {
        return studentName;
    }

    public void setStudentName(String studentName) {
        this.studentName = studentName;
    }

    public int getScore() {
        return score;
    }

    public void setScore(int score) {
        this.score = score;
    }

    public String getAvatar() {
        return avatar;
    }

    public void setAvatar(String avatar) {
        this.avatar = avatar;
    }
}
