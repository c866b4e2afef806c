/*
 * Jackson bean for one announcement whose read state is kept as a status string. isReaded is true
 * only for "READED", and setReaded writes either "READED" or "UNREADED". A new instance starts as
 * "UNREAD", which isReaded also treats as unread. clone builds a separate Announce carrying the
 * same values.
 */
package com.veldavio.family.bean;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;

@JsonIgnoreProperties(ignoreUnknown = true)
public class Announce {
    private int announceId;
    private String announceTime;
    private String message;
    private String announcer;//公告人
    private String announceIcon;
    private String status = "UNREAD";//已读:“READED”-true;未读:“UNREAD”-false

    public int getAnnounceId() {
        return announceId;
    }

    public void setAnnounceId(int announceId) {
        this.announceId = announceId;
    }

    public String getAnnounceTime() {
        return announceTime;
    }

    public void setAnnounceTime(String announceTime) {
        this.announceTime = announceTime;
    }

    public String getMessage() {
        return message;
    }

    public void setMessage(String message) {
        this.message = message;
    }

    public String getAnnouncer() {
        return announcer;
    }

    public void setAnnouncer(String announcer) {
        this.announcer = announcer;
    }

    public String getAnnounceIcon() {
        return announceIcon;
    }

    public void setAnnounceIcon(String announceIcon) {
        this.announceIcon = announceIcon;
    }

    public String getStatus() {
        return status;
    }

    public void setStatus(String status) {
        this.status = status;
    }

    public boolean isReaded() {
        // Any status other than exactly "READED", including null, counts as unread.
        return "READED".equals(status);
    }

    public void setReaded(boolean isRead) {
        status = isRead ? "READED" : "UNREADED";
    }

    @Override
    public Announce clone() {
        Announce announce = new Announce();
        announce.setAnnounceId(this.announceId);
        announce.setAnnounceIcon(this.announceIcon);
        announce.setAnnouncer(this.announcer);
        announce.setAnnounceTime(this.announceTime);
        announce.setMessage(this.message);
        announce.setStatus(this.status);
        return announce;
    }


}
