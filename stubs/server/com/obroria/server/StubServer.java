// Stand-in for the app's backend server (HostServer): index.action and every API it maps, over in-memory state and data.json.
package com.obroria.server;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonPrimitive;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.awt.Color;
import java.awt.Graphics;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Random;
import java.util.UUID;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import javax.imageio.ImageIO;

/**
 * Answers the app's HTTP calls from one in-memory model. The constructor loads data.json, expands
 * articleTemplate into numbered articles, and routes every request through gate and then the
 * synchronized handle. Requests under /api/, and /stub/sms, go to api by the part of the path
 * after /api/. They come back as a JSON envelope holding code 0 and a result, or code 1 and a
 * message when a Fail or any other runtime error is thrown, with "$HOST" replaced by the request's
 * Host. Users, SMS codes, uploads, assessment runs, plans, feedback and complaints live only in
 * this object's fields. The public synchronized helpers let a test seed and inspect that state
 * under the same lock as handle.
 */
public class StubServer {
    static final String[] KEYS = {"uploadHeadImageUrl", "uploadFile", "complain", "getSmsCode", "userRegister", "userLogin",
            "userResetPassword", "userModifyBasicInfo", "userHome", "userAuthor", "userBindPhone", "userOp", "userGetCollectList",
            "userGetWell", "userGetWellAssInfo", "getProTreatRehabilitation", "getShareList", "getAssessProjectQuestions",
            "userAssessSubmit", "getChroDiseaseList", "getTreatRehab", "getChroRehab", "getProTreatQuestions", "userProTreatSubmit",
            "userProTreatRepeatRehab", "checkedDate", "feedbackList", "feedback", "preventionIndex", "treatIndex", "discoveryIndex",
            "getExpertList", "getFAQList"};
    // Fields of a user kept by the server only, never sent as user info.
    static final List<String> HIDDEN = Arrays.asList("password", "favors", "diseaseIds", "photos");

    final Gson gson = new GsonBuilder().disableHtmlEscaping().create();
    final SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
    final Random random = new Random();
    final ExecutorService pool = Executors.newCachedThreadPool();
    final HttpServer server;
    final JsonObject data;
    final JsonArray articles;
    final Map<String, JsonObject> users = new LinkedHashMap<>();
    final Map<String, String> smsCodes = new HashMap<>();
    final Map<String, byte[]> files = new HashMap<>();
    final JsonArray assessRuns = new JsonArray(), plans = new JsonArray(), feedbacks = new JsonArray();
    final List<String> complaints = new ArrayList<>();
    String minVersion = "1.0", maxVersion = "1.0";
    /** While set, ranged video requests wait until a test completes it with the status to answer (a slow, then working or failing network). */
    public volatile CompletableFuture<Integer> videoGate;

    static class Fail extends RuntimeException {
        Fail(String message) {
            super(message);
        }
    }

    public StubServer(int port) throws IOException {
        // data.json is opened relative to the working directory, so the server has to be started
        // from the folder that holds stubs/.
        InputStream in = Files.newInputStream(new File("stubs/server/data.json").toPath());
        try {
            ByteArrayOutputStream text = new ByteArrayOutputStream();
            copy(in, text);
            data = gson.fromJson(text.toString("UTF-8"), JsonObject.class);
        } finally {
            in.close();
        }
        articles = data.getAsJsonArray("articles");
        JsonObject template = data.getAsJsonObject("articleTemplate");
        int count = template.remove("count").getAsInt();
        // The template's count is removed first. Then copy i, for i from 1 to count, has every '#'
        // in its JSON text replaced by i, so a template uuid "a#" yields a1, a2 and so on.
        for (int i = 1; i <= count; i++) {
            articles.add(gson.fromJson(gson.toJson(template).replace("#", "" + i), JsonObject.class));
        }
        server = HttpServer.create(new InetSocketAddress(port), 0);
        server.createContext("/", this::gate);
        server.setExecutor(pool);
    }

    public static void main(String[] args) throws Exception {
        StubServer stub = new StubServer(args.length > 0 ? Integer.parseInt(args[0]) : 8888);
        stub.start();
        System.out.println("StubServer on port " + stub.port() + ": set HostServer to http://<this machine>:" + stub.port());
        Thread.currentThread().join();
    }

    public void start() {
        server.start();
    }

    public void stop() {
        server.stop(0);
        pool.shutdownNow();
    }

    public int port() {
        return server.getAddress().getPort();
    }

    /** The SMS code last sent to phone for type reg, pwd or bind, or null. */
    public synchronized String smsCode(String phone, String type) {
        return smsCodes.get(phone + "|" + type);
    }

    /** Versions index.action reports; the app offers an upgrade when its own sorts below max, forces one below min. */
    public synchronized void setVersions(String min, String max) {
        minVersion = min;
        maxVersion = max;
    }

    public synchronized List<String> complaints() {
        return new ArrayList<>(complaints);
    }

    /** Copies of the pro-treat plans of this phone, email or userId (with the answers they came from), oldest first. */
    public synchronized List<JsonObject> plans(String account) {
        List<JsonObject> list = new ArrayList<>();
        for (JsonObject plan : mine(plans, user(account), null, null)) {
            list.add(plan.deepCopy());
        }
        return list;
    }

    /** Moves the creation time of the account's plans hours into the past (a plan that has run its course). */
    public synchronized void backdatePlans(String account, int hours) throws ParseException {
        for (JsonObject plan : mine(plans, user(account), null, null)) {
            plan.addProperty("createTime", dateFormat.format(new Date(dateFormat.parse(str(plan, "createTime")).getTime() - hours * 3600000L)));
        }
    }

    /** Copies of the pro-treat feedback submitted so far. */
    public synchronized JsonArray feedbacks() {
        return feedbacks.deepCopy();
    }

    /** Adds an account (phone, or email if it holds '@') with a plain password; returns its userId. */
    public synchronized String addUser(String account, String password) {
        StringBuilder hex = new StringBuilder();
        try {
            for (byte b : MessageDigest.getInstance("MD5").digest(password.getBytes(StandardCharsets.UTF_8))) {
                hex.append(String.format("%02x", b));
            }
        } catch (NoSuchAlgorithmException e) {
            throw new IllegalStateException(e);
        }
        boolean email = account.contains("@");
        return newUser(email ? null : account, email ? account : null, hex.toString()).get("uuid").getAsString();
    }

    /** A copy of the user with this phone, email or userId (with favors, diseaseIds, photos), or null. */
    public synchronized JsonObject user(String account) {
        JsonObject u = users.containsKey(account) ? users.get(account) : account("phone", account);
        u = u != null ? u : account("email", account);
        return u == null ? null : u.deepCopy();
    }

    /** Holds ranged video requests at videoGate outside handle's lock, so other requests go on; a status other than 200 is answered here. */
    void gate(HttpExchange ex) throws IOException {
        CompletableFuture<Integer> gate = videoGate;
        boolean video = ex.getRequestURI().getPath().startsWith("/video/") && ex.getRequestHeaders().containsKey("Range");
        // join blocks only this pool thread. handle is entered after the gate opens, so its lock
        // is not held while waiting and other requests go on.
        int status = gate != null && video ? gate.join() : 200;
        if (status == 200) {
            handle(ex);
        } else {
            send(ex, status, "text/plain; charset=utf-8", "unavailable".getBytes(StandardCharsets.UTF_8));
            ex.close();
        }
    }

    synchronized void handle(HttpExchange ex) throws IOException {
        try {
            String path = ex.getRequestURI().getRawPath(), type = String.valueOf(ex.getRequestHeaders().getFirst("Content-Type"));
            String host = ex.getRequestHeaders().getFirst("Host");
            // Without a Host header the local port is used. This prefix replaces $HOST in JSON
            // replies so that returned URLs point back here.
            host = "http://" + (host != null ? host : "127.0.0.1:" + port());
            ByteArrayOutputStream body = new ByteArrayOutputStream();
            copy(ex.getRequestBody(), body);
            Map<String, String> p = new HashMap<>();
            parse(ex.getRequestURI().getRawQuery(), p);
            if (type.startsWith("application/x-www-form-urlencoded")) {
                parse(body.toString("UTF-8"), p);
            }
            String name = path.substring(path.lastIndexOf('/') + 1);
            if (path.contains("/api/") || path.equals("/stub/sms")) {
                JsonObject reply = new JsonObject();
                try {
                    JsonElement result = path.equals("/stub/sms") ? new JsonPrimitive(check(smsCode(p.get("phone"), p.get("type")), "没有验证码"))
                            : api(path.substring(path.indexOf("/api/") + 5), p, body.toByteArray(), type);
                    reply.addProperty("code", 0);
                    reply.addProperty("msg", "成功");
                    reply.add("result", result);
                } catch (RuntimeException e) {
                    if (!(e instanceof Fail)) {
                        e.printStackTrace();
                    }
                    reply.addProperty("code", 1);
                    reply.addProperty("msg", e instanceof Fail ? e.getMessage() : "请求参数错误");
                }
                send(ex, 200, "application/json; charset=utf-8", gson.toJson(reply).replace("$HOST", host).getBytes(StandardCharsets.UTF_8));
            } else if (path.startsWith("/img/")) {
                // Each /img/ name yields a 16×16 PNG of one colour taken from the name's hash,
                // with every channel between 0x60 and 0xff; nothing stored is read.
                BufferedImage image = new BufferedImage(16, 16, BufferedImage.TYPE_INT_RGB);
                Graphics g = image.getGraphics();
                g.setColor(new Color(0x606060 | name.hashCode() & 0x9f9f9f));
                g.fillRect(0, 0, 16, 16);
                ByteArrayOutputStream png = new ByteArrayOutputStream();
                ImageIO.write(image, "png", png);
                send(ex, 200, "image/png", png.toByteArray());
            } else if (path.startsWith("/video/") || path.equals("/app.apk")) {
                // /video/ paths and /app.apk all serve the same 8192 generated bytes, shifted only
                // by the name's length, which make no real video or package; send cuts ranges from
                // them.
                byte[] bytes = new byte[8192];
                for (int i = 0; i < bytes.length; i++) {
                    bytes[i] = (byte) (i * 31 + name.length());
                }
                send(ex, 200, path.equals("/app.apk") ? "application/vnd.android.package-archive" : "video/mp4", bytes);
            } else if (path.startsWith("/files/") && files.containsKey(name.replace(".jpg", ""))) {
                send(ex, 200, "image/jpeg", files.get(name.replace(".jpg", "")));
            } else if (path.startsWith("/article/") && find(articles, "uuid", name) != null) {
                JsonObject article = find(articles, "uuid", name);
                page(ex, str(article, "title"), "<p>" + str(article, "createTime") + "</p><p>" + str(article, "subtitle") + "</p>");
            } else if (path.equals("/agreement")) {
                page(ex, "用户协议", "<p>" + str(data, "agreement") + "</p>");
            } else {
                send(ex, 404, "text/plain; charset=utf-8", "not found".getBytes(StandardCharsets.UTF_8));
            }
        } catch (RuntimeException e) {
            e.printStackTrace();
            ex.sendResponseHeaders(500, -1);
        } finally {
            ex.close();
        }
    }

    JsonElement api(String key, Map<String, String> p, byte[] body, String type) {
        switch (key) {
            case "index.action": {
                JsonObject map = new JsonObject();
                for (String k : KEYS) {
                    map.addProperty(k, "$HOST/api/" + k);
                }
                map.addProperty("agreementUrl", "$HOST/agreement");
                map.addProperty("ad", "$HOST/img/ad.png");
                map.addProperty("minVersion", minVersion);
                map.addProperty("maxVersion", maxVersion);
                map.addProperty("downloadUrl", "$HOST/app.apk");
                return map;
            }
            case "getSmsCode": {
                String phone = need(p, "phone"), kind = need(p, "type");
                boolean known = account("phone", phone) != null;
                if ("pwd".equals(kind)) {
                    check(known, "该手机号未注册");
                } else {
                    check(("reg".equals(kind) || "bind".equals(kind)) && !known, known ? "该手机号已被注册" : "验证码类型错误");
                }
                String code = String.format("%06d", random.nextInt(1000000));
                smsCodes.put(phone + "|" + kind, code);
                // The code is only printed and kept under phone|type for smsCode and /stub/sms,
                // and no message is sent. A new request replaces the old code.
                System.out.println("[StubServer] SMS code " + code + " for " + phone + " (" + kind + ")");
                return null;
            }
            case "userRegister": {
                String phone = p.get("phone"), email = phone == null ? need(p, "email") : null, password = need(p, "password");
                check(account(phone != null ? "phone" : "email", phone != null ? phone : email) == null, "该账号已被注册");
                if (phone != null) {
                    useCode(phone, "reg", p.get("code"));
                }
                newUser(phone, email, password).addProperty("inviteCode", str(p, "inviteCode"));
                return null;
            }
            case "userLogin": {
                String name = need(p, "account");
                JsonObject u = account("phone", name);
                u = u != null ? u : account("email", name);
                check(u != null, "账号不存在");
                // The stored password is compared ignoring case, so the lowercase MD5 hex from
                // addUser also matches an uppercase digest.
                check(str(u, "password").equalsIgnoreCase(need(p, "password")), "密码错误");
                return info(u);
            }
            case "userAuthor": {
                String openType = need(p, "openType"), openId = need(p, "openId");
                String field = "weixin".equals(openType) ? "wechat" : openType;
                check(field.equals("wechat") || field.equals("qq") || field.equals("weibo"), "不支持的登录方式");
                JsonObject owner = account(field, openId), u = "bind".equals(p.get("type")) ? me(p) : null;
                if (u != null) {
                    check(owner == null || owner == u, "该账号已绑定其他用户");
                } else if ((u = owner) == null) {
                    u = newUser(null, null, "");
                    u.addProperty("name", p.containsKey("name") ? p.get("name") : "");
                    u.addProperty("sex", num(p, "sex", 0));
                    if (p.containsKey("icon")) {
                        u.addProperty("headImageUrl", p.get("icon"));
                    }
                }
                u.addProperty(field, openId);
                return info(u);
            }
            case "userResetPassword": {
                String name = need(p, "account");
                boolean byPhone = p.containsKey("code");
                JsonObject u = account(byPhone ? "phone" : "email", name);
                check(u != null, "账号不存在");
                if (!byPhone) {
                    // No mail is sent and the password stays unchanged; only this log line records
                    // the request.
                    System.out.println("[StubServer] password reset mail for " + name);
                    return null;
                }
                useCode(name, "pwd", p.get("code"));
                u.addProperty("password", need(p, "password"));
                return null;
            }
            case "userBindPhone": {
                JsonObject u = me(p), owner = account("phone", need(p, "phone"));
                check(owner == null || owner == u, "该手机号已被绑定");
                useCode(p.get("phone"), "bind", p.get("code"));
                u.addProperty("phone", p.get("phone"));
                return null;
            }
            case "userModifyBasicInfo": {
                JsonObject u = me(p);
                check(num(p, "sex", 0) >= 0 && num(p, "sex", 0) <= 2, "性别错误");
                for (String k : new String[]{"name", "city", "birthDay", "height", "weight", "sex"}) {
                    if (p.containsKey(k)) {
                        if (k.equals("birthDay")) {
                            u.addProperty("birthday", p.get(k));
                        } else if (k.equals("name") || k.equals("city")) {
                            u.addProperty(k, p.get(k));
                        } else {
                            u.addProperty(k, num(p, k, 0));
                        }
                    }
                }
                if (p.containsKey("imageId")) {
                    check(files.containsKey(p.get("imageId")), "图片不存在");
                    u.addProperty("headImageUrl", "$HOST/files/" + p.get("imageId") + ".jpg");
                }
                return null;
            }
            case "userHome": {
                JsonObject u = me(p);
                JsonArray diseases = new JsonArray(), photos = new JsonArray();
                for (JsonElement e : data.getAsJsonArray("commonDiseases")) {
                    JsonObject d = e.getAsJsonObject().deepCopy();
                    d.addProperty("userStatus", u.getAsJsonArray("diseaseIds").contains(d.get("id")) ? "yes" : "no");
                    diseases.add(d);
                }
                for (JsonElement id : u.getAsJsonArray("photos")) {
                    photos.add(obj("imgUrl", "$HOST/files/" + id.getAsString() + ".jpg"));
                }
                return obj("commonDiseases", diseases, "diseasesFiles", photos);
            }
            case "uploadHeadImageUrl":
            case "uploadFile": {
                me(p);
                // Reading the body as ISO-8859-1 keeps one char per byte, so indexes found in the
                // text slice the raw bytes. The image runs from the blank line after name="image"
                // to the next boundary and is kept only in memory under a new id.
                String s = new String(body, StandardCharsets.ISO_8859_1), boundary = "\r\n--" + type.replaceAll(".*boundary=\"?([^\";]*).*", "$1");
                int at = s.indexOf("name=\"image\""), start = s.indexOf("\r\n\r\n", Math.max(at, 0)) + 4, end = s.indexOf(boundary, start);
                check(type.contains("boundary=") && at >= 0 && start >= 4 && end >= start, "没有收到图片");
                String id = UUID.randomUUID().toString().replace("-", ""), url = "$HOST/files/" + id + ".jpg";
                files.put(id, Arrays.copyOfRange(body, start, end));
                return key.equals("uploadFile") ? obj("fileList", Collections.singletonList(obj("fileId", id, "fileUrl", url)))
                        : obj("fileId", id, "fileUrlList", Collections.singletonList(url));
            }
            case "userOp": {
                JsonObject u = me(p);
                String op = need(p, "type"), content = str(p, "contentType"), uuid = str(p, "uuid");
                boolean add = "add".equals(p.get("opType"));
                check(add || "delete".equals(p.get("opType")), "操作类型错误");
                List<String> ids = uuid.isEmpty() ? Collections.<String>emptyList() : Arrays.asList(uuid.split("\\|"));
                if (op.equals("favor")) {
                    if (!content.isEmpty()) {   // an empty contentType is the app reporting a share
                        check(item(content, uuid) != null, "内容不存在");
                        JsonPrimitive favor = new JsonPrimitive(content + ":" + uuid);
                        // Removing first keeps a favour from appearing twice when it is added
                        // again.
                        u.getAsJsonArray("favors").remove(favor);
                        if (add) {
                            u.getAsJsonArray("favors").add(favor);
                        }
                    }
                } else if (op.equals("userCommonDisease") || op.equals("diseases")) {
                    String field = op.equals("diseases") ? "photos" : "diseaseIds";
                    // Adding diseases replaces the whole diseaseIds list with the sent ids, while
                    // adding photos appends to the list. A delete with no ids clears the field;
                    // for example, deleting "diseases" with an empty uuid empties photos.
                    JsonArray set = add && field.equals("diseaseIds") || !add && ids.isEmpty() ? new JsonArray() : u.getAsJsonArray(field);
                    for (String id : ids) {
                        check(field.equals("photos") ? files.containsKey(id) : find(data.getAsJsonArray("commonDiseases"), "id", id) != null, "内容不存在");
                        set.remove(new JsonPrimitive(id));
                        if (add) {
                            set.add(id);
                        }
                    }
                    u.add(field, set);
                } else {
                    throw new Fail("不支持的操作");
                }
                return null;
            }
            case "userGetCollectList": {
                JsonObject u = me(p);
                JsonArray list = new JsonArray();
                for (JsonElement e : u.getAsJsonArray("favors")) {
                    String[] favor = e.getAsString().split(":", 2);
                    JsonObject o = favor[0].equals("article") ? news(item("article", favor[1]), u) : item(favor[0], favor[1]).deepCopy();
                    o.addProperty("type", favor[0]);
                    list.add(o);
                }
                return list;
            }
            case "treatIndex": {
                JsonObject index = pick("treat", "proTreat"), u = users.get(p.get("userId"));
                JsonArray banners = new JsonArray();
                for (JsonElement e : data.getAsJsonArray("banner")) {
                    JsonObject b = e.getAsJsonObject().deepCopy();
                    int kind = b.get("type").getAsInt();
                    String id = str(b, "extra");
                    b.add("extra", kind == 1 ? find(data.getAsJsonArray("assess"), "uuid", id) : kind == 3 ? item("treat", id)
                            : kind == 4 ? find(data.getAsJsonArray("proTreat"), "indexId", id) : kind == 5 ? news(item("article", id), u) : null);
                    banners.add(b);
                }
                index.add("banner", banners);
                return index;
            }
            case "preventionIndex":
                return pick("assess", "training");
            case "discoveryIndex": {
                JsonArray banner = new JsonArray();
                for (JsonElement id : data.getAsJsonArray("discoveryBanner")) {
                    banner.add(news(item("article", id.getAsString()), users.get(p.get("userId"))));
                }
                return obj("category", data.get("categories"), "banner", banner);
            }
            case "getShareList": {
                JsonArray all = new JsonArray(), list = new JsonArray();
                for (JsonElement e : articles) {
                    if (str(e.getAsJsonObject(), "category").equals(str(p, "type"))) {
                        all.add(e);
                    }
                }
                for (JsonElement e : page(all, p)) {
                    list.add(news(e.getAsJsonObject(), users.get(p.get("userId"))));
                }
                return list;
            }
            case "getExpertList":
                return page(data.getAsJsonArray("experts"), p);
            case "getFAQList":
                return data.getAsJsonArray("faq");
            case "getAssessProjectQuestions": {
                JsonObject q = data.getAsJsonObject("questionnaires").getAsJsonObject(need(p, "indexId"));
                check(q != null, "测试项目不存在");
                JsonObject result = q.deepCopy();
                result.remove("advice");
                return result;
            }
            case "userAssessSubmit": {
                JsonObject u = me(p), sent = gson.fromJson(need(p, "data"), JsonObject.class);
                String projectId = null;
                for (Map.Entry<String, JsonElement> e : data.getAsJsonObject("questionnaires").entrySet()) {
                    projectId = str(e.getValue().getAsJsonObject(), "indexId").equals(str(sent, "indexId")) ? e.getKey() : projectId;
                }
                check(projectId != null, "测试问卷不存在");
                JsonArray records = data.getAsJsonObject("questionnaires").getAsJsonObject(projectId).getAsJsonArray("records"), info = new JsonArray();
                for (JsonElement e : sent.getAsJsonArray("info")) {
                    JsonObject answer = e.getAsJsonObject(), question = find(records, "uuid", str(answer, "questionId"));
                    check(question != null, "测试题目不存在");
                    Float.parseFloat(str(answer, "value"));
                    info.add(obj("questionId", str(question, "uuid"), "questionContent", str(question, "question"),
                            "questionUnit", str(question, "unit"), "questionValues", str(question, "value"), "value", str(answer, "value")));
                }
                check(info.size() > 0, "没有测试结果");
                assessRuns.add(obj("createTime", now(), "onlyKey", UUID.randomUUID().toString(), "userId", str(u, "uuid"),
                        "projectId", projectId, "info", info));
                return null;
            }
            case "getChroDiseaseList": {
                JsonObject q = data.getAsJsonObject("questionnaires").getAsJsonObject(need(p, "projectId"));
                check(q != null && q.has("advice"), "暂无推荐方案");
                return item("treat", str(q, "advice"));
            }
            case "userGetWell": {
                JsonObject u = me(p);
                JsonArray assList = new JsonArray(), proList = new JsonArray();
                for (JsonElement e : data.getAsJsonArray("assess")) {
                    JsonObject project = e.getAsJsonObject();
                    List<JsonObject> runs = mine(assessRuns, u, "projectId", str(project, "uuid"));
                    if (!runs.isEmpty()) {
                        assList.add(obj("projectId", str(project, "uuid"), "projectName", str(project, "projectname"), "count", runs.size(),
                                "createTime", str(runs.get(runs.size() - 1), "createTime"), "imageUrl", str(project, "imageUrl")));
                    }
                }
                for (JsonObject plan : mine(plans, u, null, null)) {
                    proList.add(plan(plan));
                }
                return obj("assList", assList, "proList", proList);
            }
            case "userGetWellAssInfo": {
                JsonArray list = new JsonArray();
                for (JsonObject run : mine(assessRuns, me(p), "projectId", need(p, "projectId"))) {
                    list.add(run);
                }
                return list;
            }
            case "getTreatRehab":
            case "getChroRehab": {
                String id = need(p, "diseaseId"), favor = "treat:" + id;
                JsonObject source = data.getAsJsonObject("rehabs").getAsJsonObject(id), u = users.get(p.get("userId"));
                check(source != null, "康复方案不存在");
                JsonObject rehab = source.deepCopy();
                rehab.addProperty("commonDiseaseId", id);
                rehab.add("stageSet", stages(source.getAsJsonArray("stageSet"), str(source, "uuid"), -1));
                rehab.add("relate", new JsonArray());
                for (JsonElement e : source.getAsJsonArray("relate")) {
                    rehab.getAsJsonArray("relate").add(news(item("article", e.getAsString()), u));
                }
                int collected = 0;
                for (JsonObject other : users.values()) {
                    collected += other.getAsJsonArray("favors").contains(new JsonPrimitive(favor)) ? 1 : 0;
                }
                rehab.addProperty("collectCount", collected);
                rehab.addProperty("favor", u != null && u.getAsJsonArray("favors").contains(new JsonPrimitive(favor)) ? 1 : 0);
                return rehab;
            }
            case "getProTreatQuestions": {
                String diseaseId = need(p, "diseaseId");
                int stage = num(p, "stage", 0);
                check(find(data.getAsJsonArray("proTreat"), "indexId", diseaseId) != null, "疾病不存在");
                JsonObject u = users.get(p.get("userId"));
                List<JsonObject> own = u == null || stage > 0 ? Collections.<JsonObject>emptyList() : mine(plans, u, "diseaseId", diseaseId);
                if (own.isEmpty()) {   // the questionnaire id tells the submit which disease and stage it answers
                    return obj("type", "question", "indexId", diseaseId + "_" + stage, "records", data.getAsJsonArray("proQuestions"));
                }
                JsonObject plan = own.get(own.size() - 1);
                return obj("type", "rehab", "indexId", str(plan, "indexId"), "records", Collections.singletonList(plan(plan)));
            }
            case "userProTreatSubmit": {
                JsonObject u = me(p), sent = gson.fromJson(need(p, "data"), JsonObject.class);
                String diseaseId = str(sent, "diseaseId"), questionnaire = str(sent, "indexId");
                JsonObject disease = find(data.getAsJsonArray("proTreat"), "indexId", diseaseId), template = data.getAsJsonObject("proPlans").getAsJsonObject(diseaseId);
                check(disease != null && template != null && questionnaire.startsWith(diseaseId + "_"), "问卷不存在");
                Map<String, String> answers = new HashMap<>();
                for (JsonElement e : sent.getAsJsonArray("info")) {
                    answers.put(str(e.getAsJsonObject(), "questionId"), str(e.getAsJsonObject(), "answerId"));
                }
                for (JsonElement e : data.getAsJsonArray("proQuestions")) {
                    String answer = answers.get(str(e.getAsJsonObject(), "indexId"));
                    check(answer != null && !answer.isEmpty(), "请回答全部问题");
                    for (String id : answer.split("\\|")) {
                        check(find(e.getAsJsonObject().getAsJsonArray("answers"), "indexId", id) != null, "答案不存在");
                    }
                }
                for (JsonObject old : mine(plans, u, "diseaseId", diseaseId)) {
                    old.addProperty("isFinished", 1);
                }
                String id = UUID.randomUUID().toString().replace("-", "");
                JsonObject plan = obj("indexId", id, "count", template.get("count"), "diseaseName", str(disease, "diseaseName"),
                        "specialtyId", str(disease, "specialtyId"), "specialtyName", str(template, "specialtyName"), "diseaseId", diseaseId,
                        "isFinished", 0, "userId", str(u, "uuid"), "bannerImageUrl", str(disease, "bannerImageUrl"), "specialState", 0,
                        "stageSet", stages(template.getAsJsonArray("stageSet"), id, Integer.parseInt(questionnaire.substring(diseaseId.length() + 1))),
                        "currentStep", 0, "createTime", now(), "checkDate", new JsonArray(), "answers", sent.get("info"));
                plans.add(plan);
                return plan(plan);
            }
            case "getProTreatRehabilitation":
                return plan(myPlan(p, need(p, "indexId")));
            case "checkedDate": {
                JsonObject plan = myPlan(p, need(p, "indexId"));
                num(p, "isFinished", 0);
                plan.getAsJsonArray("checkDate").add(now());
                return null;
            }
            case "userProTreatRepeatRehab": {
                JsonObject plan = myPlan(p, need(p, "indexId"));
                plan.addProperty("createTime", now());
                plan.add("checkDate", new JsonArray());
                plan.addProperty("isFinished", 0);
                return plan(plan);
            }
            case "feedbackList": {
                String diseaseId = need(p, "diseaseId");
                check(find(data.getAsJsonArray("proTreat"), "indexId", diseaseId) != null, "疾病不存在");
                JsonArray list = new JsonArray();
                for (JsonElement e : data.getAsJsonArray("feedbackQuestions")) {
                    JsonObject q = e.getAsJsonObject().deepCopy();
                    q.addProperty("diseaseId", diseaseId);
                    list.add(q);
                }
                return list;
            }
            case "feedback": {
                JsonObject sent = gson.fromJson(need(p, "data"), JsonObject.class);
                myPlan(p, str(sent, "rehabilitationId"));
                for (JsonElement e : sent.getAsJsonArray("info")) {
                    JsonObject q = find(data.getAsJsonArray("feedbackQuestions"), "uuid", str(e.getAsJsonObject(), "feedbackId"));
                    int value = Integer.parseInt(str(e.getAsJsonObject(), "value"));
                    check(q != null && value >= q.get("minValue").getAsInt() && value <= q.get("maxValue").getAsInt(), "反馈内容错误");
                }
                sent.addProperty("createTime", now());
                feedbacks.add(sent);
                return null;
            }
            case "complain":
                complaints.add(check(str(p, "content"), "内容不能为空"));
                return null;
            default:
                throw new Fail("接口不存在");
        }
    }

    JsonObject newUser(String phone, String email, String password) {
        JsonObject u = new JsonObject();
        String id = UUID.randomUUID().toString().replace("-", "");
        u.addProperty("uuid", id);
        u.addProperty("token", UUID.randomUUID().toString().replace("-", ""));
        for (String k : new String[]{"nickName", "birthday", "province", "city", "qq", "wechat", "weibo", "diseaseHistory"}) {
            u.addProperty(k, "");
        }
        for (String k : new String[]{"sex", "age", "height", "weight", "notificationFlag"}) {
            u.addProperty(k, 0);
        }
        // The default name is the phone, else the part of the email before '@', else empty for
        // third-party sign-ins.
        u.addProperty("name", phone != null ? phone : email != null ? email.split("@")[0] : "");
        u.addProperty("phone", phone != null ? phone : "");
        u.addProperty("email", email != null ? email : "");
        u.addProperty("headImageUrl", "$HOST/img/head.png");
        u.addProperty("password", password);
        for (String k : new String[]{"favors", "diseaseIds", "photos"}) {
            u.add(k, new JsonArray());
        }
        users.put(id, u);
        return u;
    }

    static JsonObject info(JsonObject user) {
        JsonObject info = user.deepCopy();
        for (String k : HIDDEN) {
            info.remove(k);
        }
        return info;
    }

    JsonObject account(String field, String value) {
        for (JsonObject u : users.values()) {
            if (value != null && !value.isEmpty() && value.equals(str(u, field))) {
                return u;
            }
        }
        return null;
    }

    /** The signed-in user of a request: userId (and token, when the request carries one) must match. */
    JsonObject me(Map<String, String> p) {
        JsonObject u = users.get(p.get("userId"));
        check(u != null, "请先登录");
        check(!p.containsKey("token") || p.get("token").equals(str(u, "token")), "登录已失效，请重新登录");
        return u;
    }

    JsonObject myPlan(Map<String, String> p, String indexId) {
        List<JsonObject> found = mine(plans, me(p), "indexId", indexId);
        check(!found.isEmpty(), "康复计划不存在");
        return found.get(0);
    }

    /** Rows of list belonging to user, optionally filtered by field == value, oldest first. */
    static List<JsonObject> mine(JsonArray list, JsonObject user, String field, String value) {
        List<JsonObject> found = new ArrayList<>();
        for (JsonElement e : list) {
            JsonObject o = e.getAsJsonObject();
            if (str(o, "userId").equals(str(user, "uuid")) && (field == null || str(o, field).equals(value))) {
                found.add(o);
            }
        }
        return found;
    }

    JsonObject plan(JsonObject plan) {
        JsonObject copy = plan.deepCopy();
        copy.addProperty("currentTime", now());
        return copy;
    }

    String now() {
        return dateFormat.format(new Date());
    }

    /** A JSON object from name, value pairs. */
    JsonObject obj(Object... pairs) {
        JsonObject o = new JsonObject();
        for (int i = 0; i < pairs.length; i += 2) {
            o.add((String) pairs[i], gson.toJsonTree(pairs[i + 1]));
        }
        return o;
    }

    JsonArray stages(JsonArray ids, String rehabId, int stage) {
        JsonArray list = new JsonArray();
        for (JsonElement id : ids) {
            JsonObject s = data.getAsJsonObject("stages").getAsJsonObject(id.getAsString()).deepCopy();
            s.addProperty("rehabilitationId", rehabId);
            // A negative stage numbers the stages by position (1, 2, 3); any other value gives all
            // of them that stage.
            s.addProperty("stage", stage < 0 ? list.size() + 1 : stage);
            list.add(s);
        }
        return list;
    }

    JsonObject item(String contentType, String id) {
        if ("article".equals(contentType)) {
            return find(articles, "uuid", id);
        }
        JsonObject treat = "treat".equals(contentType) ? find(data.getAsJsonArray("treat"), "indexId", id) : null;
        return treat != null || !"treat".equals(contentType) ? treat : find(data.getAsJsonArray("training"), "indexId", id);
    }

    /** An article as WRNews: its page URL and the user's favour flag. */
    static JsonObject news(JsonObject article, JsonObject user) {
        JsonObject news = article.deepCopy();
        news.remove("category");
        news.addProperty("contentUrl", "$HOST/article/" + str(article, "uuid"));
        news.addProperty("favor", user != null && user.getAsJsonArray("favors").contains(new JsonPrimitive("article:" + str(article, "uuid"))) ? 1 : 0);
        return news;
    }

    JsonObject pick(String... keys) {
        JsonObject o = new JsonObject();
        for (String k : keys) {
            o.add(k, data.get(k));
        }
        return o;
    }

    static JsonArray page(JsonArray all, Map<String, String> p) {
        JsonArray list = new JsonArray();
        // An offset below zero counts as 0, and pagesize defaults to 20. For example, offset 40
        // with pagesize 20 on 45 rows returns rows 40 to 44.
        for (int i = Math.max(num(p, "offset", 0), 0); i < all.size() && list.size() < num(p, "pagesize", 20); i++) {
            list.add(all.get(i));
        }
        return list;
    }

    static JsonObject find(JsonArray list, String field, String value) {
        for (JsonElement e : list) {
            if (str(e.getAsJsonObject(), field).equals(value)) {
                return e.getAsJsonObject();
            }
        }
        return null;
    }

    void useCode(String phone, String kind, String code) {
        // A code is single-use: a match removes it, so a second request with the same code fails.
        check(code != null && code.equals(smsCodes.get(phone + "|" + kind)), "验证码错误");
        smsCodes.remove(phone + "|" + kind);
    }

    static String str(JsonObject o, String key) {
        return o.has(key) && !o.get(key).isJsonNull() ? o.get(key).getAsString() : "";
    }

    static String str(Map<String, String> p, String key) {
        return p.containsKey(key) ? p.get(key) : "";
    }

    static String need(Map<String, String> p, String key) {
        return check(str(p, key).isEmpty() ? null : p.get(key), "缺少参数" + key);
    }

    static int num(Map<String, String> p, String key, int fallback) {
        return p.containsKey(key) ? Integer.parseInt(p.get(key).trim()) : fallback;
    }

    static void check(boolean ok, String message) {
        if (!ok) {
            throw new Fail(message);
        }
    }

    static String check(String value, String message) {
        check(value != null && !value.isEmpty(), message);
        return value;
    }

    static void parse(String text, Map<String, String> into) {
        if (text == null || text.isEmpty()) {
            return;
        }
        for (String pair : text.split("&")) {
            int eq = pair.indexOf('=');
            into.put(decode(eq < 0 ? pair : pair.substring(0, eq)), decode(eq < 0 ? "" : pair.substring(eq + 1)));
        }
    }

    static String decode(String s) {
        try {
            return URLDecoder.decode(s, "UTF-8");
        } catch (Exception e) {
            return s;
        }
    }

    static void copy(InputStream in, ByteArrayOutputStream out) throws IOException {
        byte[] buffer = new byte[8192];
        for (int n; (n = in.read(buffer)) > 0; ) {
            out.write(buffer, 0, n);
        }
    }

    static void page(HttpExchange ex, String title, String body) throws IOException {
        String html = "<html><head><meta charset=\"utf-8\"><title>" + title + "</title></head><body><h3>" + title + "</h3>" + body + "</body></html>";
        send(ex, 200, "text/html; charset=utf-8", html.getBytes(StandardCharsets.UTF_8));
    }

    /** Sends bytes, honouring a "Range: bytes=from-to" request with 206 (the video download fetches in parts). */
    static void send(HttpExchange ex, int status, String type, byte[] bytes) throws IOException {
        ex.getResponseHeaders().set("Content-Type", type);
        ex.getResponseHeaders().set("Cache-Control", "no-store");
        ex.getResponseHeaders().set("Accept-Ranges", "bytes");
        String range = ex.getRequestHeaders().getFirst("Range");
        int from = 0, to = bytes.length - 1;
        if (range != null && range.startsWith("bytes=") && status == 200) {
            String[] r = range.substring(6).split("-", -1);
            // On 8192 bytes, "bytes=-100" gives 8092..8191 and "bytes=100-" gives 100..8191, and
            // an end past the data is clipped. A start beyond the end is answered with 416.
            from = r[0].trim().isEmpty() ? bytes.length - Integer.parseInt(r[1].trim()) : Integer.parseInt(r[0].trim());
            to = r[0].trim().isEmpty() || r[1].trim().isEmpty() ? to : Math.min(to, Integer.parseInt(r[1].trim()));
            if (from < 0 || from > to) {
                ex.getResponseHeaders().set("Content-Range", "bytes */" + bytes.length);
                ex.sendResponseHeaders(416, -1);
                return;
            }
            ex.getResponseHeaders().set("Content-Range", "bytes " + from + "-" + to + "/" + bytes.length);
            status = 206;
        }
        ex.sendResponseHeaders(status, to - from + 1);
        ex.getResponseBody().write(bytes, from, to - from + 1);
    }
}
