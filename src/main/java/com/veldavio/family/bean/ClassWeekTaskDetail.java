/*
 * Jackson bean for one weekly-task completion record. It carries display strings for the entry, a
 * favor count with the names behind it, a favor flag, its comments and a taskLogId. Unknown JSON
 * fields are ignored, and the values are stored as received, with no checks between them.
 */
package com.veldavio.family.bean;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;

import java.util.List;

@JsonIgnoreProperties(ignoreUnknown = true)
public class ClassWeekTaskDetail {
    private String avatar;
    private String nickname;
    private String splendid;
    private String detail;
    private String finishDate;
    /**
     * A count kept separately from favorNames. Nothing here derives one from the other, so code
     * that changes one must update the other to keep them matching.
     */
    private int favor;
    /**
     * Stays null, not empty, when the JSON has no comments key.
     */
    private List<WeekTaskComment> comments;
    /**
     * Primitive int, so it is 0 when the JSON omits it.
     */
    private int taskLogId;
    /**
     * Primitive boolean, so it is false when the JSON omits it.
     */
    private boolean favorStatus;
    private List<String> favorNames;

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

    public String getSplendid() {
        return splendid;
    }

    public void setSplendid(String splendid) {
        this.splendid = splendid;
    }

    public String getDetail() {
        return detail;
    }

    public void setDetail(String detail) {
        this.detail = detail;
    }

    public String getFinishDate() {
        return finishDate;
    }

    public void setFinishDate(String finishDate) {
        this.finishDate = finishDate;
    }

    public int getFavor() {
        return favor;
    }

    public void setFavor(int favor) {
        this.favor = favor;
    }

    public List<WeekTaskComment> getComments() {
        return comments;
    }

    public void setComments(List<WeekTaskComment> comments) {
        this.comments = comments;
    }

    public int getTaskLogId() {
        return taskLogId;
    }

    public void setTaskLogId(int taskLogId) {
        this.taskLogId = taskLogId;
    }

    public boolean isFavorStatus() {
        return favorStatus;
    }

    public void setFavorStatus(boolean favorStatus) {
        this.favorStatus = favorStatus;
    }

    public List<String> getFavorNames() {
        return favorNames;
    }

    public void setFavorNames(List<String> favorNames) {
        this.favorNames = favorNames;
    }
}
