/*
 * Part of the backend stand-in (see Backend): one API request, with its query, JSON body, token and the checks that
 * most calls share (who is calling, which child they may see).
 */
package com.veldavio.family.backend;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.node.ObjectNode;
import com.sun.net.httpserver.HttpExchange;

import java.io.UnsupportedEncodingException;
import java.net.URLDecoder;
import java.util.HashMap;
import java.util.Map;

final class Call {

    final State state;
    final String method;
    final String path;
    final byte[] raw;
    final String contentType;
    private final String token;
    private final Map<String, String> query = new HashMap<>();
    private JsonNode body;

    Call(State state, HttpExchange exchange, byte[] raw) {
        this.state = state;
        this.method = exchange.getRequestMethod();
        this.path = exchange.getRequestURI().getPath();
        this.raw = raw;
        this.contentType = exchange.getRequestHeaders().getFirst("Content-Type");
        this.token = exchange.getRequestHeaders().getFirst("accessToken");
        String rawQuery = exchange.getRequestURI().getRawQuery();
        if (rawQuery != null) {
            for (String pair : rawQuery.split("&")) {
                int eq = pair.indexOf('=');
                String key = eq < 0 ? pair : pair.substring(0, eq);
                query.put(decode(key), eq < 0 ? "" : decode(pair.substring(eq + 1)));
            }
        }
    }

    private static String decode(String text) {
        try {
            return URLDecoder.decode(text, "UTF-8");
        } catch (IllegalArgumentException | UnsupportedEncodingException e) {
            return text;
        }
    }

    /** A query value, "" when absent. */
    String q(String key) {
        String value = query.get(key);
        return value == null ? "" : value.trim();
    }

    boolean has(String key) {
        return query.containsKey(key);
    }

    /** A query value that must be a number. */
    int qInt(String key) {
        try {
            return Integer.parseInt(q(key));
        } catch (NumberFormatException e) {
            throw new Refused("参数" + key + "不正确");
        }
    }

    JsonNode body() {
        if (body == null) {
            try {
                body = raw.length == 0 ? Backend.JSON.createObjectNode() : Backend.JSON.readTree(raw);
            } catch (java.io.IOException e) {
                throw new Refused("请求格式不正确");
            }
        }
        return body;
    }

    /** A body value as text, "" when absent or null. */
    String text(String key) {
        JsonNode node = body().get(key);
        return node == null || node.isNull() ? "" : node.asText().trim();
    }

    /** A body value that must be a number (JSON number or numeric text). */
    int num(String key) {
        JsonNode node = body().get(key);
        if (node == null || node.isNull()) {
            throw new Refused("缺少参数" + key);
        }
        if (node.isNumber()) {
            return node.asInt();
        }
        try {
            return Integer.parseInt(node.asText().trim());
        } catch (NumberFormatException e) {
            throw new Refused("参数" + key + "不正确");
        }
    }

    /** A body flag sent as a JSON boolean or as the text "true"/"false". */
    boolean flag(String key) {
        JsonNode node = body().get(key);
        return node != null && node.asBoolean(false);
    }

    /** The account behind the accessToken header. */
    ObjectNode account() {
        ObjectNode account = token == null ? null : state.accountByToken(token);
        if (account == null) {
            throw new Refused("登录已失效,请重新登录", "010001");
        }
        return account;
    }

    /** A child linked to the calling account (any review status). */
    ObjectNode linkedChild(int childId) {
        ObjectNode link = state.link(account().get("accountId").asInt(), childId);
        if (link == null) {
            throw new Refused("没有该学生的信息");
        }
        return state.find("children", "childId", childId);
    }

    /** A child linked to the calling account whose review has passed: class data is shown only then. */
    ObjectNode child(int childId) {
        ObjectNode child = linkedChild(childId);
        ObjectNode link = state.link(account().get("accountId").asInt(), childId);
        if (!"PASS".equals(link.path("checkStatus").asText())) {
            throw new Refused("该学生的信息还在审核中");
        }
        return child;
    }

    /** The child named by the childId query value. */
    ObjectNode childOfQuery() {
        return child(qInt("childId"));
    }

    /** The child named by the childId query value, or the account's first reviewed child when none is given. */
    ObjectNode childOfQueryOrFirst() {
        try {
            return child(Integer.parseInt(q("childId")));
        } catch (NumberFormatException e) {
            int accountId = account().get("accountId").asInt();
            for (JsonNode link : state.table("links")) {
                if (link.get("accountId").asInt() == accountId && "PASS".equals(link.path("checkStatus").asText())) {
                    return state.find("children", "childId", link.get("childId").asInt());
                }
            }
            throw new Refused("没有审核通过的学生");
        }
    }
}
