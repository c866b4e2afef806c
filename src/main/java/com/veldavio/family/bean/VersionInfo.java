/*
 * Holds update information read from JSON: store package names, a force flag, an update log and a
 * download url.
 */
package com.veldavio.family.bean;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;

@JsonIgnoreProperties(ignoreUnknown = true)
public class VersionInfo {
    /**
     * Split on ";" for each package name, so "a.b;c.d" yields two.
     */
    private String market;//package names of app stores joined with ";"
    /**
     * False when the JSON omits forceUpdate.
     */
    private boolean forceUpdate;
    private String updateLog;
    private String downloadUrl;

    public String getMarket() {
        return market;
    }

    public void setMarket(String market) {
        this.market = market;
    }

    public boolean isForceUpdate() {
        return forceUpdate;
    }

    public void setForceUpdate(boolean forceUpdate) {
        this.forceUpdate = forceUpdate;
    }

    public String getUpdateLog() {
        return updateLog;
    }

    public void setUpdateLog(String updateLog) {
        this.updateLog = updateLog;
    }

    public String getDownloadUrl() {
        return downloadUrl;
    }

    public void setDownloadUrl(String downloadUrl) {
        this.downloadUrl = downloadUrl;
    }
}
