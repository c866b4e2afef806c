/*
 * Groups the School entries of one city, read from JSON together with the city name and code. Each
 * nested School is parsed with the same rule that skips unknown keys.
 */
package com.veldavio.family.bean;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;

import java.util.List;

@JsonIgnoreProperties(ignoreUnknown = true)
public class SchoolList {
    private String city;
    private String cityCode;
    /**
     * Null when the JSON has no schoolList key.
     */
    private List<School> schoolList;

    public String getCity() {
        return city;
    }

    public void setCity(String city) {
        this.city = city;
    }

    public String getCityCode() {
        return cityCode;
    }

    public void setCityCode(String cityCode) {
        this.cityCode = cityCode;
    }

    public List<School> getSchoolList() {
        return schoolList;
    }

    public void setSchoolList(List<School> schoolList) {
        this.schoolList = schoolList;
    }
}
