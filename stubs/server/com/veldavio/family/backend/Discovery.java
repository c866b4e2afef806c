/*
 * Part of the backend stand-in (see Backend): the activity tab and discovery. Activity posters, class circle, the
 * class's week-task results with likes and comments, classmates' habit tasks of a day, flower rankings, seats,
 * the class phonebook, and clubs (list, apply, moments).
 */
package com.veldavio.family.backend;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.node.ArrayNode;
import com.fasterxml.jackson.databind.node.ObjectNode;

import java.time.LocalDate;
import java.time.format.DateTimeFormatter;
import java.time.format.DateTimeParseException;
import java.util.ArrayList;
import java.util.List;

final class Discovery {

    private static final DateTimeFormatter PICKED_DAY = DateTimeFormatter.ofPattern("yyyy-M-d");

    private Discovery() {
    }

    static void register(Backend b) {
        b.route("GET", "/debug/v2/app/activity/list", Discovery::activities);
        b.route("GET", "/v1/app/discover", Discovery::classCircle);
        b.route("GET", "/v1/app/discover/week/finish", Discovery::classWeekTask);
        b.route("POST", "/v1/app/discover/week/favor", Discovery::favor);
        b.route("POST", "/v1/app/discover/week/comment", Discovery::comment);
        b.route("GET", "/v1/app/discover/today/task", Discovery::todayTasks);
        b.route("GET", "/v1/app/discover/score/rank", Discovery::rank);
        b.route("GET", "/v1/app/discover/seat", c -> objectOrEmpty(c, Discovery::seats));
        b.route("GET", "/v1/app/discover/class/phonebook", c -> objectOrEmpty(c, Discovery::phonebook));
        b.route("GET", "/v1/app/discover/club/list", Discovery::clubs);
        b.route("POST", "/v1/app/discover/club/apply", Discovery::applyClub);
        b.route("GET", "/v1/app/discover/club/moment", Discovery::moments);
    }

    /** For calls whose resultData the app reads as an object whenever it is not empty: refusals carry "". */
    private static Object objectOrEmpty(Call c, Backend.Route route) throws Exception {
        try {
            return route.answer(c);
        } catch (Refused r) {
            throw new Refused(r.getMessage(), r.code, "");
        }
    }

    private static Object activities(Call c) {
        c.account();
        ArrayNode list = Backend.JSON.createArrayNode();
        for (ObjectNode activity : c.state.rows("activities")) {
            ObjectNode item = list.addObject();
            item.set("activityId", activity.get("activityId"));
            item.set("activity", activity.get("activity"));
            item.set("poster", activity.get("poster"));
            item.put("linkUrl", Pages.ACTIVITY + activity.get("activityId").asInt());
        }
        return list;
    }

    /** Classmates sorted by red flowers, most first. */
    private static List<ObjectNode> ranking(State s, int clazzId) {
        List<ObjectNode> children = s.classmates(clazzId);
        children.sort((a, b) -> b.get("score").asInt() - a.get("score").asInt());
        return children;
    }

    /** Children of the class who finished habit tasks on that day. */
    private static List<ObjectNode> doneOn(State s, int clazzId, String day) {
        List<ObjectNode> children = new ArrayList<>();
        for (ObjectNode child : s.classmates(clazzId)) {
            for (ObjectNode log : s.all("loveTaskLogs", "childId", child.get("childId").asInt())) {
                if (Tasks.doneOn(log, day)) {
                    children.add(child);
                    break;
                }
            }
        }
        return children;
    }

    /** TaskFinishDetail: how many of the class and who. */
    private static ObjectNode finishers(State s, List<ObjectNode> children, int classSize) {
        ObjectNode detail = Backend.JSON.createObjectNode();
        detail.put("finishCount", children.size() + "/" + classSize);
        ArrayNode users = detail.putArray("userInfo");
        for (ObjectNode child : children) {
            users.add(s.person(child));
        }
        return detail;
    }

    private static Object classCircle(Call c) {
        int clazzId = c.childOfQuery().get("clazzId").asInt();
        ObjectNode circle = Backend.JSON.createObjectNode();
        circle.set("classPhoto", c.state.clazz(clazzId).get("classPhoto"));
        ObjectNode latest = null;
        for (ObjectNode announcement : c.state.all("announcements", "clazzId", clazzId)) {
            if (latest == null || announcement.get("announceId").asInt() > latest.get("announceId").asInt()) {
                latest = announcement;
            }
        }
        if (latest == null) {
            circle.putNull("announcement");
        } else {
            circle.putObject("announcement").set("name", latest.get("message"));
        }
        List<ObjectNode> ranking = ranking(c.state, clazzId);
        if (ranking.isEmpty()) {
            circle.putNull("top");
        } else {
            circle.set("top", c.state.person(ranking.get(0)).put("score", ranking.get(0).get("score").asInt()));
        }
        List<ObjectNode> weekDone = new ArrayList<>();
        ObjectNode week = Tasks.currentWeekTask(c.state);
        for (ObjectNode child : c.state.classmates(clazzId)) {
            if (week != null && Tasks.weekLog(c.state, child.get("childId").asInt(), week.get("taskId").asInt()) != null) {
                weekDone.add(child);
            }
        }
        int size = c.state.classmates(clazzId).size();
        circle.set("weekTask", finishers(c.state, weekDone, size));
        circle.set("familyTask", finishers(c.state, doneOn(c.state, clazzId, State.day(State.today())), size));
        return circle;
    }

    /** ClassWeekTask: this week's task and the class's logs of it, newest first. */
    private static Object classWeekTask(Call c) {
        ObjectNode viewer = c.childOfQuery();
        int viewerId = viewer.get("childId").asInt();
        ObjectNode week = Tasks.currentWeekTask(c.state);
        if (week == null) {
            return null;
        }
        ObjectNode result = Backend.JSON.createObjectNode();
        result.set("taskIcon", week.get("icon"));
        result.set("taskName", week.get("name"));
        List<ObjectNode> logs = new ArrayList<>();
        for (ObjectNode child : c.state.classmates(viewer.get("clazzId").asInt())) {
            ObjectNode log = Tasks.weekLog(c.state, child.get("childId").asInt(), week.get("taskId").asInt());
            if (log != null) {
                logs.add(log);
            }
        }
        logs.sort((a, b) -> {
            int byDate = b.get("finishDate").asText().compareTo(a.get("finishDate").asText());
            return byDate != 0 ? byDate : b.get("taskLogId").asInt() - a.get("taskLogId").asInt();
        });
        ArrayNode list = result.putArray("taskLogs");
        for (ObjectNode log : logs) {
            int taskLogId = log.get("taskLogId").asInt();
            ObjectNode item = c.state.person(c.state.find("children", "childId", log.get("childId").asInt()));
            item.put("taskLogId", taskLogId);
            item.set("detail", log.get("detail"));
            item.set("finishDate", log.get("finishDate"));
            item.set("splendid", log.get("splendid"));
            List<ObjectNode> favors = c.state.all("weekTaskFavors", "taskLogId", taskLogId);
            item.put("favor", favors.size());
            item.put("favorStatus", favorOf(c.state, taskLogId, viewerId) != null);
            ArrayNode names = item.putArray("favorNames");
            for (ObjectNode favor : favors) {
                names.add(c.state.find("accounts", "accountId", favor.get("accountId").asInt()).get("nickname"));
            }
            ArrayNode comments = item.putArray("comments");
            for (ObjectNode comment : c.state.all("weekTaskComments", "taskLogId", taskLogId)) {
                ObjectNode entry = comments.addObject();
                entry.set("nickname",
                        c.state.find("accounts", "accountId", comment.get("accountId").asInt()).get("nickname"));
                entry.set("comment", comment.get("comment"));
            }
            list.add(item);
        }
        return result;
    }

    private static ObjectNode favorOf(State s, int taskLogId, int childId) {
        for (ObjectNode favor : s.all("weekTaskFavors", "taskLogId", taskLogId)) {
            if (favor.get("childId").asInt() == childId) {
                return favor;
            }
        }
        return null;
    }

    /** A week-task log of the viewer's class. */
    private static ObjectNode classLog(Call c, ObjectNode viewer) {
        ObjectNode log = c.state.find("weekTaskLogs", "taskLogId", c.num("taskLogId"));
        if (log == null || c.state.find("children", "childId", log.get("childId").asInt()).get("clazzId").asInt()
                != viewer.get("clazzId").asInt()) {
            throw new Refused("任务记录不存在");
        }
        return log;
    }

    /** Sets whether the viewing child likes a log (favorStatus is the new state). */
    private static Object favor(Call c) {
        ObjectNode viewer = c.child(c.num("childId"));
        int taskLogId = classLog(c, viewer).get("taskLogId").asInt();
        ObjectNode favor = favorOf(c.state, taskLogId, viewer.get("childId").asInt());
        if (c.flag("favorStatus") && favor == null) {
            favor = c.state.add("weekTaskFavors", Backend.JSON.createObjectNode());
            favor.put("taskLogId", taskLogId);
            favor.set("childId", viewer.get("childId"));
            favor.set("accountId", c.account().get("accountId"));
        } else if (!c.flag("favorStatus") && favor != null) {
            c.state.remove("weekTaskFavors", favor);
        }
        return null;
    }

    private static Object comment(Call c) {
        ObjectNode viewer = c.child(c.num("childId"));
        ObjectNode log = classLog(c, viewer);
        if (c.text("comment").isEmpty()) {
            throw new Refused("评论内容不能为空");
        }
        ObjectNode comment = Backend.JSON.createObjectNode();
        comment.put("commentId", c.state.nextId("weekTaskComments", "commentId"));
        comment.set("taskLogId", log.get("taskLogId"));
        comment.set("childId", viewer.get("childId"));
        comment.set("accountId", c.account().get("accountId"));
        comment.put("comment", c.text("comment"));
        comment.put("commentTime", State.now());
        c.state.add("weekTaskComments", comment);
        return null;
    }

    /** TodayFinishTask list: classmates who did habit tasks on the day ("" for today, else "yyyy-M-d"). */
    private static Object todayTasks(Call c) {
        ObjectNode viewer = c.childOfQuery();
        String day;
        try {
            day = c.q("today").isEmpty() ? State.day(State.today()) : State.day(LocalDate.parse(c.q("today"), PICKED_DAY));
        } catch (DateTimeParseException e) {
            throw new Refused("日期格式不正确");
        }
        ArrayNode list = Backend.JSON.createArrayNode();
        for (ObjectNode child : doneOn(c.state, viewer.get("clazzId").asInt(), day)) {
            ObjectNode item = c.state.person(child);
            ArrayNode tasks = item.putArray("familyTask");
            for (ObjectNode log : c.state.all("loveTaskLogs", "childId", child.get("childId").asInt())) {
                if (Tasks.doneOn(log, day)) {
                    ObjectNode task = c.state.find("loveTasks", "taskId", log.get("taskId").asInt());
                    ObjectNode entry = tasks.addObject();
                    entry.set("taskId", task.get("taskId"));
                    entry.set("name", task.get("name"));
                    entry.put("index", Tasks.index(log, task, day));
                }
            }
            list.add(item);
        }
        return list;
    }

    /**
     * With childId: {myself, rankList} of Rank (equal scores share a rank). Without: the class's UserIntegral list,
     * for the account's first reviewed child.
     */
    private static Object rank(Call c) throws Exception {
        if (!c.has("childId")) {
            ArrayNode list = Backend.JSON.createArrayNode();
            for (ObjectNode child : ranking(c.state, c.childOfQueryOrFirst().get("clazzId").asInt())) {
                list.add(c.state.person(child).put("score", child.get("score").asInt()));
            }
            return list;
        }
        return objectOrEmpty(c, call -> {
            ObjectNode viewer = call.childOfQuery();
            ObjectNode result = Backend.JSON.createObjectNode();
            ArrayNode list = result.putArray("rankList");
            int rank = 0;
            int lastScore = Integer.MIN_VALUE;
            List<ObjectNode> ranking = ranking(call.state, viewer.get("clazzId").asInt());
            for (int i = 0; i < ranking.size(); i++) {
                ObjectNode child = ranking.get(i);
                int score = child.get("score").asInt();
                rank = score == lastScore ? rank : i + 1;
                lastScore = score;
                ObjectNode item = call.state.person(child);
                item.put("rank", rank);
                item.put("score", score);
                list.add(item);
                if (child == viewer) {
                    result.set("myself", item);
                }
            }
            return result;
        });
    }

    /** The class's seats in rows; "NONE" marks an empty seat, myself the child asked about. */
    private static Object seats(Call c) {
        ObjectNode viewer = c.childOfQuery();
        ObjectNode clazz = c.state.clazz(viewer.get("clazzId").asInt());
        ObjectNode result = Backend.JSON.createObjectNode();
        result.set("columnNum", clazz.get("columnNum"));
        ArrayNode seats = result.putArray("seats");
        int students = 0;
        for (JsonNode seat : clazz.get("seats")) {
            ObjectNode child = c.state.find("children", "childId", seat.asInt());
            ObjectNode item = seats.addObject();
            item.put("myself", child == viewer);
            item.put("studentName", child == null ? "NONE" : child.get("childName").asText());
            item.put("score", child == null ? 0 : child.get("score").asInt());
            item.put("avatar", child == null ? "" : child.get("avatar").asText());
            students += child == null ? 0 : 1;
        }
        result.put("studentNum", students);
        return result;
    }

    /** Teachers of the class (courses, head teacher) and the parents of its children. */
    private static Object phonebook(Call c) {
        int clazzId = c.childOfQueryOrFirst().get("clazzId").asInt();
        ObjectNode result = Backend.JSON.createObjectNode();
        ArrayNode teachers = result.putArray("teachers");
        for (ObjectNode teacher : c.state.rows("teachers")) {
            ArrayNode courses = Backend.JSON.createArrayNode();
            boolean head = false;
            for (JsonNode taught : teacher.get("classes")) {
                if (taught.get("clazzId").asInt() == clazzId) {
                    courses.add(taught.get("course"));
                    head |= taught.get("headteacher").asBoolean();
                }
            }
            if (courses.size() > 0) {
                ObjectNode item = teachers.addObject();
                item.set("accountId", teacher.get("teacherId"));
                item.set("nickname", teacher.get("teacher"));
                item.set("avatar", teacher.get("avatar"));
                item.set("phoneNumber", teacher.get("phoneNumber"));
                item.set("course", courses);
                item.put("headteacher", head);
                item.set("hxChat", teacher.get("hxChat"));
            }
        }
        ArrayNode parents = result.putArray("classmates");
        for (ObjectNode child : c.state.classmates(clazzId)) {
            for (ObjectNode link : c.state.all("links", "childId", child.get("childId").asInt())) {
                if ("PASS".equals(link.get("checkStatus").asText())) {
                    ObjectNode account = c.state.find("accounts", "accountId", link.get("accountId").asInt());
                    ObjectNode item = parents.addObject();
                    item.set("accountId", account.get("accountId"));
                    item.set("nickname", account.get("nickname"));
                    item.set("avatar", account.get("defaultAvatar"));
                    item.set("phoneNumber", account.get("phoneNumber"));
                    item.set("hxChat", account.get("phoneNumber"));
                }
            }
        }
        return result;
    }

    private static String memberStatus(State s, int clubId, int childId) {
        for (ObjectNode member : s.all("clubMembers", "clubId", clubId)) {
            if (member.get("childId").asInt() == childId) {
                return member.get("joinStatus").asText();
            }
        }
        return "NONE";
    }

    /** Why the child may not apply: wrong grade, or a club joined or applied for at the same time; else "". */
    private static String conflict(State s, ObjectNode club, ObjectNode child) {
        int gradeId = s.clazz(child.get("clazzId").asInt()).get("gradeId").asInt();
        boolean gradeOk = false;
        for (JsonNode id : club.get("gradeIds")) {
            gradeOk |= id.asInt() == gradeId;
        }
        if (!gradeOk) {
            return "仅限" + grades(s, club) + "参加";
        }
        for (ObjectNode other : s.all("clubs", "schoolId", club.get("schoolId").asInt())) {
            if (other != club && !"NONE".equals(memberStatus(s, other.get("clubId").asInt(), child.get("childId").asInt()))
                    && other.get("weekdays").asText().equals(club.get("weekdays").asText())
                    && other.get("beginTime").asText().compareTo(club.get("endTime").asText()) < 0
                    && club.get("beginTime").asText().compareTo(other.get("endTime").asText()) < 0) {
                return "与" + other.get("clubName").asText() + "时间冲突";
            }
        }
        return "";
    }

    private static String grades(State s, ObjectNode club) {
        StringBuilder names = new StringBuilder();
        for (JsonNode id : club.get("gradeIds")) {
            names.append(names.length() > 0 ? "、" : "").append(s.find("grades", "gradeId", id.asInt()).get("grade").asText());
        }
        return names.toString();
    }

    /** Organization: a club as the child sees it. */
    private static ObjectNode club(State s, ObjectNode club, ObjectNode child) {
        int clubId = club.get("clubId").asInt();
        String status = memberStatus(s, clubId, child.get("childId").asInt());
        String conflict = "NONE".equals(status) ? conflict(s, club, child) : "";
        ObjectNode item = Backend.JSON.createObjectNode();
        for (String key : new String[]{"clubId", "clubName", "clubIcon", "weekdays", "beginTime", "endTime", "place",
                "desc", "attention"}) {
            item.set(key, club.get(key));
        }
        item.put("grades", grades(s, club));
        int members = 0;
        for (ObjectNode member : s.all("clubMembers", "clubId", clubId)) {
            members += "JOINED".equals(member.get("joinStatus").asText()) ? 1 : 0;
        }
        item.put("memberCount", members);
        item.put("joinStatus", status);
        item.put("allowStatus", "NONE".equals(status) && conflict.isEmpty());
        item.put("conflict", conflict);
        ArrayNode contact = item.putArray("contact");
        for (JsonNode teacherId : club.get("contact")) {
            contact.add(Home.teacher(s, teacherId.asInt()));
        }
        return item;
    }

    /** One page of the clubs of the child's school. */
    private static Object clubs(Call c) {
        ObjectNode child = c.childOfQuery();
        int pageNo = Math.max(1, c.qInt("pageNo"));
        int pageSize = Math.max(1, c.qInt("pageSize"));
        int schoolId = c.state.schoolOfClass(child.get("clazzId").asInt()).get("schoolId").asInt();
        List<ObjectNode> clubs = c.state.all("clubs", "schoolId", schoolId);
        ArrayNode page = Backend.JSON.createArrayNode();
        for (int i = (pageNo - 1) * pageSize; i < Math.min(clubs.size(), pageNo * pageSize); i++) {
            page.add(club(c.state, clubs.get(i), child));
        }
        return page;
    }

    /** Applies to join a club: the application waits for the school's approval. */
    private static Object applyClub(Call c) {
        ObjectNode child = c.child(c.num("childId"));
        ObjectNode club = c.state.find("clubs", "clubId", c.num("clubId"));
        if (club == null || club.get("schoolId").asInt()
                != c.state.schoolOfClass(child.get("clazzId").asInt()).get("schoolId").asInt()) {
            throw new Refused("社团不存在");
        }
        String status = memberStatus(c.state, club.get("clubId").asInt(), child.get("childId").asInt());
        if (!"NONE".equals(status)) {
            throw new Refused("WAIT".equals(status) ? "已经提交过申请,请等待审核" : "已经是该社团的成员");
        }
        String conflict = conflict(c.state, club, child);
        if (!conflict.isEmpty()) {
            throw new Refused(conflict);
        }
        ObjectNode member = c.state.add("clubMembers", Backend.JSON.createObjectNode());
        member.set("clubId", club.get("clubId"));
        member.set("childId", child.get("childId"));
        member.put("joinStatus", "WAIT");
        return null;
    }

    /** OrgPicture list of a club, newest first. */
    private static Object moments(Call c) {
        c.account();
        List<ObjectNode> moments = c.state.all("clubMoments", "clubId", c.qInt("clubId"));
        moments.sort((a, b) -> b.get("date").asText().compareTo(a.get("date").asText()));
        ArrayNode list = Backend.JSON.createArrayNode();
        for (ObjectNode moment : moments) {
            ObjectNode item = list.addObject();
            item.set("date", moment.get("date"));
            item.set("pictures", moment.get("pictures"));
        }
        return list;
    }
}
