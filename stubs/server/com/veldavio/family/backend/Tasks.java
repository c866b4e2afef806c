/*
 * Part of the backend stand-in (see Backend): habit tasks (take, finish a day), week tasks (list, submit or edit the
 * week's log) and reported shares, which give the child red flowers.
 */
package com.veldavio.family.backend;

import com.fasterxml.jackson.databind.node.ObjectNode;

import java.time.LocalDate;

final class Tasks {

    private Tasks() {
    }

    static void register(Backend b) {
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
}
