/*
 * Part of the backend stand-in (see Backend): habit tasks (take, finish a day), week tasks (list, submit or edit the
 * week's log) and reported shares, which give the child red flowers.
 */
package com.veldavio.family.backend;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.node.ArrayNode;
import com.fasterxml.jackson.databind.node.ObjectNode;

import java.time.LocalDate;
import java.util.List;

final class Tasks {

    /** Red flowers for a day of a habit task done, and for the first share of a week task or a question. */
    static final int DAY_FLOWERS = 1;
    static final int SHARE_FLOWERS = 1;

    private Tasks() {
    }

    static void register(Backend b) {
        b.route("GET", "/v1/app/task/list", Tasks::loveTasks);
        b.route("POST", "/v1/app/task", Tasks::takeTask);
        b.route("POST", "/v1/app/task/status", Tasks::finishToday);
        b.route("GET", "/v1/app/week/task/list", Tasks::weekTasks);
        b.route("PUT", "/v1/app/week/task/log", Tasks::weekTaskLog);
        b.route("POST", "/v1/app/share/status", Tasks::share);
    }

    /** A child's log of a habit task, or null when the child has not taken it. */
    static ObjectNode loveLog(State s, int childId, int taskId) {
        for (ObjectNode log : s.all("loveTaskLogs", "childId", childId)) {
            if (log.get("taskId").asInt() == taskId) {
                return log;
            }
        }
        return null;
    }

    static boolean doneOn(ObjectNode log, String day) {
        for (JsonNode done : log.get("doneDates")) {
            if (done.asText().equals(day)) {
                return true;
            }
        }
        return false;
    }

    /** Days done up to and including the day given, as "第n/m天". */
    static String index(ObjectNode log, ObjectNode task, String day) {
        int n = 0;
        for (JsonNode done : log.get("doneDates")) {
            n += done.asText().compareTo(day) <= 0 ? 1 : 0;
        }
        return "第" + n + "/" + task.get("days").asInt() + "天";
    }

    static boolean finished(ObjectNode log, ObjectNode task) {
        return log.get("doneDates").size() >= task.get("days").asInt();
    }

    /** LoveTaskList groups PROCESSING, NEW and FINISHED, each with its LoveTask entries. */
    private static Object loveTasks(Call c) {
        int childId = c.childOfQuery().get("childId").asInt();
        String today = State.day(State.today());
        ArrayNode processing = Backend.JSON.createArrayNode();
        ArrayNode fresh = Backend.JSON.createArrayNode();
        ArrayNode finished = Backend.JSON.createArrayNode();
        for (ObjectNode task : c.state.rows("loveTasks")) {
            ObjectNode log = loveLog(c.state, childId, task.get("taskId").asInt());
            ObjectNode item = Backend.JSON.createObjectNode();
            item.set("taskId", task.get("taskId"));
            item.set("name", task.get("name"));
            item.set("desc", task.get("desc"));
            item.put("index", log == null ? "" : index(log, task, today));
            item.put("todayStatus", log != null && doneOn(log, today));
            JsonNode dates = log == null ? null : log.get("doneDates");
            item.put("finishDate", log != null && finished(log, task) ? dates.get(dates.size() - 1).asText() : "");
            (log == null ? fresh : finished(log, task) ? finished : processing).add(item);
        }
        ArrayNode groups = Backend.JSON.createArrayNode();
        groups.addObject().put("taskStatus", "PROCESSING").set("tasks", processing);
        groups.addObject().put("taskStatus", "NEW").set("tasks", fresh);
        groups.addObject().put("taskStatus", "FINISHED").set("tasks", finished);
        return groups;
    }

    private static ObjectNode loveTask(Call c) {
        ObjectNode task = c.state.find("loveTasks", "taskId", c.num("taskId"));
        if (task == null) {
            throw new Refused("任务不存在");
        }
        return task;
    }

    /** Takes a new habit task. */
    private static Object takeTask(Call c) {
        int childId = c.child(c.num("childId")).get("childId").asInt();
        ObjectNode task = loveTask(c);
        if (loveLog(c.state, childId, task.get("taskId").asInt()) != null) {
            throw new Refused("已经领取过该任务");
        }
        ObjectNode log = c.state.add("loveTaskLogs", Backend.JSON.createObjectNode());
        log.put("childId", childId);
        log.set("taskId", task.get("taskId"));
        log.put("takenDate", State.day(State.today()));
        log.putArray("doneDates");
        return null;
    }

    /** Marks today done on a task in progress; each day done gives the child a red flower. */
    private static Object finishToday(Call c) {
        ObjectNode child = c.child(c.num("childId"));
        ObjectNode task = loveTask(c);
        ObjectNode log = loveLog(c.state, child.get("childId").asInt(), task.get("taskId").asInt());
        String today = State.day(State.today());
        if (log == null) {
            throw new Refused("请先领取该任务");
        } else if (finished(log, task)) {
            throw new Refused("该任务已经完成");
        } else if (doneOn(log, today)) {
            throw new Refused("今天的任务已经完成了");
        }
        ((ArrayNode) log.get("doneDates")).add(today);
        child.put("score", child.get("score").asInt() + DAY_FLOWERS);
        return null;
    }

    /** The week task whose week holds today. */
    static ObjectNode currentWeekTask(State s) {
        LocalDate today = State.today();
        for (ObjectNode task : s.rows("weekTasks")) {
            if (!State.date(task.get("beginDate").asText()).isAfter(today)
                    && !State.date(task.get("endDate").asText()).isBefore(today)) {
                return task;
            }
        }
        return null;
    }

    /** A child's log of a week task, or null. */
    static ObjectNode weekLog(State s, int childId, int taskId) {
        for (ObjectNode log : s.all("weekTaskLogs", "childId", childId)) {
            if (log.get("taskId").asInt() == taskId) {
                return log;
            }
        }
        return null;
    }

    /** WeekTask: a week's task with the child's log; status FINISHED with a log, else PROCESSING or UNFINISHED. */
    static ObjectNode weekTaskView(State s, ObjectNode task, int childId) {
        ObjectNode log = weekLog(s, childId, task.get("taskId").asInt());
        boolean current = !State.date(task.get("endDate").asText()).isBefore(State.today());
        ObjectNode view = Backend.JSON.createObjectNode();
        for (String key : new String[]{"taskId", "name", "icon", "suggest", "significance", "beginDate", "endDate"}) {
            view.set(key, task.get(key));
        }
        view.put("taskLogId", log == null ? "0" : log.get("taskLogId").asText());
        view.put("status", log != null ? "FINISHED" : current ? "PROCESSING" : "UNFINISHED");
        view.put("detail", log == null ? "" : log.get("detail").asText());
        view.put("splendid", log == null ? "" : log.get("splendid").asText());
        view.put("finishDate", log == null ? "" : log.get("finishDate").asText());
        return view;
    }

    /** The week tasks up to this week's, newest first. */
    private static Object weekTasks(Call c) {
        int childId = c.childOfQuery().get("childId").asInt();
        List<ObjectNode> tasks = c.state.rows("weekTasks");
        tasks.sort((a, b) -> b.get("beginDate").asText().compareTo(a.get("beginDate").asText()));
        ArrayNode list = Backend.JSON.createArrayNode();
        for (ObjectNode task : tasks) {
            if (!State.date(task.get("beginDate").asText()).isAfter(State.today())) {
                list.add(weekTaskView(c.state, task, childId));
            }
        }
        return list;
    }

    /** Submits this week's task (taskLogId "0") or edits the child's log of it. */
    private static Object weekTaskLog(Call c) {
        int childId = c.child(c.num("childId")).get("childId").asInt();
        ObjectNode task = c.state.find("weekTasks", "taskId", c.num("taskId"));
        if (task == null || State.date(task.get("beginDate").asText()).isAfter(State.today())) {
            throw new Refused("任务不存在");
        }
        if (c.text("detail").isEmpty()) {
            throw new Refused("请填写任务完成情况");
        }
        if (c.text("splendid").isEmpty()) {
            throw new Refused("请上传任务照片");
        }
        ObjectNode log = weekLog(c.state, childId, task.get("taskId").asInt());
        int taskLogId = c.text("taskLogId").isEmpty() ? 0 : c.num("taskLogId");
        if (taskLogId > 0 && (log == null || log.get("taskLogId").asInt() != taskLogId)) {
            throw new Refused("任务记录不存在");
        }
        if (log == null) {
            if (State.date(task.get("endDate").asText()).isBefore(State.today())) {
                throw new Refused("该任务已过期");
            }
            log = c.state.add("weekTaskLogs", Backend.JSON.createObjectNode());
            log.put("taskLogId", c.state.nextId("weekTaskLogs", "taskLogId"));
            log.put("childId", childId);
            log.set("taskId", task.get("taskId"));
        }
        log.put("detail", c.text("detail"));
        log.put("splendid", c.text("splendid"));
        log.put("finishDate", State.day(State.today()));
        return weekTaskView(c.state, task, childId);
    }

    /** A reported share: the first share of a week task or a question gives the child red flowers. */
    private static Object share(Call c) {
        ObjectNode child;
        try {
            child = c.child(c.num("studentId"));
        } catch (Refused r) {
            // The app reads resultData as a number.
            throw new Refused(r.getMessage(), r.code, 0);
        }
        String type = c.text("type");
        int shareId = c.num("shareId");
        boolean known = "TASK".equals(type) ? c.state.find("weekTasks", "taskId", shareId) != null
                : "QUESTION".equals(type) && c.state.find("questions", "questionId", shareId) != null;
        if (!known) {
            throw new Refused("分享的内容不存在", "", 0);
        }
        int childId = child.get("childId").asInt();
        boolean first = true;
        for (ObjectNode share : c.state.all("shares", "studentId", childId)) {
            first &= !(share.get("type").asText().equals(type) && share.get("shareId").asInt() == shareId);
        }
        ObjectNode row = c.state.add("shares", Backend.JSON.createObjectNode());
        row.put("studentId", childId);
        row.put("type", type);
        row.put("shareId", shareId);
        row.put("time", State.now());
        int flowers = first ? SHARE_FLOWERS : 0;
        child.put("score", child.get("score").asInt() + flowers);
        return flowers;
    }
}
