/*
 * Holds one asked question as read from JSON: id, asker's avatar and nickname, title, description,
 * comment count and an optional Answer. Java serialization of an instance also serializes the
 * Answer it holds, so that type must be serializable too.
 */
package com.veldavio.family.bean;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;

import java.io.Serializable;

@JsonIgnoreProperties(ignoreUnknown = true)
public class QuestionAck implements Serializable {
    /**
     * Defaults to 0 when the JSON lacks questionId.
     */
    private int questionId;
    private String avatar;
    private String nickname;
    private String title;
    private String description;
    /**
     * An int that stays 0 when the key is missing, so 0 reads the same as no comments.
     */
    private int commentCount;
    /**
     * Test for null before reading through it, since an unanswered question carries none.
     */
    private Answer answer;//null while unanswered

    public int getQuestionId() {
        return questionId;
    }

    public void setQuestionId(int questionId) {
        this.questionId = questionId;
    }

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

    public String getTitle() {
        return title;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    public String getDescription() {
        return description;
    }

    public void setDescription(String description) {
        this.description = description;
    }

    public int getCommentCount() {
        return commentCount;
    }

    public void setCommentCount(int commentCount) {
        this.commentCount = commentCount;
    }

    public Answer getAnswer() {
        return answer;
    }

    public void setAnswer(Answer answer) {
        this.answer = answer;
    }
}
