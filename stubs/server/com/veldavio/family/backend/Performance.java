/*
 * Part of the backend stand-in (see Backend): the performance tab and events. Behaviour cards by week, homework by
 * period with each question's done state for the child, marking homework done or not, the event list and detail.
 */
package com.veldavio.family.backend;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.node.ArrayNode;
import com.fasterxml.jackson.databind.node.ObjectNode;

import java.time.LocalDate;
import java.time.format.DateTimeFormatter;
import java.time.format.DateTimeParseException;
import java.util.List;

final class Performance {

    private static final DateTimeFormatter MONTH_DAY = DateTimeFormatter.ofPattern("MM.dd");

    private Performance() {
    }

    static void register(Backend b) {
        b.route("GET", "/v3/app/behavior", Performance::behavior);
        b.route("GET", "/v3/app/homework", Performance::homework);
        b.route("POST", "/v3/app/homework/status", Performance::homeworkStatus);
        b.route("GET", "/v1/app/event/list", Performance::events);
        b.route("GET", "/v1/app/event/detail", Performance::eventDetail);
    }

    /** Behaviour cards, oldest week first, and the homework of the current period (or null). */
    private static Object behavior(Call c) {
        ObjectNode child;
        try {
            child = c.childOfQuery();
        } catch (Refused r) {
            // The app reads resultData as an object when it is not empty, before it looks at the status.
            throw new Refused(r.getMessage(), r.code, "");
        }
        int childId = child.get("childId").asInt();
        List<ObjectNode> weeks = c.state.all("behaviors", "childId", childId);
        weeks.sort((a, b) -> a.get("weekOffset").asInt() - b.get("weekOffset").asInt());
        ObjectNode result = Backend.JSON.createObjectNode();
        ArrayNode cards = result.putArray("behavior");
        for (ObjectNode week : weeks) {
            int offset = week.get("weekOffset").asInt();
            LocalDate monday = State.monday().plusWeeks(offset);
            ObjectNode card = cards.addObject();
            card.put("week", offset == 0 ? "本周" : offset == -1 ? "上周" : (-offset) + "周前");
            card.put("range", monday.format(MONTH_DAY) + "-" + monday.plusDays(6).format(MONTH_DAY));
            card.set("avatar", child.get("avatar"));
            card.set("level", week.get("level"));
            card.set("standards", week.get("standards"));
        }
        // The period that holds today, else the one that began last before today.
        LocalDate today = State.today();
        List<ObjectNode> periods = c.state.all("homework", "clazzId", child.get("clazzId").asInt());
        ObjectNode current = null;
        for (ObjectNode period : periods) {
            if (holdsToday(period, today)) {
                current = period;
            }
        }
        for (ObjectNode period : periods) {
            if (!holdsToday(current, today) && !beginOf(period).isAfter(today)
                    && (current == null || beginOf(period).isAfter(beginOf(current)))) {
                current = period;
            }
        }
        result.set("homework", current == null ? null : period(c.state, current, childId));
        return result;
    }

    private static LocalDate beginOf(ObjectNode period) {
        return State.date(period.get("hwBeginDate").asText());
    }

    private static boolean holdsToday(ObjectNode period, LocalDate today) {
        return period != null && !beginOf(period).isAfter(today)
                && !State.date(period.get("hwEndDate").asText()).isBefore(today);
    }

    /** AllHomeWork: a period's homework with the child's done state of each question. */
    private static ObjectNode period(State s, ObjectNode period, int childId) {
        ObjectNode view = Backend.JSON.createObjectNode();
        view.set("hwBeginDate", period.get("hwBeginDate"));
        view.set("hwEndDate", period.get("hwEndDate"));
        view.set("dateAlias", period.get("dateAlias"));
        ArrayNode list = view.putArray("homeworkList");
        for (JsonNode course : period.get("homeworkList")) {
            ObjectNode item = list.addObject();
            item.set("course", course.get("course"));
            ArrayNode questions = item.putArray("question");
            for (JsonNode question : course.get("question")) {
                ObjectNode q = ((ObjectNode) question).deepCopy();
                q.put("finishStatus", done(s, childId, question.get("homeworkId").asInt()) != null);
                questions.add(q);
            }
        }
        return view;
    }

    private static ObjectNode done(State s, int childId, int homeworkId) {
        for (ObjectNode row : s.all("homeworkDone", "childId", childId)) {
            if (row.get("homeworkId").asInt() == homeworkId) {
                return row;
            }
        }
        return null;
    }

    /** The period of the child's class that began last before hwBeginDate, or null when there is none. */
    private static Object homework(Call c) {
        ObjectNode child = c.childOfQuery();
        LocalDate before;
        try {
            before = LocalDate.parse(c.q("hwBeginDate"), State.DAY);
        } catch (DateTimeParseException e) {
            throw new Refused("日期格式不正确");
        }
        ObjectNode found = null;
        for (ObjectNode period : c.state.all("homework", "clazzId", child.get("clazzId").asInt())) {
            LocalDate begin = beginOf(period);
            if (begin.isBefore(before) && (found == null || begin.isAfter(beginOf(found)))) {
                found = period;
            }
        }
        return found == null ? null : period(c.state, found, child.get("childId").asInt());
    }

    private static Object homeworkStatus(Call c) {
        ObjectNode child = c.child(c.num("childId"));
        int childId = child.get("childId").asInt();
        int homeworkId = c.num("homeworkId");
        boolean known = false;
        for (ObjectNode period : c.state.all("homework", "clazzId", child.get("clazzId").asInt())) {
            for (JsonNode course : period.get("homeworkList")) {
                for (JsonNode question : course.get("question")) {
                    known |= question.get("homeworkId").asInt() == homeworkId;
                }
            }
        }
        if (!known) {
            throw new Refused("作业不存在");
        }
        ObjectNode row = done(c.state, childId, homeworkId);
        if (c.flag("finishStatus") && row == null) {
            row = c.state.add("homeworkDone", Backend.JSON.createObjectNode());
            row.put("childId", childId);
            row.put("homeworkId", homeworkId);
        } else if (!c.flag("finishStatus") && row != null) {
            c.state.remove("homeworkDone", row);
        }
        return null;
    }

    /** EventTask list of the child, newest first. */
    private static Object events(Call c) {
        List<ObjectNode> events = c.state.all("events", "childId", c.childOfQuery().get("childId").asInt());
        events.sort((a, b) -> b.get("eventTime").asText().compareTo(a.get("eventTime").asText()));
        ArrayNode list = Backend.JSON.createArrayNode();
        for (ObjectNode event : events) {
            list.add(event.deepCopy());
        }
        return list;
    }

    private static Object eventDetail(Call c) {
        int accountId = c.account().get("accountId").asInt();
        ObjectNode event = c.state.find("events", "eventId", c.qInt("eventId"));
        if (event == null || c.state.link(accountId, event.get("childId").asInt()) == null) {
            throw new Refused("事件不存在");
        }
        c.child(event.get("childId").asInt());
        ObjectNode detail = Backend.JSON.createObjectNode();
        for (String key : new String[]{"eventId", "eventTime", "eventAddr", "allegedPersonal", "detail", "suggest"}) {
            detail.set(key, event.get(key));
        }
        return detail;
    }
}
