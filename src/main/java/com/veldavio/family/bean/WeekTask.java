/*
 * Describes one weekly task as read from JSON: id, submission log id, name, icon, date range,
 * status, texts, finish date and packed picture urls. Status and taskLogId are plain text with
 * fixed marker values, compared with equals. Unknown keys are skipped, and missing ones leave 0 or
 * null.
 */
package com.veldavio.family.bean;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;

@JsonIgnoreProperties(ignoreUnknown = true)
public class WeekTask {
    /**
     * Defaults to 0 when the JSON lacks taskId.
     */
    private int taskId;
    /**
     * Treat both null and equals("0") as not submitted; checking only one of them misses the other
     * case.
     */
    private String taskLogId;//null or "0" until the task is first submitted
    private String name;
    private String icon;
    /**
     * A fixed-width date text, so two such strings compare in date order with compareTo, and
     * SimpleDateFormat("yyyy-MM-dd") parses it.
     */
    private String beginDate;//yyyy-MM-dd
    private String endDate;//yyyy-MM-dd
    /**
     * Compare with equals; any other text is stored unchanged.
     */
    private String status;//"PROCESSING", "UNFINISHED" or "FINISHED"
    private String suggest;
    private String significance;
    private String finishDate;
    private String detail;
    /**
     * Split on ";" for each url, so "a.jpg;b.jpg" gives two.
     */
    private String splendid;//urls joined with ";"

    public int getTaskId() {
        return taskId;
    }

    public void setTaskId(int taskId) {
        this.taskId = taskId;
    }

    public String getTaskLogId() {
        return taskLogId;
    }

    public void setTaskLogId(String taskLogId) {
        this.taskLogId = taskLogId;
    }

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

    public String getBeginDate() {
        return beginDate;
    }

    public void setBeginDate(String beginDate) {
        this.beginDate = beginDate;
    }

    public String getEndDate() {
        return endDate;
    }

    public void setEndDate(String endDate) {
        this.endDate = endDate;
    }

    public String getStatus() {
        return status;
    }

    public void setStatus(String status) {
        this.status = status;
    }

    public String getSuggest() {
        return suggest;
    }

    public void setSuggest(String suggest) {
        this.suggest = suggest;
    }

    public String getSignificance() {
        return significance;
    }

    public void setSignificance(String significance) {
        this.significance = significance;
    }

    public String getFinishDate() {
        return finishDate;
    }

    public void setFinishDate(String finishDate) {
        this.finishDate = finishDate;
    }

    public String getDetail() {
        return detail;
    }

    public void setDetail(String detail) {
        this.detail = detail;
    }

    public String getSplendid() {
        return splendid;
    }

    public void setSplendid(String splendid) {
        this.splendid = splendid;
    }
}
