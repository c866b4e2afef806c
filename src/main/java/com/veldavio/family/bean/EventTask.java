/*
 * A Jackson bean for an event task as listed: its name and icon, plus the same time, place,
 * allegedPersonal, detail and suggest fields that EventDetail holds. Unknown JSON fields are
 * ignored and absent ones stay null.
 */
package com.veldavio.family.bean;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;

import java.util.List;

@JsonIgnoreProperties(ignoreUnknown = true)
public class EventTask {
    private String name;
    private String icon;
    /**
     * Kept as the server's string and not parsed here.
     */
    private String eventTime;
    private String eventAddr;
    private String allegedPersonal;
    private String detail;
    /**
     * The same EventSuggest type as in EventDetail's list, so suggestions can move between the two
     * unchanged.
     */
    private List<EventSuggest> suggest;

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getIcon() {
        return icon;
    }

    public void setIcon(String icon) {
        this.icon = icon;
    }

    public String getEventTime() {
        return eventTime;
    }

    public void setEventTime(String eventTime) {
        this.eventTime = eventTime;
    }

    public String getEventAddr() {
        return eventAddr;
    }

    public void setEventAddr(String eventAddr) {
        this.eventAddr = eventAddr;
    }

    public String getAllegedPersonal() {
        return allegedPersonal;
    }

    public void setAllegedPersonal(String allegedPersonal) {
        this.allegedPersonal = allegedPersonal;
    }

    public String getDetail() {
        return detail;
    }

    public void setDetail(String detail) {
        this.detail = detail;
    }

    public List<EventSuggest> getSuggest() {
        return suggest;
    }

    public void setSuggest(List<EventSuggest> suggest) {
        this.suggest = suggest;
    }
}
