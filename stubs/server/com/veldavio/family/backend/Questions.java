/*
 * Part of the backend stand-in (see Backend): questions and answers. Lists (all, with a keyword, mine, my
 * favourites; paged), asking, likes on answers and comments, favourites, comments and their list. Teachers' answers
 * come from the seed; their pages are made by Pages.
 */
package com.veldavio.family.backend;

import com.fasterxml.jackson.databind.node.ArrayNode;
import com.fasterxml.jackson.databind.node.ObjectNode;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

final class Questions {

    private Questions() {
    }

    static void register(Backend b) {
        b.route("GET", "/v1/qa/question/list", Questions::list);
        b.route("GET", "/v1/qa/question/mine", Questions::mine);
        b.route("GET", "/v1/qa/favor/mine", Questions::favorites);
        b.route("POST", "/v1/qa/question/post", Questions::ask);
        b.route("POST", "/v1/qa/approve", Questions::approve);
        b.route("POST", "/v1/qa/favor", Questions::favor);
        b.route("POST", "/v1/qa/discuss", Questions::discuss);
        b.route("GET", "/v1/qa/discuss/list", Questions::comments);
    }

    /** A row of the caller's in a table keyed by accountId and another id, or null. */
    private static ObjectNode mark(State s, String table, int accountId, String key, int id) {
        for (ObjectNode row : s.all(table, "accountId", accountId)) {
            if (row.get(key).asInt() == id) {
                return row;
            }
        }
        return null;
    }

    /** Adds or removes the caller's row (a like or a favourite) to match the state asked for. */
    private static void setMark(State s, String table, int accountId, String key, int id, boolean on) {
        ObjectNode row = mark(s, table, accountId, key, id);
        if (on && row == null) {
            row = s.add(table, Backend.JSON.createObjectNode());
            row.put("accountId", accountId);
            row.put(key, id);
        } else if (!on && row != null) {
            s.remove(table, row);
        }
    }

    /** QuestionAck as the caller sees it, with the teacher's Answer or null. */
    private static ObjectNode view(State s, ObjectNode question, int accountId) {
        int questionId = question.get("questionId").asInt();
        ObjectNode asker = s.find("accounts", "accountId", question.get("accountId").asInt());
        ObjectNode item = Backend.JSON.createObjectNode();
        item.put("questionId", questionId);
        item.set("avatar", asker.get("defaultAvatar"));
        item.set("nickname", asker.get("nickname"));
        item.set("title", question.get("title"));
        item.set("description", question.get("description"));
        item.put("commentCount", s.all("comments", "questionId", questionId).size());
        ObjectNode answer = s.find("answers", "questionId", questionId);
        if (answer == null) {
            item.putNull("answer");
            return item;
        }
        ObjectNode teacher = s.find("teachers", "teacherId", answer.get("teacherId").asInt());
        ObjectNode a = item.putObject("answer");
        a.set("content", answer.get("content"));
        a.put("approvalCount", s.all("answerApprovals", "questionId", questionId).size());
        a.put("favorCount", s.all("favorites", "questionId", questionId).size());
        a.put("hasApproval", mark(s, "answerApprovals", accountId, "questionId", questionId) != null);
        a.put("hasFavor", mark(s, "favorites", accountId, "questionId", questionId) != null);
        a.set("teacherName", teacher.get("teacher"));
        a.set("teacherAvatar", teacher.get("avatar"));
        a.set("teacherRank", teacher.get("rank"));
        a.put("answerUrl", Pages.ANSWER + questionId);
        return item;
    }

    /** One page of questions, newest first; a page past the end is null (the app's "no more" case). */
    private static Object page(Call c, List<ObjectNode> questions, boolean newestFirst) {
        int accountId = c.account().get("accountId").asInt();
        int pageNo = Math.max(1, c.qInt("pageNo"));
        int pageSize = Math.max(1, c.qInt("pageSize"));
        if (newestFirst) {
            questions.sort((a, b) -> b.get("createTime").asText().compareTo(a.get("createTime").asText()));
        }
        ArrayNode page = Backend.JSON.createArrayNode();
        for (int i = (pageNo - 1) * pageSize; i < Math.min(questions.size(), pageNo * pageSize); i++) {
            page.add(view(c.state, questions.get(i), accountId));
        }
        return page.size() == 0 && pageNo > 1 ? null : page;
    }

    /** All questions, or those whose title or description holds the keyword. */
    private static Object list(Call c) {
        String keyword = c.q("keyword").toLowerCase();
        List<ObjectNode> found = new ArrayList<>();
        for (ObjectNode question : c.state.rows("questions")) {
            if ((question.get("title").asText() + "\n" + question.get("description").asText()).toLowerCase()
                    .contains(keyword)) {
                found.add(question);
            }
        }
        return page(c, found, true);
    }

    private static Object mine(Call c) {
        return page(c, c.state.all("questions", "accountId", c.account().get("accountId").asInt()), true);
    }

    /** The caller's favourites, latest favourite first. */
    private static Object favorites(Call c) {
        List<ObjectNode> questions = new ArrayList<>();
        for (ObjectNode favorite : c.state.all("favorites", "accountId", c.account().get("accountId").asInt())) {
            questions.add(c.state.find("questions", "questionId", favorite.get("questionId").asInt()));
        }
        Collections.reverse(questions);
        return page(c, questions, false);
    }

    private static ObjectNode question(Call c) {
        ObjectNode question = c.state.find("questions", "questionId", c.num("questionId"));
        if (question == null) {
            throw new Refused("问题不存在");
        }
        return question;
    }

    /** Asks a question (questionId 0), or edits one of the caller's own. */
    private static Object ask(Call c) {
        int accountId = c.account().get("accountId").asInt();
        if (c.text("title").isEmpty()) {
            throw new Refused("请填写问题的标题");
        }
        ObjectNode question;
        if (c.body().hasNonNull("questionId") && c.num("questionId") > 0) {
            question = question(c);
            if (question.get("accountId").asInt() != accountId) {
                throw new Refused("只能修改自己的提问");
            }
        } else {
            question = c.state.add("questions", Backend.JSON.createObjectNode());
            question.put("questionId", c.state.nextId("questions", "questionId"));
            question.put("accountId", accountId);
            question.put("createTime", State.now());
        }
        question.put("title", c.text("title"));
        question.put("description", c.text("description"));
        return null;
    }

    /** Likes or unlikes (status "true"/"false") the answer, or a comment with type COMMENT. */
    private static Object approve(Call c) {
        int accountId = c.account().get("accountId").asInt();
        int questionId = question(c).get("questionId").asInt();
        boolean on = c.flag("status");
        if ("COMMENT".equals(c.text("type"))) {
            ObjectNode comment = c.state.find("comments", "commentId", c.num("commentId"));
            if (comment == null || comment.get("questionId").asInt() != questionId) {
                throw new Refused("评论不存在");
            }
            setMark(c.state, "commentApprovals", accountId, "commentId", comment.get("commentId").asInt(), on);
        } else if ("ANSWER".equals(c.text("type"))) {
            if (c.state.find("answers", "questionId", questionId) == null) {
                throw new Refused("该问题还没有回答");
            }
            setMark(c.state, "answerApprovals", accountId, "questionId", questionId, on);
        } else {
            throw new Refused("点赞类型不正确");
        }
        return null;
    }

    private static Object favor(Call c) {
        int accountId = c.account().get("accountId").asInt();
        setMark(c.state, "favorites", accountId, "questionId", question(c).get("questionId").asInt(), c.flag("status"));
        return null;
    }

    private static Object discuss(Call c) {
        int accountId = c.account().get("accountId").asInt();
        ObjectNode question = question(c);
        ObjectNode child = c.linkedChild(c.num("childId"));
        if (c.text("content").isEmpty()) {
            throw new Refused("评论内容不能为空");
        }
        ObjectNode comment = c.state.add("comments", Backend.JSON.createObjectNode());
        comment.put("commentId", c.state.nextId("comments", "commentId"));
        comment.set("questionId", question.get("questionId"));
        comment.put("accountId", accountId);
        comment.set("childId", child.get("childId"));
        comment.put("content", c.text("content"));
        comment.put("commentTime", State.now());
        comment.put("replyContent", "");
        comment.put("replyTime", "");
        return null;
    }

    /** Comments of a question, newest first, paged like the question lists. */
    private static Object comments(Call c) {
        int accountId = c.account().get("accountId").asInt();
        int questionId = c.qInt("questionId");
        if (c.state.find("questions", "questionId", questionId) == null) {
            throw new Refused("问题不存在");
        }
        List<ObjectNode> comments = c.state.all("comments", "questionId", questionId);
        comments.sort((a, b) -> {
            int byTime = b.get("commentTime").asText().compareTo(a.get("commentTime").asText());
            return byTime != 0 ? byTime : b.get("commentId").asInt() - a.get("commentId").asInt();
        });
        int pageNo = Math.max(1, c.qInt("pageNo"));
        int pageSize = Math.max(1, c.qInt("pageSize"));
        ArrayNode page = Backend.JSON.createArrayNode();
        for (int i = (pageNo - 1) * pageSize; i < Math.min(comments.size(), pageNo * pageSize); i++) {
            ObjectNode comment = comments.get(i);
            int commentId = comment.get("commentId").asInt();
            ObjectNode author = c.state.find("accounts", "accountId", comment.get("accountId").asInt());
            ObjectNode item = page.addObject();
            item.put("commentId", commentId);
            item.set("avatar", author.get("defaultAvatar"));
            item.set("nickname", author.get("nickname"));
            item.set("comment", comment.get("content"));
            item.set("commentTime", comment.get("commentTime"));
            item.put("approvalCount", c.state.all("commentApprovals", "commentId", commentId).size());
            item.put("hasApproval", mark(c.state, "commentApprovals", accountId, "commentId", commentId) != null);
            item.set("replyContent", comment.get("replyContent"));
            item.set("replyTime", comment.get("replyTime"));
        }
        return page.size() == 0 && pageNo > 1 ? null : page;
    }
}
