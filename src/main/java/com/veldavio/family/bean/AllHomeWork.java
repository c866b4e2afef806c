/*
 * Serializable Jackson bean that groups a list of Homework entries with a begin date string, an
 * end date string and a date alias. Unknown JSON fields are skipped, and the date values are kept
 * as the raw strings received.
 */
package com.veldavio.family.bean;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;

import java.io.Serializable;
import java.util.List;

@JsonIgnoreProperties(ignoreUnknown = true)
public class AllHomeWork implements Serializable {

    private String hwBeginDate;
    private String hwEndDate;
    private String dateAlias;
    /**
     * Holds the given list reference as is, and stays null if the JSON has no such key.
     */
    private List<Homework> homeworkList;

    public String getHwBeginDate() {
        return hwBeginDate;
    }

    public void setHwBeginDate(String hwBeginDate) {
        this.hwBeginDate = hwBeginDate;
    }

    public String getHwEndDate() {
        return hwEndDate;
    }

    public void setHwEndDate(String hwEndDate) {
        this.hwEndDate = hwEndDate;
    }

    public String getDateAlias() {
        return dateAlias;
    }

    public void setDateAlias(String dateAlias) {
        this.dateAlias = dateAlias;
    }

    public List<Homework> getHomeworkList() {
        return homeworkList;
    }

    public void setHomeworkList(List<Homework> homeworkList) {
        this.homeworkList = homeworkList;
    }
}
