/*
 * Describes one club as parsed from JSON: its id and icon, grades, meeting days and times, member
 * count, join and permission state, place, texts, and a list of Teacher contacts. Each getter
 * returns the stored field itself, so a caller that edits the returned contact list changes this
 * object. Unknown keys are skipped and absent ones keep Java defaults (0, false, null). Java
 * serialization works through the whole object because Teacher is Serializable as well.
 */
package com.veldavio.family.bean;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;

import java.io.Serializable;
import java.util.List;

@JsonIgnoreProperties(ignoreUnknown = true)
public class Organization implements Serializable {
    /**
     * Defaults to 0 when the JSON lacks clubId.
     */
    private int clubId;
    private String clubIcon;
    private String clubName;
    private String grades;
    private String weekdays;
    /**
     * Begin and end times are kept as text, so comparing them or working out a length needs
     * parsing by the caller.
     */
    private String beginTime;
    private String endTime;
    /**
     * Jackson rejects a JSON number outside the int range for this field instead of storing a
     * wrapped value.
     */
    private int memberCount;
    /**
     * Compare with equals against "NONE" and "WAIT", since it is plain text taken from the JSON.
     */
    private String joinStatus;//"NONE": not joined, "WAIT": under review, else joined
    /**
     * False when the JSON omits allowStatus.
     */
    private boolean allowStatus;
    private String conflict;
    private String place;
    private String desc;
    private String attention;
    /**
     * Null when the JSON has no contact key; an empty JSON array gives an empty list instead.
     */
    private List<Teacher> contact;

    public int getClubId() {
        return clubId;
    }

    public void setClubId(int clubId) {
        this.clubId = clubId;
    }

    public String getClubIcon() {
        return clubIcon;
    }

    public void setClubIcon(String clubIcon) {
        this.clubIcon = clubIcon;
    }

    public String getClubName() {
        return clubName;
    }

    public void setClubName(String clubName) {
        this.clubName = clubName;
    }

    public String getGrades() {
        return grades;
    }

    public void setGrades(String grades) {
        this.grades = grades;
    }

    public String getWeekdays() {
        return weekdays;
    }

    public void setWeekdays(String weekdays) {
        this.weekdays = weekdays;
    }

    public String getBeginTime() {
        return beginTime;
    }

    public void setBeginTime(String beginTime) {
        this.beginTime = beginTime;
    }

    public String getEndTime() {
        return endTime;
    }

    public void setEndTime(String endTime) {
        this.endTime = endTime;
    }

    public int getMemberCount() {
        return memberCount;
    }

    public void setMemberCount(int memberCount) {
        this.memberCount = memberCount;
    }

    public String getJoinStatus() {
        return joinStatus;
    }

    public void setJoinStatus(String joinStatus) {
        this.joinStatus = joinStatus;
    }

    public boolean isAllowStatus() {
        return allowStatus;
    }

    public void setAllowStatus(boolean allowStatus) {
        this.allowStatus = allowStatus;
    }

    public String getConflict() {
        return conflict;
    }

    public void setConflict(String conflict) {
        this.conflict = conflict;
    }

    public String getPlace() {
        return place;
    }

    public void setPlace(String place) {
        this.place = place;
    }

    public String getDesc() {
        return desc;
    }

    public void setDesc(String desc) {
        this.desc = desc;
    }

    public String getAttention() {
        return attention;
    }

    public void setAttention(String attention) {
        this.attention = attention;
    }

    public List<Teacher> getContact() {
        return contact;
    }

    public void setContact(List<Teacher> contact) {
        this.contact = contact;
    }
}
