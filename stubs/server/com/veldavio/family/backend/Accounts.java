/*
 * Part of the backend stand-in (see Backend): accounts and children. Number check, SMS codes (the gateway's
 * stand-in logs each code and keeps it for tests), register, log in, reset password, profile, profile edit; then
 * schools and classes, the same-name check, the child's registration (review WAIT) and multipart uploads.
 */
package com.veldavio.family.backend;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.node.ArrayNode;
import com.fasterxml.jackson.databind.node.ObjectNode;

import java.nio.charset.StandardCharsets;
import java.util.UUID;

/**
 * Registers handlers on the Backend's route table; each one reads the query or JSON body through
 * Call, reads and changes the shared State, and either returns data or throws Refused with a
 * message and optional code, which Backend.answerCall wraps in the envelope while holding the lock
 * on state. Every phone number must be 1 followed by ten digits, and a code made by validateCode
 * for "register" or "resetpwd" has to come before the matching register or reset call, which
 * passes it to State.useCode. Register and login copy the body's device and push fields onto the
 * account and return State.issueToken. Child registration reuses an existing child in the checked
 * class only when both its id and name match; otherwise it creates one, then marks the account's
 * link WAIT, and renames the account only when it had no links. Uploads split the raw body on the
 * Content-Type boundary, keep each "file" part under a random /upload/ path, and refuse when no
 * part was kept.
 */
final class Accounts {

    static final String REGISTERED = "010020";

    private Accounts() {
    }

    static void register(Backend b) {
        b.route("GET", "/v1/account/check", Accounts::check);
        b.route("GET", "/v1/common/validatecode", Accounts::validateCode);
        b.route("POST", "/v1/account/register", Accounts::registerAccount);
        b.route("POST", "/v1/account/login", Accounts::login);
        b.route("POST", "/v1/account/resetpwd", Accounts::resetPassword);
        b.route("GET", "/v2/account/profile", c -> profile(c.state, c.account()));
        b.route("PUT", "/v1/account/edit", Accounts::edit);
        b.route("GET", "/v1/common/school", Accounts::schools);
        b.route("GET", "/v1/common/class", Accounts::classes);
        b.route("GET", "/v1/account/child/detect", Accounts::detectChild);
        b.route("POST", "/v1/account/perfection", Accounts::perfection);
        b.route("POST", "/v1/common/upload", Accounts::upload);
    }

    private static String phone(String phone) {
        if (!phone.matches("1\\d{10}")) {
            throw new Refused("手机号码格式不正确");
        }
        return phone;
    }

    /** True when the number is free; refused with 010020 when it is registered. */
    private static Object check(Call c) {
        if (c.state.accountByPhone(phone(c.q("phoneNumber"))) != null) {
            throw new Refused("该手机号码已经注册", REGISTERED);
        }
        return null;
    }

    private static Object validateCode(Call c) {
        String phone = phone(c.q("phoneNumber"));
        String type = c.q("validateType");
        boolean registered = c.state.accountByPhone(phone) != null;
        if ("register".equals(type)) {
            if (registered) {
                throw new Refused("该手机号码已经注册", REGISTERED);
            }
        } else if ("resetpwd".equals(type)) {
            if (!registered) {
                throw new Refused("该手机号码还未注册");
            }
        } else {
            throw new Refused("验证码类型不正确");
        }
        String code = c.state.newCode(phone, type);
        System.out.println("[backend] SMS to " + phone + " (" + type + "): validate code " + code);
        return null;
    }

    private static Object registerAccount(Call c) {
        String phone = phone(c.text("phoneNumber"));
        if (c.state.accountByPhone(phone) != null) {
            throw new Refused("该手机号码已经注册", REGISTERED);
        }
        if (c.text("password").isEmpty()) {
            throw new Refused("密码不能为空");
        }
        c.state.useCode(phone, "register", c.text("validateCode"));
        ObjectNode account = Backend.JSON.createObjectNode();
        int accountId = c.state.nextId("accounts", "accountId");
        account.put("accountId", accountId);
        account.put("phoneNumber", phone);
        account.put("password", c.text("password"));
        account.put("nickname", "家长" + phone.substring(7));
        account.put("signature", "");
        account.put("address", "");
        account.put("defaultAvatar", c.state.data.path("defaults").path("avatar").asText());
        account.put("registerTime", State.now());
        keepDevice(c, account);
        c.state.add("accounts", account);
        return c.state.issueToken(accountId);
    }

    /** Device and push data from the register and login bodies. */
    private static void keepDevice(Call c, ObjectNode account) {
        for (String key : new String[]{"versionCode", "clientType", "osVersion", "deviceType", "uuid", "pushId",
                "pushChannel"}) {
            account.put(key, c.text(key));
        }
    }

    private static Object login(Call c) {
        String phone = phone(c.text("phoneNumber"));
        ObjectNode account = c.state.accountByPhone(phone);
        if (account == null) {
            throw new Refused("该手机号码还未注册");
        }
        if (!account.path("password").asText().equalsIgnoreCase(c.text("password"))) {
            throw new Refused("密码错误");
        }
        keepDevice(c, account);
        return c.state.issueToken(account.get("accountId").asInt());
    }

    private static Object resetPassword(Call c) {
        String phone = phone(c.text("phoneNumber"));
        ObjectNode account = c.state.accountByPhone(phone);
        if (account == null) {
            throw new Refused("该手机号码还未注册");
        }
        if (c.text("password").isEmpty()) {
            throw new Refused("密码不能为空");
        }
        c.state.useCode(phone, "resetpwd", c.text("validateCode"));
        account.put("password", c.text("password"));
        return null;
    }

    /** UserProfile: the account and its children, each with this account's kinship and review status. */
    static ObjectNode profile(State s, ObjectNode account) {
        ObjectNode profile = Backend.JSON.createObjectNode();
        for (String key : new String[]{"accountId", "phoneNumber", "nickname", "signature", "address",
                "defaultAvatar"}) {
            profile.set(key, account.get(key));
        }
        profile.set("avatar", account.get("defaultAvatar"));
        profile.set("childList", childList(s, account));
        return profile;
    }

    static ArrayNode childList(State s, ObjectNode account) {
        ArrayNode list = Backend.JSON.createArrayNode();
        for (ObjectNode link : s.all("links", "accountId", account.get("accountId").asInt())) {
            list.add(childView(s, s.find("children", "childId", link.get("childId").asInt()), link));
        }
        return list;
    }

    /** Child: the child, its school and class, and (given a link) the parent's kinship and review status. */
    static ObjectNode childView(State s, ObjectNode child, ObjectNode link) {
        int clazzId = child.get("clazzId").asInt();
        ObjectNode school = s.schoolOfClass(clazzId);
        ObjectNode grade = s.gradeOfClass(clazzId);
        ObjectNode view = Backend.JSON.createObjectNode();
        view.set("childId", child.get("childId"));
        view.set("childName", child.get("childName"));
        view.set("avatar", child.get("avatar"));
        if (link != null) {
            view.set("kinship", link.get("kinship"));
            view.set("checkStatus", link.get("checkStatus"));
        }
        view.set("schoolId", school.get("schoolId"));
        view.set("school", school.get("school"));
        view.set("gradeId", grade.get("gradeId"));
        view.set("grade", grade.get("grade"));
        view.put("clazzId", clazzId);
        view.set("clazz", s.clazz(clazzId).get("clazz"));
        view.set("score", child.get("score"));
        return view;
    }

    /** Signature, address and avatar; the avatar goes to the account and to the child named. */
    private static Object edit(Call c) {
        ObjectNode account = c.account();
        JsonNode accountId = c.body().get("accountId");
        if (accountId != null && !accountId.isNull() && accountId.asInt() != account.get("accountId").asInt()) {
            throw new Refused("只能修改自己的信息");
        }
        ObjectNode child = c.body().hasNonNull("childId") ? c.linkedChild(c.num("childId")) : null;
        account.put("signature", c.text("signature"));
        account.put("address", c.text("address"));
        String avatar = c.text("avatar");
        if (!avatar.isEmpty()) {
            account.put("defaultAvatar", avatar);
            if (child != null) {
                child.put("avatar", avatar);
            }
        }
        return null;
    }

    /** SchoolList groups: every city with its schools, or one city's schools whose name holds the keyword. */
    private static Object schools(Call c) {
        String cityCode = c.q("cityCode");
        String keyword = c.q("keyword").toLowerCase();
        ArrayNode groups = Backend.JSON.createArrayNode();
        for (ObjectNode city : c.state.rows("cities")) {
            String code = city.get("cityCode").asText();
            if (!cityCode.isEmpty() && !cityCode.equals(code)) {
                continue;
            }
            ArrayNode list = Backend.JSON.createArrayNode();
            for (ObjectNode school : c.state.rows("schools")) {
                if (school.get("cityCode").asText().equals(code)
                        && school.get("school").asText().toLowerCase().contains(keyword)) {
                    ObjectNode item = list.addObject();
                    item.set("schoolId", school.get("schoolId"));
                    item.set("schoolCode", school.get("schoolCode"));
                    item.set("school", school.get("school"));
                }
            }
            if (list.size() == 0 && cityCode.isEmpty() && !keyword.isEmpty()) {
                continue;
            }
            ObjectNode group = groups.addObject();
            group.set("city", city.get("city"));
            group.put("cityCode", code);
            group.set("schoolList", list);
        }
        return groups;
    }

    private static ObjectNode schoolByCode(State s, String code) {
        for (ObjectNode school : s.rows("schools")) {
            if (school.get("schoolCode").asText().equals(code)) {
                return school;
            }
        }
        return null;
    }

    /** Grades of a school, each with its classes. */
    private static Object classes(Call c) {
        ObjectNode school = schoolByCode(c.state, c.q("schoolCode"));
        if (school == null) {
            throw new Refused("查询不到该学校");
        }
        ArrayNode grades = Backend.JSON.createArrayNode();
        for (ObjectNode grade : c.state.all("grades", "schoolId", school.get("schoolId").asInt())) {
            ObjectNode item = grades.addObject();
            item.set("gradeId", grade.get("gradeId"));
            item.set("grade", grade.get("grade"));
            ArrayNode list = item.putArray("classList");
            for (ObjectNode clazz : c.state.all("classes", "gradeId", grade.get("gradeId").asInt())) {
                ObjectNode entry = list.addObject();
                entry.set("clazzId", clazz.get("clazzId"));
                entry.set("clazz", clazz.get("clazz"));
            }
        }
        return grades;
    }

    /** Checks that a class belongs to that grade and school. */
    private static ObjectNode clazz(State s, int schoolId, int gradeId, int clazzId) {
        ObjectNode clazz = s.clazz(clazzId);
        if (clazz == null || clazz.get("gradeId").asInt() != gradeId
                || s.gradeOfClass(clazzId).get("schoolId").asInt() != schoolId) {
            throw new Refused("学校、年级或班级不正确");
        }
        return clazz;
    }

    /** Children with this name already in the class. */
    private static Object detectChild(Call c) {
        c.account();
        ObjectNode clazz = clazz(c.state, c.qInt("schoolId"), c.qInt("gradeId"), c.qInt("classId"));
        String name = c.q("childName");
        ArrayNode found = Backend.JSON.createArrayNode();
        for (ObjectNode child : c.state.all("children", "clazzId", clazz.get("clazzId").asInt())) {
            if (child.get("childName").asText().equals(name)) {
                found.add(childView(c.state, child, null));
            }
        }
        return found;
    }

    /** Adds a new child (childId 0) or links the named one to the account; the link waits for review. */
    private static Object perfection(Call c) {
        ObjectNode account = c.account();
        int accountId = account.get("accountId").asInt();
        ObjectNode clazz = clazz(c.state, c.num("schoolId"), c.num("gradeId"), c.num("clazzId"));
        int clazzId = clazz.get("clazzId").asInt();
        String name = c.text("childName");
        if (name.isEmpty()) {
            throw new Refused("请填写孩子的姓名");
        }
        String kinship = c.text("kinship").isEmpty() ? "爸爸" : c.text("kinship");
        String avatar = c.text("avatar");
        int childId = c.body().hasNonNull("childId") ? c.num("childId") : 0;
        ObjectNode child;
        if (childId > 0) {
            child = c.state.find("children", "childId", childId);
            if (child == null || child.get("clazzId").asInt() != clazzId
                    || !child.get("childName").asText().equals(name)) {
                throw new Refused("所选的孩子不在该班级");
            }
        } else {
            child = Backend.JSON.createObjectNode();
            child.put("childId", c.state.nextId("children", "childId"));
            child.put("childName", name);
            child.put("avatar", c.state.data.path("defaults").path("avatar").asText());
            child.put("clazzId", clazzId);
            child.put("score", 0);
            c.state.add("children", child);
        }
        if (!avatar.isEmpty()) {
            child.put("avatar", avatar);
        }
        boolean firstChild = c.state.all("links", "accountId", accountId).isEmpty();
        ObjectNode link = c.state.link(accountId, child.get("childId").asInt());
        if (link == null) {
            link = c.state.add("links", Backend.JSON.createObjectNode());
            link.put("accountId", accountId);
            link.set("childId", child.get("childId"));
        }
        link.put("kinship", kinship);
        link.put("checkStatus", "WAIT");
        if (firstChild) {
            account.put("nickname", name + kinship);
        }
        return null;
    }

    /** Multipart upload (part "file", one or more): each file is kept and served at the URL returned. */
    private static Object upload(Call c) {
        c.account();
        String type = c.contentType == null ? "" : c.contentType;
        int at = type.indexOf("boundary=");
        if (!type.startsWith("multipart/") || at < 0) {
            throw new Refused("请上传文件", "", Backend.JSON.createArrayNode());
        }
        String boundary = type.substring(at + 9).replace("\"", "").split(";")[0].trim();
        ArrayNode images = Backend.JSON.createArrayNode();
        byte[] delimiter = ("--" + boundary).getBytes(StandardCharsets.ISO_8859_1);
        byte[] raw = c.raw;
        int start = indexOf(raw, delimiter, 0);
        while (start >= 0) {
            int headerStart = start + delimiter.length + 2;
            int next = indexOf(raw, delimiter, headerStart);
            if (next < 0) {
                break;
            }
            int headerEnd = indexOf(raw, "\r\n\r\n".getBytes(StandardCharsets.ISO_8859_1), headerStart);
            if (headerEnd > 0 && headerEnd < next) {
                String headers = new String(raw, headerStart, headerEnd - headerStart, StandardCharsets.UTF_8);
                int nameAt = headers.indexOf("filename=\"");
                if (headers.contains("name=\"file\"") && nameAt >= 0) {
                    String fileName = headers.substring(nameAt + 10, headers.indexOf('"', nameAt + 10));
                    int dot = fileName.lastIndexOf('.');
                    String path = "/upload/" + UUID.randomUUID().toString().replace("-", "")
                            + (dot >= 0 ? fileName.substring(dot).toLowerCase() : ".jpg");
                    byte[] bytes = java.util.Arrays.copyOfRange(raw, headerEnd + 4, next - 2);
                    c.state.putFile(path, bytes, null);
                    images.addObject().put("image", State.STATIC_HOST + path);
                }
            }
            start = next;
        }
        if (images.size() == 0) {
            throw new Refused("请上传文件", "", images);
        }
        return images;
    }

    private static int indexOf(byte[] data, byte[] pattern, int from) {
        outer:
        for (int i = Math.max(from, 0); i <= data.length - pattern.length; i++) {
            for (int j = 0; j < pattern.length; j++) {
                if (data[i + j] != pattern[j]) {
                    continue outer;
                }
            }
            return i;
        }
        return -1;
    }
}
