/*
 * Part of the backend stand-in (see Backend): the state kept in memory, loaded at start from seed.json (tables of
 * JSON rows), with the tokens, SMS codes and files beside it. Seed dates written as "today", "today-3", "monday-7"
 * (optionally followed by " HH:mm:ss") become real dates at start, so the seed stays current. The seed's images
 * and voice clips on static.example:21440 are made here: a solid-colour PNG per image, a short silent WAV per clip.
 */
package com.veldavio.family.backend;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.node.ArrayNode;
import com.fasterxml.jackson.databind.node.ObjectNode;
import com.fasterxml.jackson.databind.node.TextNode;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.IOException;
import java.security.SecureRandom;
import java.time.DayOfWeek;
import java.time.LocalDate;
import java.time.LocalDateTime;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.zip.CRC32;
import java.util.zip.DeflaterOutputStream;

final class State {

    static final String STATIC_HOST = "http://static.example:21440";
    static final DateTimeFormatter DAY = DateTimeFormatter.ofPattern("yyyy-MM-dd");
    static final DateTimeFormatter TIME = DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm:ss");
    private static final Pattern DATE_TOKEN =
            Pattern.compile("^(today|monday)([+-]\\d+)?( \\d{2}:\\d{2}(:\\d{2})?)?$");
    private static final long CODE_MINUTES = 10;

    static final class StoredFile {
        final byte[] bytes;
        final String type;

        StoredFile(byte[] bytes, String type) {
            this.bytes = bytes;
            this.type = type;
        }
    }

    final ObjectNode data;
    final Map<String, StoredFile> files = new HashMap<>();
    private final Map<String, Integer> tokens = new HashMap<>();
    private final Map<String, String[]> codes = new HashMap<>();
    private final SecureRandom random = new SecureRandom();

    private State(ObjectNode data) {
        this.data = data;
    }

    /** Reads the seed: -Dbackend.seed, else stubs/server/seed.json under the working folder (the project's). */
    static State load() {
        File seed = new File(System.getProperty("backend.seed", "stubs/server/seed.json"));
        try {
            State state = new State((ObjectNode) Backend.JSON.readTree(seed));
            state.resolveDates(state.data);
            state.makeFiles(state.data);
            return state;
        } catch (IOException e) {
            throw new IllegalStateException("The backend stand-in cannot read its seed " + seed.getAbsolutePath(), e);
        }
    }

    /** Back to the seed: the seed's data and files; no tokens, codes, uploads or OSS objects. */
    void reset() {
        State seed = load();
        data.removeAll();
        data.setAll(seed.data);
        files.clear();
        files.putAll(seed.files);
        tokens.clear();
        codes.clear();
    }

    // ---- dates

    static LocalDate today() {
        return LocalDate.now();
    }

    static LocalDate monday() {
        return today().with(DayOfWeek.MONDAY);
    }

    static String day(LocalDate date) {
        return date.format(DAY);
    }

    static String now() {
        return LocalDateTime.now().format(TIME);
    }

    /** The date part of a seed or stored date ("yyyy-MM-dd" or "yyyy-MM-dd HH:mm:ss"). */
    static LocalDate date(String text) {
        return LocalDate.parse(text.length() > 10 ? text.substring(0, 10) : text, DAY);
    }

    private void resolveDates(JsonNode node) {
        if (node.isObject()) {
            Iterator<Map.Entry<String, JsonNode>> fields = node.fields();
            while (fields.hasNext()) {
                Map.Entry<String, JsonNode> field = fields.next();
                if (field.getValue().isTextual()) {
                    field.setValue(new TextNode(resolveDate(field.getValue().asText())));
                } else {
                    resolveDates(field.getValue());
                }
            }
        } else if (node.isArray()) {
            ArrayNode array = (ArrayNode) node;
            for (int i = 0; i < array.size(); i++) {
                if (array.get(i).isTextual()) {
                    array.set(i, new TextNode(resolveDate(array.get(i).asText())));
                } else {
                    resolveDates(array.get(i));
                }
            }
        }
    }

    private static String resolveDate(String text) {
        Matcher m = DATE_TOKEN.matcher(text);
        if (!m.matches()) {
            return text;
        }
        LocalDate base = "today".equals(m.group(1)) ? today() : monday();
        if (m.group(2) != null) {
            base = base.plusDays(Integer.parseInt(m.group(2)));
        }
        String time = m.group(3);
        if (time == null) {
            return day(base);
        }
        return day(base) + (time.length() == 6 ? time + ":00" : time);
    }

    // ---- tables

    ArrayNode table(String name) {
        JsonNode table = data.get(name);
        if (table == null) {
            table = data.putArray(name);
        }
        return (ArrayNode) table;
    }

    ObjectNode find(String table, String key, int value) {
        for (JsonNode row : table(table)) {
            if (row.path(key).asInt(Integer.MIN_VALUE) == value) {
                return (ObjectNode) row;
            }
        }
        return null;
    }

    List<ObjectNode> all(String table, String key, int value) {
        List<ObjectNode> rows = new ArrayList<>();
        for (JsonNode row : table(table)) {
            if (row.path(key).asInt(Integer.MIN_VALUE) == value) {
                rows.add((ObjectNode) row);
            }
        }
        return rows;
    }

    List<ObjectNode> rows(String table) {
        List<ObjectNode> rows = new ArrayList<>();
        for (JsonNode row : table(table)) {
            rows.add((ObjectNode) row);
        }
        return rows;
    }

    int nextId(String table, String key) {
        int max = 0;
        for (JsonNode row : table(table)) {
            max = Math.max(max, row.path(key).asInt());
        }
        return max + 1;
    }

    ObjectNode add(String table, ObjectNode row) {
        table(table).add(row);
        return row;
    }

    void remove(String table, JsonNode row) {
        ArrayNode rows = table(table);
        for (int i = rows.size() - 1; i >= 0; i--) {
            if (rows.get(i) == row) {
                rows.remove(i);
            }
        }
    }

    // ---- accounts, tokens, codes

    ObjectNode accountByPhone(String phone) {
        for (JsonNode account : table("accounts")) {
            if (account.path("phoneNumber").asText().equals(phone)) {
                return (ObjectNode) account;
            }
        }
        return null;
    }

    ObjectNode accountByToken(String token) {
        Integer accountId = tokens.get(token);
        return accountId == null ? null : find("accounts", "accountId", accountId);
    }

    String issueToken(int accountId) {
        String token = UUID.randomUUID().toString().replace("-", "");
        tokens.put(token, accountId);
        return token;
    }

    String newCode(String phone, String type) {
        String code = String.format("%06d", random.nextInt(1000000));
        long expiry = System.currentTimeMillis() + CODE_MINUTES * 60000L;
        codes.put(phone + "/" + type, new String[]{code, String.valueOf(expiry)});
        return code;
    }

    String code(String phone, String type) {
        String[] entry = codes.get(phone + "/" + type);
        return entry == null ? null : entry[0];
    }

    /** Checks a code sent for this phone and type; a right code is used up. */
    void useCode(String phone, String type, String code) {
        String[] entry = codes.get(phone + "/" + type);
        if (entry == null || !entry[0].equals(code)) {
            throw new Refused("验证码错误");
        }
        if (System.currentTimeMillis() > Long.parseLong(entry[1])) {
            throw new Refused("验证码已过期,请重新获取");
        }
        codes.remove(phone + "/" + type);
    }

    // ---- children and classes

    ObjectNode link(int accountId, int childId) {
        for (JsonNode link : table("links")) {
            if (link.get("accountId").asInt() == accountId && link.get("childId").asInt() == childId) {
                return (ObjectNode) link;
            }
        }
        return null;
    }

    ObjectNode clazz(int clazzId) {
        return find("classes", "clazzId", clazzId);
    }

    ObjectNode gradeOfClass(int clazzId) {
        return find("grades", "gradeId", clazz(clazzId).get("gradeId").asInt());
    }

    ObjectNode schoolOfClass(int clazzId) {
        return find("schools", "schoolId", gradeOfClass(clazzId).get("schoolId").asInt());
    }

    /** The children of a class whose place in it has been confirmed (a link with review PASS). */
    List<ObjectNode> classmates(int clazzId) {
        List<ObjectNode> children = new ArrayList<>();
        for (ObjectNode child : all("children", "clazzId", clazzId)) {
            if (reviewed(child.get("childId").asInt())) {
                children.add(child);
            }
        }
        return children;
    }

    boolean reviewed(int childId) {
        for (ObjectNode link : all("links", "childId", childId)) {
            if ("PASS".equals(link.path("checkStatus").asText())) {
                return true;
            }
        }
        return false;
    }

    /** Name and avatar of a child as classmates see them. */
    ObjectNode person(ObjectNode child) {
        ObjectNode person = Backend.JSON.createObjectNode();
        person.put("nickname", child.get("childName").asText());
        person.put("avatar", child.get("avatar").asText());
        return person;
    }

    // ---- files

    void putFile(String path, byte[] bytes, String type) {
        files.put(path, new StoredFile(bytes, type == null || type.isEmpty() ? typeOf(path) : type));
    }

    static String typeOf(String path) {
        String p = path.toLowerCase();
        if (p.endsWith(".png")) {
            return "image/png";
        } else if (p.endsWith(".jpg") || p.endsWith(".jpeg")) {
            return "image/jpeg";
        } else if (p.endsWith(".wav")) {
            return "audio/wav";
        } else if (p.endsWith(".mp3")) {
            return "audio/mpeg";
        }
        return "application/octet-stream";
    }

    /** Makes the seed's files: each static.example picture URL in the seed gets a PNG, each .wav URL a clip. */
    private void makeFiles(JsonNode node) {
        if (node.isTextual()) {
            for (String url : node.asText().split(";")) {
                String path = url.startsWith(STATIC_HOST + "/") ? url.substring(STATIC_HOST.length()) : "";
                if (path.endsWith(".wav")) {
                    putFile(path, silentWav(), null);
                } else if (path.endsWith(".png") || path.endsWith(".jpg")) {
                    putFile(path, png(path.hashCode()), "image/png");
                }
            }
        }
        for (JsonNode child : node) {
            makeFiles(child);
        }
    }

    private static final int[] COLOURS = {0x4A90D9, 0xE57373, 0x81C784, 0xFFB74D, 0x9575CD, 0x4DB6AC, 0xF06292,
            0xA1887F, 0x7986CB, 0xDCE775};

    /** A 64x64 PNG of one colour (picked from the path, so different pictures look different). */
    static byte[] png(int seed) {
        int rgb = COLOURS[Math.abs(seed % COLOURS.length)];
        int size = 64;
        try {
            ByteArrayOutputStream pixels = new ByteArrayOutputStream();
            try (DeflaterOutputStream z = new DeflaterOutputStream(pixels)) {
                for (int y = 0; y < size; y++) {
                    z.write(0);
                    for (int x = 0; x < size; x++) {
                        z.write(rgb >> 16);
                        z.write(rgb >> 8);
                        z.write(rgb);
                    }
                }
            }
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            out.write(new byte[]{(byte) 0x89, 'P', 'N', 'G', '\r', '\n', 0x1A, '\n'});
            ByteArrayOutputStream header = new ByteArrayOutputStream();
            DataOutputStream h = new DataOutputStream(header);
            h.writeInt(size);
            h.writeInt(size);
            h.write(new byte[]{8, 2, 0, 0, 0});
            chunk(out, "IHDR", header.toByteArray());
            chunk(out, "IDAT", pixels.toByteArray());
            chunk(out, "IEND", new byte[0]);
            return out.toByteArray();
        } catch (IOException e) {
            throw new IllegalStateException(e);
        }
    }

    private static void chunk(ByteArrayOutputStream out, String type, byte[] body) throws IOException {
        DataOutputStream d = new DataOutputStream(out);
        d.writeInt(body.length);
        byte[] name = type.getBytes("US-ASCII");
        d.write(name);
        d.write(body);
        CRC32 crc = new CRC32();
        crc.update(name);
        crc.update(body);
        d.writeInt((int) crc.getValue());
    }

    /** A second and a half of silence (long enough for a player's once-a-second progress): 8 kHz, 16-bit mono PCM WAV. */
    static byte[] silentWav() {
        int samples = 12000;
        int dataBytes = samples * 2;
        java.nio.ByteBuffer b = java.nio.ByteBuffer.allocate(44 + dataBytes).order(java.nio.ByteOrder.LITTLE_ENDIAN);
        b.put("RIFF".getBytes(java.nio.charset.StandardCharsets.US_ASCII)).putInt(36 + dataBytes);
        b.put("WAVEfmt ".getBytes(java.nio.charset.StandardCharsets.US_ASCII)).putInt(16);
        b.putShort((short) 1).putShort((short) 1).putInt(8000).putInt(16000).putShort((short) 2).putShort((short) 16);
        b.put("data".getBytes(java.nio.charset.StandardCharsets.US_ASCII)).putInt(dataBytes);
        return b.array();
    }
}
