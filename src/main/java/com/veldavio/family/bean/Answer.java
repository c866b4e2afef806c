/*
 * A plain Jackson bean for one answer. Fields are filled through the setters, JSON fields it does
 * not know are skipped, and fields missing from the JSON keep Java defaults: null for strings, 0
 * for counts and false for flags.
 */
package com.veldavio.family.bean;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;

import java.io.Serializable;

/**
 * A teacher's answer, nested in QuestionAck; serializable because it travels inside
 * the question extra. hasApproval and hasFavor are for the account behind the token.
 */
@JsonIgnoreProperties(ignoreUnknown = true)
public class Answer implements Serializable {
    private String teacherAvatar;
    private String teacherName;
    private String teacherRank;
    private String answerUrl;
    private String content;
    /**
     * approvalCount and favorCount are plain totals from the server; nothing here keeps them in
     * step with hasApproval and hasFavor.
     */
    private int approvalCount;
    private int favorCount;
    private boolean hasApproval;
    private boolean hasFavor;

    public String getTeacherAvatar() {
        return teacherAvatar;
    }

    public void setTeacherAvatar(String teacherAvatar) {
        this.teacherAvatar = teacherAvatar;
    }

    public String getTeacherName() {
        return teacherName;
    }

    public void setTeacherName(String teacherName) {
        this.teacherName = teacherName;
    }

    public String getTeacherRank() {
        return teacherRank;
    }

    public void setTeacherRank(String teacherRank) {
        this.teacherRank = teacherRank;
    }

    public String getAnswerUrl() {
        return answerUrl;
    }

    public void setAnswerUrl(String answerUrl) {
        this.answerUrl = answerUrl;
    }

    public String getContent() {
        return content;
    }

    public void setContent(String content) {
        this.content = content;
    }

    public int getApprovalCount() {
        return approvalCount;
    }

    public void setApprovalCount(int approvalCount) {
        this.approvalCount = approvalCount;
    }

    public int getFavorCount() {
        return favorCount;
    }

    public void setFavorCount(int favorCount) {
        this.favorCount = favorCount;
    }

    /**
     * Jackson names this property hasApproval from isHasApproval and setHasApproval, so renaming
     * the pair changes the JSON key; the same holds for isHasFavor.
     */
    public boolean isHasApproval() {
        return hasApproval;
    }

    public void setHasApproval(boolean hasApproval) {
        this.hasApproval = hasApproval;
    }

    public boolean isHasFavor() {
        return hasFavor;
    }

    public void setHasFavor(boolean hasFavor) {
        this.hasFavor = hasFavor;
    }
}
