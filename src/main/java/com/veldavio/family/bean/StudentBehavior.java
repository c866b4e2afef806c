/*
 * Holds one week's behaviour report read from JSON: week label, range, avatar, an overall level
 * and the list of Standard items behind it.
 */
package com.veldavio.family.bean;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;

import java.util.List;

@JsonIgnoreProperties(ignoreUnknown = true)
public class StudentBehavior {
    private String week;
    private String range;
    private String avatar;
    /**
     * Plain text, so compare with equals; a value other than these four is still stored as is.
     */
    private String level;//"优", "良", "中" or "未评价"
    /**
     * Null when the key is missing; each Standard is parsed with its own ignore-unknown rule.
     */
    private List<Standard> standards;

    public String getWeek() {
        return week;
    }

    public void setWeek(String week) {
        this.week = week;
    }

    public String getRange() {
        return range;
    }

    public void setRange(String range) {
        this.range = range;
    }

    public String getAvatar() {
        return avatar;
    }

    public void setAvatar(String avatar) {
        this.avatar = avatar;
    }

    public String getLevel() {
        return level;
    }

    public void setLevel(String level) {
        this.level = level;
    }

    public List<Standard> getStandards() {
        return standards;
    }

    public void setStandards(List<Standard> standards) {
        this.standards = standards;
    }
}
