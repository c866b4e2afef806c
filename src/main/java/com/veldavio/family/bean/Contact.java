/*
 * Holds one contact of either kind and tells them apart by isTeacher. course is a list, so one
 * contact can carry several courses, and phoneNumber and hxChat are kept as given.
 */
package com.veldavio.family.bean;

import java.util.List;

/**
 * A row of the local contact store (teachers and other parents of the class), searched by
 * nickname; built from TeacherContact and ParentContact, not read from JSON.
 */
public class Contact {
    private String nickname;
    private int accountId;
    private String avatar;
    private String phoneNumber;
    private String hxChat;
    /**
     * Null until setCourse is called.
     */
    private List<String> course;
    /**
     * False on a new instance until setIsTeacher is called.
     */
    private boolean isTeacher;

    public String getNickname() {
        return nickname;
    }

    public void setNickname(String nickname) {
        this.nickname = nickname;
    }

    public int getAccountId() {
        return accountId;
    }

    public void setAccountId(int accountId) {
        this.accountId = accountId;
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

    public List<String> getCourse() {
        return course;
    }

    public void setCourse(List<String> course) {
        this.course = course;
    }

    public boolean isTeacher() {
        return isTeacher;
    }

    public void setIsTeacher(boolean isTeacher) {
        this.isTeacher = isTeacher;
    }
}
