/*
 * Part of the backend stand-in (see Backend): the home screen and the me tab. Version check, badge counts,
 * announcements, school info, grow album (list, add the URL of a photo put to OSS, delete) and feedback.
 */
package com.veldavio.family.backend;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.node.ArrayNode;
import com.fasterxml.jackson.databind.node.ObjectNode;

import java.io.UnsupportedEncodingException;
import java.net.URLDecoder;
import java.time.LocalDate;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

final class Home {

    private Home() {
    }

    static void register(Backend b) {
        b.route("POST", "/v1/common/versions/update", Home::versionUpdate);
        b.route("GET", "/v1/task/count", Home::taskCount);
        b.route("GET", "/v1/account/announcement", Home::announcements);
        b.route("GET", "/v1/school/info", Home::schoolInfo);
        b.route("GET", "/v1/app/discover/album", Home::album);
        b.route("POST", "/v1/app/discover/album/upload", Home::addPhoto);
        b.route("DELETE", "/v1/app/discover/album/delete", Home::deletePhotos);
        b.route("POST", "/v1/account/feedback", Home::feedback);
    }

    /** Compares dotted version names by number ("1.0" equals "1.0.0"). */
    static int compareVersions(String a, String b) {
        String[] x = a.split("\\.");
        String[] y = b.split("\\.");
        for (int i = 0; i < Math.max(x.length, y.length); i++) {
            int p = i < x.length ? number(x[i]) : 0;
            int q = i < y.length ? number(y[i]) : 0;
            if (p != q) {
                return p < q ? -1 : 1;
            }
        }
        return 0;
    }

    private static int number(String part) {
        String digits = part.replaceAll("\\D.*", "");
        return digits.isEmpty() ? 0 : Integer.parseInt(digits);
    }

    /**
     * VersionInfo of the newest release when the client's version is older, else null. The update is forced when
     * any release between the client's and the newest is forced. A client that sends no version is not compared.
     */
    private static Object versionUpdate(Call c) {
        c.account();
        String current = c.text("versionCode");
        if (current.isEmpty()) {
            return null;
        }
        ObjectNode newest = null;
        boolean force = false;
        for (ObjectNode release : c.state.rows("versions")) {
            if (!release.path("packageName").asText().equals(c.text("packageName"))
                    || compareVersions(release.get("versionName").asText(), current) <= 0) {
                continue;
            }
            force |= release.path("forceUpdate").asBoolean();
            if (newest == null
                    || compareVersions(release.get("versionName").asText(), newest.get("versionName").asText()) > 0) {
                newest = release;
            }
        }
        if (newest == null) {
            return null;
        }
        ObjectNode info = Backend.JSON.createObjectNode();
        info.set("versionName", newest.get("versionName"));
        info.put("forceUpdate", force);
        info.set("updateLog", newest.get("updateLog"));
        info.set("market", newest.get("market"));
        info.set("downloadUrl", newest.get("downloadUrl"));
        return info;
    }

    /** The current week's task when the child has not done it yet, and the child's events of this week. */
    private static Object taskCount(Call c) {
        ObjectNode counts = Backend.JSON.createObjectNode();
        counts.put("taskCount", 0);
        counts.put("eventCount", 0);
        ObjectNode child;
        try {
            child = c.childOfQuery();
        } catch (Refused r) {
            throw new Refused(r.getMessage(), r.code, counts);
        }
        int childId = child.get("childId").asInt();
        ObjectNode week = Tasks.currentWeekTask(c.state);
        if (week != null && Tasks.weekLog(c.state, childId, week.get("taskId").asInt()) == null) {
            counts.put("taskCount", 1);
        }
        int events = 0;
        for (ObjectNode event : c.state.all("events", "childId", childId)) {
            if (!State.date(event.get("eventTime").asText()).isBefore(State.monday())) {
                events++;
            }
        }
        counts.put("eventCount", events);
        return counts;
    }

    /** The announcements of the child's class, newest first. */
    private static Object announcements(Call c) {
        int clazzId = c.childOfQuery().get("clazzId").asInt();
        List<ObjectNode> list = c.state.all("announcements", "clazzId", clazzId);
        list.sort((a, b) -> b.get("announceId").asInt() - a.get("announceId").asInt());
        ArrayNode result = Backend.JSON.createArrayNode();
        for (ObjectNode announcement : list) {
            ObjectNode item = result.addObject();
            for (String key : new String[]{"announceId", "announceTime", "message", "announcer", "announceIcon"}) {
                item.set(key, announcement.get(key));
            }
        }
        return result;
    }

    /** Teacher as the school page, the club page and the Q&A show them. */
    static ObjectNode teacher(State s, int teacherId) {
        ObjectNode teacher = s.find("teachers", "teacherId", teacherId);
        ObjectNode view = Backend.JSON.createObjectNode();
        for (String key : new String[]{"teacher", "avatar", "phoneNumber", "position", "introduce"}) {
            view.set(key, teacher.get(key));
        }
        return view;
    }

    private static Object schoolInfo(Call c) {
        c.account();
        ObjectNode school = c.state.find("schools", "schoolId", c.qInt("schoolId"));
        if (school == null) {
            throw new Refused("查询不到学校信息");
        }
        ObjectNode info = Backend.JSON.createObjectNode();
        for (String key : new String[]{"schoolId", "schoolCode", "school", "frontImage", "imageList", "level",
                "history", "location", "teachQuality"}) {
            info.set(key, school.get(key));
        }
        ArrayNode teachers = info.putArray("excellentTeachers");
        for (JsonNode teacherId : school.path("excellentTeachers")) {
            teachers.add(teacher(c.state, teacherId.asInt()));
        }
        return info;
    }

    /** The term a day falls in: February to July is the spring term, August to January the autumn term. */
    static String semester(LocalDate day) {
        int month = day.getMonthValue();
        if (month >= 2 && month <= 7) {
            return day.getYear() + "年春季学期";
        }
        return (month == 1 ? day.getYear() - 1 : day.getYear()) + "年秋季学期";
    }

    /** GlowAlbum groups: the child's photos by term, newest first. */
    private static Object album(Call c) {
        int childId = c.childOfQuery().get("childId").asInt();
        List<ObjectNode> photos = c.state.all("album", "childId", childId);
        photos.sort((a, b) -> {
            int byDate = b.get("uploadDate").asText().compareTo(a.get("uploadDate").asText());
            return byDate != 0 ? byDate : b.get("photoId").asInt() - a.get("photoId").asInt();
        });
        Map<String, ArrayNode> groups = new LinkedHashMap<>();
        for (ObjectNode photo : photos) {
            String term = semester(State.date(photo.get("uploadDate").asText()));
            if (!groups.containsKey(term)) {
                groups.put(term, Backend.JSON.createArrayNode());
            }
            ObjectNode item = groups.get(term).addObject();
            item.set("photoId", photo.get("photoId"));
            item.set("photo", photo.get("photo"));
            item.set("uploadDate", photo.get("uploadDate"));
        }
        ArrayNode result = Backend.JSON.createArrayNode();
        for (Map.Entry<String, ArrayNode> group : groups.entrySet()) {
            ObjectNode item = result.addObject();
            item.put("semester", group.getKey());
            item.set("photoList", group.getValue());
        }
        return result;
    }

    private static Object addPhoto(Call c) {
        ObjectNode child = c.child(c.num("childId"));
        String photo = c.text("photo");
        if (photo.isEmpty()) {
            throw new Refused("请选择要上传的照片");
        }
        ObjectNode row = Backend.JSON.createObjectNode();
        row.put("photoId", c.state.nextId("album", "photoId"));
        row.set("childId", child.get("childId"));
        row.put("photo", photo);
        row.put("uploadDate", State.day(State.today()));
        c.state.add("album", row);
        return null;
    }

    /** Deletes the photos named (ids joined by commas); all must belong to the caller's children. */
    private static Object deletePhotos(Call c) {
        int accountId = c.account().get("accountId").asInt();
        List<ObjectNode> doomed = new ArrayList<>();
        for (String id : c.q("photoId").split(",")) {
            ObjectNode photo;
            try {
                photo = c.state.find("album", "photoId", Integer.parseInt(id.trim()));
            } catch (NumberFormatException e) {
                photo = null;
            }
            if (photo == null || c.state.link(accountId, photo.get("childId").asInt()) == null) {
                throw new Refused("照片不存在");
            }
            doomed.add(photo);
        }
        for (ObjectNode photo : doomed) {
            c.state.remove("album", photo);
        }
        return null;
    }

    /** Keeps the suggestion, which the app sends URL-encoded. */
    private static Object feedback(Call c) {
        ObjectNode account = c.account();
        String suggestion;
        try {
            suggestion = URLDecoder.decode(c.text("suggestion"), "UTF-8").trim();
        } catch (IllegalArgumentException | UnsupportedEncodingException e) {
            suggestion = c.text("suggestion");
        }
        if (suggestion.isEmpty()) {
            throw new Refused("请填写反馈内容");
        }
        ObjectNode row = Backend.JSON.createObjectNode();
        row.set("accountId", account.get("accountId"));
        row.put("suggestion", suggestion);
        row.put("time", State.now());
        c.state.add("feedback", row);
        return null;
    }
}
