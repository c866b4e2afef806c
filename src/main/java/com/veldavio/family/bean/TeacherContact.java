/*
 * Holds one teacher entry for a contact list read from JSON: account id, nickname, avatar, phone
 * number, a chat handle, a head-teacher flag and the courses taught. Unknown keys are ignored, and
 * absent ones keep defaults of 0, false or null. The course list is a List of String, which keeps
 * Java serialization working for the whole object.
 */
package com.veldavio.family.bean;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;

import java.io.Serializable;
import java.util.List;

@JsonIgnoreProperties(ignoreUnknown = true)
public class TeacherContact implements Serializable {
    /**
     * Stays 0 when the JSON has no accountId.
     */
    private int accountId;
    private String nickname;
    private String avatar;
    private String phoneNumber;
    private String hxChat;
    /**
     * False unless the JSON sets headteacher to true.
     */
    private boolean headteacher;
    /**
     * Null when the key is missing; an empty JSON array gives an empty list.
     */
    private List<String> course;

    public int getAccountId() {
        return accountId;
    }

    public void setAccountId(int accountId) {
        this.accountId = accountId;
    }

    public String getNickname() {
        return nickname;
    }

    public void setNickname(String nickname) {
        this.nickname = nickname;
    }

    public String getAvatar() {
        return avatar;
    }

    public void setAvatar(String avatar) {
        this.avatar = avatar;
    }

    public String getPhoneNumber() {
        return phoneNumber;
    }

    public void setPhoneNumber(String phoneNumber) {
        this.phoneNumber = phoneNumber;
    }

    public String getHxChat() {
        return hxChat;
    }

    public void setHxChat(String hxChat) {
        this.hxChat = hxChat;
    }

    public boolean isHeadteacher() {
        return headteacher;
    }

    public void setHeadteacher(boolean headteacher) {
        this.headteacher = headteacher;
    }

    public List<String> getCourse() {
        return course;
    }

    public void setCourse(List<String> course) {
        this.course = course;
    }
}
