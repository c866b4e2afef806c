/*
 * Jackson bean for one calendar cell: a day string, where hasDay is false for null or empty
 * values, and a State relative to today that defaults to TODAY.
 */
package com.veldavio.family.bean;

import android.text.TextUtils;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;

@JsonIgnoreProperties(ignoreUnknown = true)
public class CalendarDay {
    private String day;
    private State state = State.TODAY;

    public String getDay() {
        return day;
    }

    public void setDay(String day) {
        this.day = day;
    }

    public boolean hasDay() {
        return !TextUtils.isEmpty(day);
    }

    public State getState() {
        return state;
    }

    public void setState(State state) {
        this.state = state;
    }

    public enum State {
        BEFORE, TODAY, AFTER
    }
}
