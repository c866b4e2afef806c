/*
 * Part of the backend stand-in (see Backend): the web pages the app opens, made from the state. An activity's
 * page and a question's answer page.
 */
package com.veldavio.family.backend;

import com.fasterxml.jackson.databind.node.ObjectNode;

import java.net.URI;
import java.nio.charset.StandardCharsets;

final class Pages {

    static final String ACTIVITY = "http://api.example:21410/activity.html?id=";
    static final String ANSWER = "http://api.example:21410/qa/answer.html?questionId=";

    private Pages() {
    }

    /** The page at this path, or null when there is none. */
    static byte[] page(State s, String path, URI uri) {
        String query = uri.getRawQuery() == null ? "" : uri.getRawQuery();
        String id = query.replaceAll("^.*?\\b(id|questionId)=(\\d+).*$", "$2");
        if (!id.matches("\\d+")) {
            return null;
        }
        int n = Integer.parseInt(id);
        String body = null;
        if ("/activity.html".equals(path)) {
            body = activity(s, n);
        } else if ("/qa/answer.html".equals(path)) {
            body = answer(s, n);
        }
        return body == null ? null : body.getBytes(StandardCharsets.UTF_8);
    }

    private static String html(String title, String body) {
        return "<!DOCTYPE html><html><head><meta charset=\"utf-8\"><meta name=\"viewport\""
                + " content=\"width=device-width\"><title>" + escape(title) + "</title></head><body>"
                + body + "</body></html>";
    }

    private static String escape(String text) {
        return text.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;").replace("\"", "&quot;");
    }

    private static String images(String urls) {
        StringBuilder out = new StringBuilder();
        for (String url : urls.split(";")) {
            if (!url.isEmpty()) {
                out.append("<img src=\"").append(escape(url)).append("\" style=\"max-width:100%\">");
            }
        }
        return out.toString();
    }

    private static String activity(State s, int id) {
        ObjectNode activity = s.find("activities", "activityId", id);
        if (activity == null) {
            return null;
        }
        String title = activity.get("activity").asText();
        return html(title, "<h1>" + escape(title) + "</h1>" + images(activity.get("poster").asText())
                + "<p>" + escape(activity.get("content").asText()) + "</p>");
    }

    private static String answer(State s, int questionId) {
        ObjectNode question = s.find("questions", "questionId", questionId);
        ObjectNode answer = s.find("answers", "questionId", questionId);
        if (question == null || answer == null) {
            return null;
        }
        ObjectNode teacher = s.find("teachers", "teacherId", answer.get("teacherId").asInt());
        return html(question.get("title").asText(), "<h2>" + escape(teacher.get("teacher").asText()) + " "
                + escape(teacher.get("rank").asText()) + "</h2><p>" + escape(answer.get("content").asText()) + "</p>");
    }
}
