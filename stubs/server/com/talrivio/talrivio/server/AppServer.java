/*
 * The replacement of the app's server, for tests and the app's start. Plain JDK
 * (com.sun.net.httpserver), in-memory data with a small seed, listening on 127.0.0.1. It answers
 * the app's POSTs under /talrivio/api/ with {"success":bool,"message":str,"value":...}, serves the
 * HTML pages under /talrivio/mobile/ and /talrivio/weixin/ (see Pages) and a placeholder PNG for
 * every address under /talrivio/img/ (an "@..." style suffix is ignored).
 *
 * Tables (rows are column -> value maps; ids are ints; times are "yyyy-MM-dd HH:mm:ss"):
 *   users      uid, account, nick, avatar, gender, age, motto, phone, registerTime, blocked,
 *              wxToken, newsReadId (last news id the user has listed), signDay (day of the last
 *              daily sign-in points)
 *   circles    gid, groupName, groupDescription, groupAnnounce, logo
 *   follows    id, uid, gid, readPid (last pid the user has listed in that circle), createTime
 *   posts      pid, gid, uid, title, content, picList (List of image URLs), visitNum, createTime
 *   replies    rid, type (1 news, 2 post, 3 play), infoId, uid, content, replyUid (0: none),
 *              toUid (who is told: the user replied to, else the post's or play's owner; 0 none),
 *              isRead, createTime
 *   praises    id, type, infoId, uid, toUid, isRead, createTime
 *   favorites  id, uid, type (2 post, 3 play), infoId, createTime
 *   news       id, title, content, thumbnail, nick, createTime
 *   heads      id, type, infoId                       (the headlines, newest id first)
 *   ads        id, kind ("head" or "launch"), title, imageUrl, appLink
 *   types      id, typeCode, typeName                 (play types)
 *   plays      aid, uid, typeCode, title, description, place, startTime ("yyyy-MM-dd HH:mm"),
 *              picList, chosen (1: in the chosen list), stat (0 in review, 1 open, 2 refused),
 *              visitNum, createTime
 *   members    id, aid, uid, createTime               (enrolments)
 *   messages   id, uid, title, content, isRead, createTime   (system messages)
 *   tips       id, uid, type, infoId, content, createTime    (reports)
 *   points     id, uid, accountName, accountinfo, addAccount, createTime
 *   jobs       id, title, company, salary, description
 *   houses     id, kind ("new", "old" or "rent"), title, price, description
 *
 * Lists: fromId "0" is the first page; lists shown newest first (most of them) continue with
 * ids below fromId, replies (in floor order) and play members with ids above it; the points
 * history pages by row offset (pageFromId). Counts are computed from the rows.
 *
 * Seed (see seed()): users 1 "tester" (nick "小测", the signed-in test user), 2 "alice" (阿丽),
 * 3 "bob" (老鲍), 4 "blocked" (refused at sign-in). Circles 1 摄影圈 (posts 1-25) and 2 美食圈
 * (posts 26-28) are followed by user 1, circles 3 户外圈 (29-30) and 4 读书圈 (31) are not.
 * For user 1: 3 unread posts in circle 1, 3 unread news (4-6), 3 new replies, 3 new likes, one
 * unread system message, 16 points; own posts 3, 6, ..., 24 and 26. Post 25 (alice's, pictures)
 * has 3 replies and 2 likes; user 1 keeps posts 10, 25 and play 1 as favourites. Plays 1-5 are
 * open (1, 2, 4 chosen), play 3 is user 1's, 6 (in review) and 7 (refused) too; user 1 is
 * enrolled in plays 1 and 2. 24 headlines (posts 13-25, news 1-6, plays 1-5). Ads: 1 a headline
 * ad with a picture, 2 one without, 3 the splash ad.
 */
package com.talrivio.talrivio.server;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.UncheckedIOException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.time.LocalDateTime;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.function.Predicate;

/**
 * Every API call, reset, insert, rows, down, up and delete runs under this instance's lock, and
 * page rendering takes the same lock. Handler threads from the pool therefore never see a table
 * half changed. Rows are plain mutable maps that the handlers change in place.
 */
public class AppServer {

    /**
     * Each award adds one row to the points table. register gives POINTS_SIGN_IN once per calendar
     * day, savePost gives POINTS_POST and saveReply gives POINTS_REPLY.
     */
    static final int POINTS_SIGN_IN = 2;
    static final int POINTS_POST = 5;
    static final int POINTS_REPLY = 1;

    /**
     * now() and at() both format with this pattern. register and showTime then take substrings at
     * fixed places: the day is the first 10 characters, and the "MM-dd HH:mm" part is characters 5
     * to 15.
     */
    private static final DateTimeFormatter TIME = DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm:ss");
    private static final String JSON = "application/json; charset=utf-8";
    private static final String HTML = "text/html; charset=utf-8";
    /**
     * Maps a table name to its key column. insert uses "id" for any table not listed here. The
     * static block fills it before any instance exists, so the seed already sees these keys.
     */
    private static final Map<String, String> KEYS = new HashMap<>();

    static {
        // The key names matter to the API methods: find, sorted and page are called with "uid",
        // "gid", "pid", "rid" or "aid" for these tables, and with "id" for all the others.
        KEYS.put("users", "uid");
        KEYS.put("circles", "gid");
        KEYS.put("posts", "pid");
        KEYS.put("replies", "rid");
        KEYS.put("plays", "aid");
    }

    /**
     * Set by start() and by main(), both holding the AppServer.class lock. A second start() in the
     * same JVM returns this same object with its current data.
     */
    private static AppServer instance;

    private final HttpServer http;
    /**
     * Maps a table name to its rows, each row a column-to-value map. table() creates a list the
     * first time a name is asked for, so a name that was never seeded gives an empty list rather
     * than null.
     */
    private final Map<String, List<Map<String, Object>>> tables = new LinkedHashMap<>();
    /**
     * The last id handed out per table. Ids keep growing after deletes and are not reused: if post
     * 31 is deleted, the next post still gets 32. Only reset() starts them from 1 again.
     */
    private final Map<String, Integer> lastIds = new HashMap<>();
    /**
     * API names that answer 500 with an empty body. handle compares each name with the request
     * path after "/api/", such as "postList.do".
     */
    private final Set<String> down = new HashSet<>();

    private AppServer(int port) throws IOException {
        // Bound to the loopback address only. Port 0 lets the system pick a free port, and a
        // backlog of 0 asks for the system default. create() binds here, before start(), so
        // getAddress() already reports the real port.
        http = HttpServer.create(new InetSocketAddress(InetAddress.getByName("127.0.0.1"), port), 0);
        // A cached pool with daemon threads. Concurrent requests each get a thread, and these
        // threads never keep the JVM alive.
        ExecutorService executor = Executors.newCachedThreadPool(r -> {
            Thread t = new Thread(r, "app-server");
            t.setDaemon(true);
            return t;
        });
        http.setExecutor(executor);
        // One context covers every path under /talrivio/, and handle routes by the rest of the
        // path.
        http.createContext("/talrivio/", this::handle);
        // Runs before start(), so the first request already sees seeded data. Because the socket
        // is already bound, the image and ad URLs built by seed() through baseUrl() carry the real
        // port.
        reset();
        // Started from a daemon thread, so the dispatcher thread is a daemon too and the server
        // never keeps a JVM alive (main() waits on its own).
        Thread starter = new Thread(http::start, "app-server-start");
        starter.setDaemon(true);
        starter.start();
        try {
            // Waits until HttpServer.start() has returned, so the server is listening by the time
            // the constructor returns.
            starter.join();
        } catch (InterruptedException e) {
            // Restores the interrupt flag for the caller. The server may then not have finished
            // starting.
            Thread.currentThread().interrupt();
        }
    }

    /** Starts the server once per JVM on a free port and points the app at it. */
    public static synchronized AppServer start() {
        // Only the first call builds a server. Later calls keep the existing data; tests that need
        // the seed back call reset().
        if (instance == null) {
            try {
                instance = new AppServer(0);
            } catch (IOException e) {
                // A failure to create or bind the server, for example a port in use, surfaces as
                // an unchecked exception.
                throw new UncheckedIOException(e);
            }
        }
        // Set on every call, not only the first, so the property points at this server even if it
        // was changed between calls.
        System.setProperty("talrivio.server", instance.baseUrl());
        return instance;
    }

    public String baseUrl() {
        return "http://127.0.0.1:" + http.getAddress().getPort() + "/talrivio";
    }

    /** Runs the server on its own: optional argument, the port (default: a free one). */
    public static void main(String[] args) throws Exception {
        // Holds the same lock as start(), so a later start() in this JVM reuses this server
        // instead of creating a second one.
        synchronized (AppServer.class) {
            // A non-numeric argument throws NumberFormatException from parseInt before any server
            // is created.
            instance = new AppServer(args.length > 0 ? Integer.parseInt(args[0]) : 0);
        }
        System.out.println(instance.baseUrl());
        // A thread joining itself waits until it is interrupted. This keeps the process alive,
        // because every server thread is a daemon.
        Thread.currentThread().join();
    }

    /** Back to the seed. */
    public synchronized void reset() {
        // Clearing lastIds along with the rows makes seed() hand out ids from 1 again. seed relies
        // on that: it predicts each new row's id as the table size plus one.
        tables.clear();
        lastIds.clear();
        // Endpoints made to fail by down() are restored too, so every reset starts with all
        // endpoints answering.
        down.clear();
        seed();
    }

    /** Makes an endpoint (e.g. "postList") fail with status 500 until up() or reset(), as a broken network would. */
    public synchronized void down(String api) {
        // Stays in effect until up() or reset(). The check happens in handle before the API runs,
        // so a down endpoint changes no data.
        down.add(api);
    }

    /** Brings an endpoint that down() made fail back. */
    public synchronized void up(String api) {
        down.remove(api);
    }

    private synchronized boolean isDown(String api) {
        return down.contains(api);
    }

    /** A copy of a table's rows. */
    public synchronized List<Map<String, Object>> rows(String table) {
        // Each row is copied into a new map, and List values are copied one level deep. Callers
        // can change the result without touching the server's rows.
        List<Map<String, Object>> copy = new ArrayList<>();
        for (Map<String, Object> row : table(table)) {
            Map<String, Object> c = new LinkedHashMap<>(row);
            for (Map.Entry<String, Object> e : c.entrySet()) {
                if (e.getValue() instanceof List) {
                    e.setValue(new ArrayList<>((List<?>) e.getValue()));
                }
            }
            copy.add(c);
        }
        return copy;
    }

    // ---------------------------------------------------------------- HTTP

    private void handle(HttpExchange ex) throws IOException {
        try {
            // The context guarantees the "/talrivio" prefix. Removing it turns
            // "/talrivio/api/postList.do" into "/api/postList.do", and that remainder picks the
            // branch below.
            String path = ex.getRequestURI().getPath().substring("/talrivio".length());
            Map<String, String> params = new HashMap<>();
            // getRawQuery() is null when there is no query string; form() returns at once on null.
            form(ex.getRequestURI().getRawQuery(), params);
            // The body is parsed after the query, so a body parameter replaces a query parameter
            // of the same name.
            form(new String(readAll(ex.getRequestBody()), StandardCharsets.UTF_8), params);
            // Checked before dispatch, so a down endpoint answers 500 even if the name is unknown.
            if (path.startsWith("/api/") && isDown(path.substring("/api/".length()))) {
                send(ex, 500, JSON, new byte[0]);
            } else if (path.startsWith("/api/")) {
                Map<String, Object> result = api(path.substring("/api/".length()), new Req(params));
                // api() returns null only for a name its switch does not know. That case gets a
                // 404 with the usual failure envelope.
                if (result == null) {
                    send(ex, 404, JSON, Json.write(fail("没有这个接口")).getBytes(StandardCharsets.UTF_8));
                } else {
                    send(ex, 200, JSON, Json.write(result).getBytes(StandardCharsets.UTF_8));
                }
            } else if (path.startsWith("/img/")) {
                String name = path.substring("/img/".length());
                // Everything from the first '@' on is dropped, so "avatar-1.png@100w" and
                // "avatar-1.png" get the same image.
                int at = name.indexOf('@');
                send(ex, 200, "image/png", Png.placeholder(at >= 0 ? name.substring(0, at) : name));
            } else {
                String page;
                // The page is built under the instance lock, the same lock every API call holds,
                // so no API call changes the tables while a page is built.
                synchronized (this) {
                    page = new Pages(this).render(path, new Req(params));
                }
                // A null from render means no page matches the path, and the answer is a 404 HTML
                // page.
                if (page == null) {
                    send(ex, 404, HTML, Pages.notFound().getBytes(StandardCharsets.UTF_8));
                } else {
                    send(ex, 200, HTML, page.getBytes(StandardCharsets.UTF_8));
                }
            }
        } catch (RuntimeException e) {
            // Any RuntimeException from parsing, dispatch or rendering becomes a 500 whose message
            // includes the exception's text. IOExceptions pass on to the HTTP server. The finally
            // block closes the exchange on every path.
            send(ex, 500, JSON, Json.write(fail("服务器错误: " + e)).getBytes(StandardCharsets.UTF_8));
        } finally {
            ex.close();
        }
    }

    private static void send(HttpExchange ex, int status, String type, byte[] body) throws IOException {
        ex.getResponseHeaders().set("Content-Type", type);
        ex.getResponseHeaders().set("Cache-Control", "no-cache");
        // In the JDK server a length of 0 selects chunked encoding. The empty 500 body of a down
        // endpoint is therefore sent as a chunked response with no data.
        ex.sendResponseHeaders(status, body.length);
        // Closing the body stream ends the response.
        try (OutputStream out = ex.getResponseBody()) {
            out.write(body);
        }
    }

    private static byte[] readAll(InputStream in) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buf = new byte[4096];
        // Reads until end of stream. A request without a body gives an empty array, which form()
        // turns into no parameters.
        for (int n; (n = in.read(buf)) > 0; ) {
            out.write(buf, 0, n);
        }
        return out.toByteArray();
    }

    /** Parses "k=v&k2=v2&" (form body or query string) into params. */
    private static void form(String text, Map<String, String> params) {
        if (text == null) {
            return;
        }
        // split drops trailing empty strings, so a trailing "&" adds nothing, and the check below
        // skips the empty pieces left by "&&".
        for (String pair : text.split("&")) {
            if (pair.isEmpty()) {
                continue;
            }
            int eq = pair.indexOf('=');
            // A pair without '=' becomes a key with the value "", so has() is true for it and
            // str() returns "".
            String k = eq < 0 ? pair : pair.substring(0, eq);
            String v = eq < 0 ? "" : pair.substring(eq + 1);
            try {
                // URLDecoder also turns '+' into a space. When a '%' escape is malformed, as in
                // "q=100%", the decoder throws IllegalArgumentException and the pair is stored
                // undecoded.
                params.put(URLDecoder.decode(k, "UTF-8"), URLDecoder.decode(v, "UTF-8"));
            } catch (java.io.UnsupportedEncodingException | IllegalArgumentException e) {
                params.put(k, v);
            }
        }
    }

    /** The request's parameters. */
    static final class Req {
        /**
         * Holds the query and body parameters merged by handle.
         */
        private final Map<String, String> params;

        Req(Map<String, String> params) {
            this.params = params;
        }

        boolean has(String k) {
            return params.containsKey(k);
        }

        /**
         * Returns "" for an absent parameter, so callers can trim and test emptiness without null
         * checks.
         */
        String str(String k) {
            String v = params.get(k);
            return v == null ? "" : v;
        }

        /**
         * Trims before parsing. " 7 " gives 7, while an absent value, "abc" or "1.5" gives def.
         */
        int num(String k, int def) {
            try {
                return Integer.parseInt(str(k).trim());
            } catch (NumberFormatException e) {
                return def;
            }
        }

        /**
         * Defaults to 0. Every id counts up from 1, so a missing uid or infoId finds no row.
         */
        int num(String k) {
            return num(k, 0);
        }
    }

    // ---------------------------------------------------------------- API

    private synchronized Map<String, Object> api(String name, Req r) {
        // Synchronized, so each call sees and changes the tables alone. An unknown name returns
        // null, which handle turns into a 404.
        switch (name) {
            case "register": return register(r);
            case "getUserInfo.do": return getUserInfo(r);
            case "updateUser.do": return updateUser(r);
            case "head.do": return head(r);
            case "headad.do": return headAd(r);
            case "launchad.do": return launchAd();
            case "groupList.do": return groupList(r);
            case "groupDetail.do": return groupDetail(r);
            case "followGroup.do": return followGroup(r);
            case "postList.do": return postList(r);
            case "postDetail.do": return postDetail(r);
            case "savePost.do": return savePost(r);
            case "deletePost.do": return deletePost(r);
            case "postOtherList.do": return postOtherList(r);
            case "replyList.do": return replyList(r);
            case "saveReply.do": return saveReply(r);
            case "getPraiseList.do": return praiseList(r);
            case "addPraise.do": return addPraise(r);
            case "getFavoriteList.do": return favoriteList(r);
            case "saveOrUpdateFavorite.do": return saveFavorite(r);
            case "selectActions.do": return selectActions(r);
            case "allActions.do": return allActions(r);
            case "getActionById.do": return actionById(r);
            case "applyAction.do": return applyAction(r);
            case "getActionMembers.do": return actionMembers(r);
            case "joinActionList.do": return joinActionList(r);
            // The only case built inline: a plain list of play types, ordered by id.
            case "getActionType.do": return ok(actionTypes());
            case "saveOrUpdateAction.do": return saveAction(r);
            case "getSimpleMessage.do": return simpleMessage(r);
            case "getMyReply.do": return myReplies(r);
            case "getMyPraise.do": return myPraises(r);
            case "getMyMessageInfo.do": return myMessages(r);
            case "getAccountList.do": return accountList(r);
            case "saveTip.do": return saveTip(r);
            case "newsList.do": return newsList(r);
            case "unReadNewsCount.do": return unreadNewsCount(r);
            default: return null;
        }
    }

    // Users

    private Map<String, Object> register(Req r) {
        // The token parameter is used directly as the account name. The UI stub's dialog text
        // reaches this as its authorization code.
        String account = r.str("token").trim();
        if (account.isEmpty()) {
            return fail("登录失败: 没有授权码");
        }
        // The account names the user. A first sign-in with an unknown account creates the user
        // with empty profile fields, the default avatar and no sign-in day.
        Map<String, Object> u = find("users", "account", account);
        if (u == null) {
            u = insert("users", "account", account, "nick", "", "avatar", img("avatar-default.png"),
                    "gender", "", "age", "", "motto", "", "phone", "", "registerTime", now(), "blocked", 0,
                    "wxToken", "", "newsReadId", 0, "signDay", "");
        }
        // Checked after creating a new user. A blocked account is refused before its wxToken or
        // daily points are touched.
        if (i(u, "blocked") == 1) {
            return fail("该账号已被禁用");
        }
        // Replaced only when the parameter is present; an empty wxToken still overwrites the
        // stored one.
        if (r.has("wxToken")) {
            u.put("wxToken", r.str("wxToken"));
        }
        // The first 10 characters of now() are the day. A sign-in on a day that differs from
        // signDay adds POINTS_SIGN_IN and records the day. For example, the seeded user 1 starts
        // with 16 points and an empty signDay, so the first sign-in gives 18; a second sign-in the
        // same day adds nothing.
        String today = now().substring(0, 10);
        if (!today.equals(u.get("signDay"))) {
            u.put("signDay", today);
            addPoints(i(u, "uid"), "每日登录", "", POINTS_SIGN_IN);
        }
        return ok(userJson(u));
    }

    private Map<String, Object> getUserInfo(Req r) {
        // An absent uid gives 0, which matches no user and gives the failure envelope.
        Map<String, Object> u = user(r.num("uid"));
        return u == null ? fail("用户不存在") : ok(userJson(u));
    }

    private Map<String, Object> updateUser(Req r) {
        Map<String, Object> u = user(r.num("uid"));
        if (u == null) {
            return fail("请先登录");
        }
        // The nick is checked before anything changes, so a blank nick fails without setting the
        // avatar or motto from the same request.
        if (r.has("nick")) {
            if (r.str("nick").trim().isEmpty()) {
                return fail("昵称不能为空");
            }
            u.put("nick", r.str("nick").trim());
        }
        // A blank or absent avatar keeps the old one, while a present motto is stored as given,
        // even when empty.
        if (!r.str("avatar").trim().isEmpty()) {
            u.put("avatar", r.str("avatar").trim());
        }
        if (r.has("motto")) {
            u.put("motto", r.str("motto"));
        }
        return ok(userJson(u));
    }

    private Map<String, Object> userJson(Map<String, Object> u) {
        // The account goes out as "username", and registerTime is sent under two names. blocked,
        // wxToken, newsReadId and signDay stay on the server.
        return obj("uid", u.get("uid"), "username", u.get("account"), "nick", u.get("nick"),
                "avatar", u.get("avatar"), "gender", u.get("gender"), "age", u.get("age"),
                "motto", u.get("motto"), "phone", u.get("phone"), "registerTime", u.get("registerTime"),
                "regTime", u.get("registerTime"));
    }

    // Headlines and ads

    private Map<String, Object> head(Req r) {
        List<Object> items = new ArrayList<>();
        // Headlines whose thing no longer exists are left out before paging. The list is newest id
        // first and continues below fromId. With the 24 seeded headlines and pageSize 10, fromId 0
        // gives ids 24 to 15, and fromId 15 gives 14 to 5.
        for (Map<String, Object> h : page(sorted("heads", "id", true, row -> info(i(row, "type"), i(row, "infoId")) != null),
                "id", true, r.num("fromId"), pageSize(r))) {
            items.add(obj("id", h.get("id"), "type", h.get("type"),
                    "info", infoJson(i(h, "type"), info(i(h, "type"), i(h, "infoId")))));
        }
        return ok(items);
    }

    private Map<String, Object> headAd(Req r) {
        // Headline ads, oldest id first. The loop below picks the first with an id above the aid
        // sent, else wraps to the first one. With ads 1 and 2: aid 0 gives 1, aid 1 gives 2, and
        // aid 2 gives 1 again.
        List<Map<String, Object>> ads = sorted("ads", "id", false, row -> "head".equals(row.get("kind")));
        if (ads.isEmpty()) {
            return fail("暂无广告");
        }
        Map<String, Object> next = ads.get(0);
        for (Map<String, Object> ad : ads) {
            if (i(ad, "id") > r.num("aid")) {
                next = ad;
                break;
            }
        }
        return ok(adJson(next));
    }

    private Map<String, Object> launchAd() {
        // The first row of kind "launch". After delete("ads", "kind", "launch") this fails with
        // the no-ads message.
        Map<String, Object> ad = find("ads", "kind", "launch");
        return ad == null ? fail("暂无广告") : ok(adJson(ad));
    }

    private Map<String, Object> adJson(Map<String, Object> ad) {
        return obj("id", ad.get("id"), "title", ad.get("title"), "imageUrl", ad.get("imageUrl"), "appLink", ad.get("appLink"));
    }

    // Circles

    private Map<String, Object> groupList(Req r) {
        // A uid of 0 or an unknown uid follows nothing, so every circle lands in others.
        int uid = r.num("uid");
        List<Object> followed = new ArrayList<>();
        List<Object> others = new ArrayList<>();
        // Circles in gid order, split by follow status. Followed ones come first, each part
        // keeping gid order.
        for (Map<String, Object> c : sorted("circles", "gid", false, row -> true)) {
            if (follow(uid, i(c, "gid")) != null) {
                followed.add(circleJson(c, uid));
            } else {
                others.add(circleJson(c, uid));
            }
        }
        followed.addAll(others);
        return ok(followed);
    }

    private Map<String, Object> groupDetail(Req r) {
        Map<String, Object> c = find("circles", "gid", r.num("gid"));
        return c == null ? fail("圈子不存在") : ok(circleJson(c, r.num("uid")));
    }

    private Map<String, Object> followGroup(Req r) {
        int uid = r.num("uid");
        int gid = r.num("gid");
        // The circle is looked up before the user check, but the user failure is reported first
        // when both are missing.
        Map<String, Object> c = find("circles", "gid", gid);
        if (user(uid) == null) {
            return fail("请先登录");
        }
        if (c == null) {
            return fail("圈子不存在");
        }
        Map<String, Object> f = follow(uid, gid);
        // Only "1" follows. Any other value, or none, unfollows.
        if (r.str("ifFollow").equals("1")) {
            if (f == null) {
                // A new follow starts with readPid at the circle's highest pid, so the existing
                // posts count as read and unReadNum starts at 0. Following again when already
                // followed adds no second row.
                insert("follows", "uid", uid, "gid", gid, "readPid", maxPid(gid), "createTime", now());
            }
            return ok(circleJson(c, uid), "关注成功");
        }
        // When the user was not following, f is null, remove finds nothing and the reply still
        // reports the unfollow. The JSON is built after the removal, so it shows follow 0.
        table("follows").remove(f);
        return ok(circleJson(c, uid), "已取消关注");
    }

    /**
     * followNum: the circle's 1-based place among the circles the user follows, in the order of
     * groupList (0 when not followed), so the last followed circle has the number of them.
     */
    private Map<String, Object> circleJson(Map<String, Object> c, int uid) {
        // For example, the seeded user 1 follows circles 1 and 2: circle 2 gets followNum 2, and
        // circle 3 gets 0.
        int gid = i(c, "gid");
        Map<String, Object> f = follow(uid, gid);
        // Counts the user's follows with a gid up to this one whose circle still exists.
        int followNum = f == null ? 0 : count("follows", row -> i(row, "uid") == uid && i(row, "gid") <= gid
                && find("circles", "gid", row.get("gid")) != null);
        // Unread posts have a pid above readPid and are not the user's own. Seeded user 1 has
        // readPid 21 in circle 1: posts 22 to 25 are newer, but 24 is their own, so 3 are unread.
        int unread = f == null ? 0 : count("posts", p -> i(p, "gid") == gid && i(p, "pid") > i(f, "readPid") && i(p, "uid") != uid);
        return obj("gid", gid, "groupName", c.get("groupName"), "groupDescription", c.get("groupDescription"),
                "groupAnnounce", c.get("groupAnnounce"), "logo", c.get("logo"), "follow", f == null ? 0 : 1,
                "unReadNum", unread, "followNum", followNum);
    }

    private Map<String, Object> follow(int uid, int gid) {
        // A linear scan returning the first match. followGroup never inserts a duplicate, so there
        // is at most one.
        for (Map<String, Object> f : table("follows")) {
            if (i(f, "uid") == uid && i(f, "gid") == gid) {
                return f;
            }
        }
        return null;
    }

    /**
     * Returns 0 for a circle with no posts. A follow made then counts every later post as unread.
     */
    private int maxPid(int gid) {
        int max = 0;
        for (Map<String, Object> p : table("posts")) {
            if (i(p, "gid") == gid) {
                max = Math.max(max, i(p, "pid"));
            }
        }
        return max;
    }

    // Posts

    private Map<String, Object> postList(Req r) {
        int uid = r.num("uid");
        int gid = r.num("gid");
        // An absent gid is 0, which matches no circle.
        if (find("circles", "gid", gid) == null) {
            return fail("圈子不存在");
        }
        // Newest first, continuing with pids below fromId.
        List<Map<String, Object>> page = page(sorted("posts", "pid", true, p -> i(p, "gid") == gid), "pid", true,
                r.num("fromId"), pageSize(r));
        // An empty later page fails with the no-more message. An empty first page is still a
        // success with an empty list.
        if (page.isEmpty() && r.num("fromId") != 0) {
            return fail("已经没有帖子了");
        }
        Map<String, Object> f = follow(uid, gid);
        // Only the first page of a followed circle marks the circle read, setting readPid to its
        // highest pid. Later pages leave the count alone.
        if (f != null && r.num("fromId") == 0) {
            f.put("readPid", maxPid(gid));
        }
        return ok(postsJson(page));
    }

    private Map<String, Object> postDetail(Req r) {
        int uid = r.num("uid");
        Map<String, Object> p = find("posts", "pid", r.num("pid"));
        if (p == null) {
            return fail("帖子不存在");
        }
        // Counted before the JSON is built, so the answer shows the visit it records.
        p.put("visitNum", i(p, "visitNum") + 1);
        Map<String, Object> json = postJson(p);
        // For uid 0 both flags are 0, because no like or favourite row has uid 0.
        json.put("hasPraise", praise(uid, 2, i(p, "pid")) == null ? 0 : 1);
        json.put("hasCollect", favorite(uid, 2, i(p, "pid")) == null ? 0 : 1);
        return ok(json);
    }

    private Map<String, Object> savePost(Req r) {
        int uid = r.num("uid");
        // The circle comes from gid, and the post stores the circle's own gid value.
        Map<String, Object> c = find("circles", "gid", r.num("gid"));
        if (user(uid) == null) {
            return fail("请先登录");
        }
        if (c == null) {
            return fail("圈子不存在");
        }
        if (r.str("title").trim().isEmpty()) {
            return fail("标题不能为空");
        }
        // The post's picture list starts empty; this method reads no picture parameter.
        Map<String, Object> p = insert("posts", "gid", c.get("gid"), "uid", uid, "title", r.str("title").trim(),
                "content", r.str("content"), "picList", new ArrayList<String>(), "visitNum", 0, "createTime", now());
        // The trimmed title goes into the points row's info.
        addPoints(uid, "发帖", r.str("title").trim(), POINTS_POST);
        return ok(postJson(p), "发帖成功");
    }

    private Map<String, Object> deletePost(Req r) {
        Map<String, Object> p = find("posts", "pid", r.num("pid"));
        if (p == null) {
            return fail("帖子不存在");
        }
        // An absent uid is 0, which matches no author, so the delete is refused.
        if (i(p, "uid") != r.num("uid")) {
            return fail("只能删除自己的帖子");
        }
        int pid = i(p, "pid");
        table("posts").remove(p);
        // Replies, likes, favourites and headlines of type 2 that point at this post go with it.
        for (String t : Arrays.asList("replies", "praises", "favorites", "heads")) {
            table(t).removeIf(row -> i(row, "type") == 2 && i(row, "infoId") == pid);
        }
        return ok(obj("pid", pid), "删除成功");
    }

    private Map<String, Object> postOtherList(Req r) {
        // Posts of the given user across all circles, newest first. A missing ownerUserId matches
        // no author, giving an empty list.
        int owner = r.num("ownerUserId");
        return ok(postsJson(page(sorted("posts", "pid", true, p -> i(p, "uid") == owner), "pid", true,
                r.num("fromId"), pageSize(r))));
    }

    private List<Object> postsJson(List<Map<String, Object>> posts) {
        List<Object> list = new ArrayList<>();
        for (Map<String, Object> p : posts) {
            list.add(postJson(p));
        }
        return list;
    }

    Map<String, Object> postJson(Map<String, Object> p) {
        int pid = i(p, "pid");
        Map<String, Object> author = user(i(p, "uid"));
        Map<String, Object> c = find("circles", "gid", p.get("gid"));
        // s() gives "" for a missing content, so the substring below cannot meet null.
        String content = s(p, "content");
        // absContent is the first 40 chars of the content, or all of it when shorter. picList is a
        // new list, not the row's own list. The like and comment counts are computed from the
        // tables on each call.
        return obj("pid", pid, "id", pid, "gid", p.get("gid"), "groupName", c == null ? "" : c.get("groupName"),
                "uid", p.get("uid"), "nick", author.get("nick"), "avatar", author.get("avatar"),
                "title", p.get("title"), "content", content,
                "absContent", content.length() > 40 ? content.substring(0, 40) : content,
                "picList", p.get("picList") == null ? null : new ArrayList<>((List<?>) p.get("picList")), "praiseNum", praiseNum(2, pid),
                "commentNum", commentNum(2, pid), "visitNum", p.get("visitNum"), "createTime", p.get("createTime"),
                "showTime", showTime(p));
    }

    // Replies and likes

    private Map<String, Object> replyList(Req r) {
        int type = r.num("type");
        int infoId = r.num("infoId");
        // All replies of the thing, oldest first. A reply's floor is its 1-based place in this
        // whole list, so floors stay right on later pages. For post 25's replies 1, 2 and 3,
        // fromId 2 returns only reply 3, still at floor 3.
        List<Map<String, Object>> all = replies(type, infoId);
        List<Object> list = new ArrayList<>();
        // The list is oldest first, so paging continues with rids above fromId.
        for (Map<String, Object> reply : page(all, "rid", false, r.num("fromId"), pageSize(r))) {
            list.add(replyJson(reply, all.indexOf(reply) + 1));
        }
        return ok(list);
    }

    /** A thing's replies, oldest first (floor 1 first). */
    List<Map<String, Object>> replies(int type, int infoId) {
        // Sorted by rid ascending. A new reply always has the highest rid, so it lands last.
        return sorted("replies", "rid", false, row -> i(row, "type") == type && i(row, "infoId") == infoId);
    }

    private Map<String, Object> saveReply(Req r) {
        int uid = r.num("uid");
        int type = r.num("type");
        int infoId = r.num("infoId");
        if (user(uid) == null) {
            return fail("请先登录");
        }
        if (info(type, infoId) == null) {
            return fail("内容不存在");
        }
        // Only a blank check uses the trimmed text; the reply stores the content untrimmed.
        if (r.str("content").trim().isEmpty()) {
            return fail("评论不能为空");
        }
        int replyUid = r.num("replyUid");
        // An explicit replyUid wins. Otherwise replyId picks the reply being answered, but only a
        // reply on the same thing, and its author becomes replyUid.
        if (replyUid == 0 && r.num("replyId") != 0) {
            Map<String, Object> target = find("replies", "rid", r.num("replyId"));
            if (target != null && i(target, "type") == type && i(target, "infoId") == infoId) {
                replyUid = i(target, "uid");
            }
        }
        // A replyUid naming no user is reset to 0, so the reply goes to the thing's owner instead.
        if (replyUid != 0 && user(replyUid) == null) {
            replyUid = 0;
        }
        // toUid is the user replied to, or else the owner of the post or play. For news the owner
        // is 0, so a plain news reply notifies nobody.
        Map<String, Object> reply = insert("replies", "type", type, "infoId", infoId, "uid", uid,
                "content", r.str("content"), "replyUid", replyUid,
                "toUid", replyUid != 0 ? replyUid : owner(type, infoId), "isRead", 0, "createTime", now());
        addPoints(uid, "回帖", title(type, infoId), POINTS_REPLY);
        // The floor is the thing's reply count after the insert, since the new reply has the
        // highest rid and comes last.
        return ok(replyJson(reply, replies(type, infoId).size()), "评论成功");
    }

    Map<String, Object> replyJson(Map<String, Object> reply, int floor) {
        Map<String, Object> u = user(i(reply, "uid"));
        // user(0) finds nothing, so a reply that answers no one gets a null replyName.
        Map<String, Object> target = user(i(reply, "replyUid"));
        return obj("rid", reply.get("rid"), "id", reply.get("rid"), "type", reply.get("type"),
                "infoId", reply.get("infoId"), "uid", reply.get("uid"), "nick", u.get("nick"), "avatar", u.get("avatar"),
                "content", reply.get("content"), "floor", floor, "replyUid", reply.get("replyUid"),
                "replyName", target == null ? null : target.get("nick"), "createTime", reply.get("createTime"),
                "showTime", showTime(reply));
    }

    private Map<String, Object> praiseList(Req r) {
        int type = r.num("type");
        int infoId = r.num("infoId");
        List<Object> list = new ArrayList<>();
        // Newest like first, continuing with ids below fromId.
        for (Map<String, Object> p : page(sorted("praises", "id", true,
                row -> i(row, "type") == type && i(row, "infoId") == infoId), "id", true, r.num("fromId"), pageSize(r))) {
            Map<String, Object> u = user(i(p, "uid"));
            list.add(obj("id", p.get("id"), "uid", p.get("uid"), "nick", u.get("nick"), "avatar", u.get("avatar"),
                    "createTime", p.get("createTime"), "showTime", showTime(p)));
        }
        return ok(list);
    }

    private Map<String, Object> addPraise(Req r) {
        int uid = r.num("uid");
        int type = r.num("type");
        int infoId = r.num("infoId");
        if (user(uid) == null) {
            return fail("请先登录");
        }
        if (info(type, infoId) == null) {
            return fail("内容不存在");
        }
        // The existing like of this user on this thing, or null.
        Map<String, Object> p = praise(uid, type, infoId);
        // Only "0" removes a like. Any other stat, or none, adds one; liking twice or removing a
        // missing like fails.
        if (r.str("stat").equals("0")) {
            if (p == null) {
                return fail("还没有赞过");
            }
            table("praises").remove(p);
        } else {
            if (p != null) {
                return fail("已经赞过了");
            }
            insert("praises", "type", type, "infoId", infoId, "uid", uid, "toUid", owner(type, infoId),
                    "isRead", 0, "createTime", now());
        }
        // p holds the state before the change. A null p means a like was just added, so hasPraise
        // is 1. praiseNum is counted after the change.
        return ok(obj("praiseNum", praiseNum(type, infoId), "hasPraise", p == null ? 1 : 0),
                p == null ? "点赞成功" : "已取消赞");
    }

    /**
     * Used for all three types, so news likes are found here too.
     */
    Map<String, Object> praise(int uid, int type, int infoId) {
        for (Map<String, Object> p : table("praises")) {
            if (i(p, "uid") == uid && i(p, "type") == type && i(p, "infoId") == infoId) {
                return p;
            }
        }
        return null;
    }

    int praiseNum(int type, int infoId) {
        return count("praises", p -> i(p, "type") == type && i(p, "infoId") == infoId);
    }

    int commentNum(int type, int infoId) {
        return count("replies", p -> i(p, "type") == type && i(p, "infoId") == infoId);
    }

    // Favourites

    private Map<String, Object> favoriteList(Req r) {
        int uid = r.num("uid");
        int type = r.num("type");
        List<Object> list = new ArrayList<>();
        // A type of 0 lists favourites of every type. Favourites whose thing no longer exists are
        // left out before paging.
        for (Map<String, Object> f : page(sorted("favorites", "id", true, row -> i(row, "uid") == uid
                && (type == 0 || i(row, "type") == type) && info(i(row, "type"), i(row, "infoId")) != null),
                "id", true, r.num("fromId"), pageSize(r))) {
            list.add(obj("id", f.get("id"), "type", f.get("type"), "infoId", f.get("infoId"),
                    "createTime", f.get("createTime"),
                    "info", infoJson(i(f, "type"), info(i(f, "type"), i(f, "infoId")))));
        }
        return ok(list);
    }

    private Map<String, Object> saveFavorite(Req r) {
        int uid = r.num("uid");
        int type = r.num("type");
        int infoId = r.num("infoId");
        if (user(uid) == null) {
            return fail("请先登录");
        }
        // Only posts (2) and plays (3) can be favourites. News, type 1, is refused as if it did
        // not exist.
        if ((type != 2 && type != 3) || info(type, infoId) == null) {
            return fail("内容不存在");
        }
        Map<String, Object> f = favorite(uid, type, infoId);
        // As with likes, only "0" removes; anything else adds, and duplicates fail.
        if (r.str("stat").equals("0")) {
            if (f == null) {
                return fail("还没有收藏");
            }
            table("favorites").remove(f);
            return ok(obj("hasCollect", 0), "取消收藏成功");
        }
        if (f != null) {
            return fail("已经收藏过了");
        }
        insert("favorites", "uid", uid, "type", type, "infoId", infoId, "createTime", now());
        return ok(obj("hasCollect", 1), "收藏成功");
    }

    private Map<String, Object> favorite(int uid, int type, int infoId) {
        for (Map<String, Object> f : table("favorites")) {
            if (i(f, "uid") == uid && i(f, "type") == type && i(f, "infoId") == infoId) {
                return f;
            }
        }
        return null;
    }

    // Plays

    private Map<String, Object> selectActions(Req r) {
        // Open and chosen plays, newest first. The seed gives plays 4, 2 and 1 in that order.
        return ok(playsJson(page(sorted("plays", "aid", true, a -> i(a, "stat") == 1 && i(a, "chosen") == 1),
                "aid", true, r.num("fromId"), pageSize(r))));
    }

    private Map<String, Object> allActions(Req r) {
        int owner = r.num("ownerUserId");
        // With an owner, that user's plays are listed in every state, including in review and
        // refused. Without one, only open plays of any owner are listed. The seeded user 1 sees
        // plays 7, 6 and 3.
        Predicate<Map<String, Object>> which = owner != 0 ? a -> i(a, "uid") == owner : a -> i(a, "stat") == 1;
        return ok(playsJson(page(sorted("plays", "aid", true, which), "aid", true, r.num("fromId"), pageSize(r))));
    }

    private Map<String, Object> actionById(Req r) {
        int uid = r.num("uid");
        // Any stat can be viewed here, and each view adds one to visitNum before the JSON is
        // built.
        Map<String, Object> a = find("plays", "aid", r.num("aid"));
        if (a == null) {
            return fail("活动不存在");
        }
        a.put("visitNum", i(a, "visitNum") + 1);
        Map<String, Object> json = playJson(a);
        json.put("hasCollect", favorite(uid, 3, i(a, "aid")) == null ? 0 : 1);
        json.put("hasPraise", praise(uid, 3, i(a, "aid")) == null ? 0 : 1);
        json.put("hasEnroll", member(uid, i(a, "aid")) == null ? 0 : 1);
        return ok(json);
    }

    private Map<String, Object> applyAction(Req r) {
        int uid = r.num("uid");
        Map<String, Object> a = find("plays", "aid", r.num("aid"));
        if (user(uid) == null) {
            return fail("请先登录");
        }
        // Only open plays take enrolments. Plays in review or refused answer as if missing.
        if (a == null || i(a, "stat") != 1) {
            return fail("活动不存在");
        }
        if (member(uid, i(a, "aid")) != null) {
            return fail("您已经报名了");
        }
        insert("members", "aid", a.get("aid"), "uid", uid, "createTime", now());
        Map<String, Object> json = playJson(a);
        json.put("hasEnroll", 1);
        return ok(json, "报名成功");
    }

    private Map<String, Object> actionMembers(Req r) {
        int aid = r.num("aid");
        if (find("plays", "aid", aid) == null) {
            return fail("活动不存在");
        }
        List<Object> list = new ArrayList<>();
        // Members oldest first, continuing with ids above fromId. hasEnrolledNum counts every
        // member of the play, not just this page.
        for (Map<String, Object> m : page(sorted("members", "id", false, row -> i(row, "aid") == aid), "id", false,
                r.num("fromId"), pageSize(r))) {
            Map<String, Object> u = user(i(m, "uid"));
            list.add(obj("id", m.get("id"), "uid", m.get("uid"), "nick", u.get("nick"), "avatar", u.get("avatar"),
                    "createTime", m.get("createTime"), "showTime", showTime(m)));
        }
        return ok(obj("hasEnrolledNum", enrolled(aid), "actionMembers", list));
    }

    private Map<String, Object> joinActionList(Req r) {
        int uid = r.num("uid");
        // Plays the user is enrolled in, in any state, newest first.
        return ok(playsJson(page(sorted("plays", "aid", true, a -> member(uid, i(a, "aid")) != null), "aid", true,
                r.num("fromId"), pageSize(r))));
    }

    private List<Object> actionTypes() {
        List<Object> list = new ArrayList<>();
        for (Map<String, Object> t : sorted("types", "id", false, row -> true)) {
            list.add(obj("id", t.get("id"), "typeCode", t.get("typeCode"), "typeName", t.get("typeName")));
        }
        return list;
    }

    /**
     * A new play is open at once (stat 1) and not chosen, so it shows in allActions but not in
     * selectActions. The typeCode must match a row of the types table, and startTime must match
     * the pattern exactly. The cover is added after the insert because its name needs the new aid.
     */
    @SuppressWarnings("unchecked")
    private Map<String, Object> saveAction(Req r) {
        int uid = r.num("uid");
        if (user(uid) == null) {
            return fail("请先登录");
        }
        if (r.str("title").trim().isEmpty()) {
            return fail("标题不能为空");
        }
        if (find("types", "typeCode", r.str("typeCode")) == null) {
            return fail("请选择活动类型");
        }
        String start = r.str("startTime").trim();
        if (!start.matches("\\d{4}-\\d{2}-\\d{2} \\d{2}:\\d{2}")) {
            return fail("开始时间的格式是 yyyy-MM-dd HH:mm");
        }
        Map<String, Object> a = insert("plays", "uid", uid, "typeCode", r.str("typeCode"), "title", r.str("title").trim(),
                "description", r.str("description"), "place", r.str("place"), "startTime", start,
                "picList", new ArrayList<String>(), "chosen", 0, "stat", 1, "visitNum", 0, "createTime", now());
        // The picture given, else a cover of the server's own.
        String pic = r.str("pic").trim();
        ((List<String>) a.get("picList")).add(pic.isEmpty() ? img("play-" + a.get("aid") + ".png") : pic);
        // The answer reflects the cover just added to picList.
        return ok(playJson(a), "发布成功");
    }

    private List<Object> playsJson(List<Map<String, Object>> plays) {
        List<Object> list = new ArrayList<>();
        for (Map<String, Object> a : plays) {
            list.add(playJson(a));
        }
        return list;
    }

    Map<String, Object> playJson(Map<String, Object> a) {
        int aid = i(a, "aid");
        // The play type's name goes out as "type", and an unknown typeCode gives "". picList is a
        // new list, not the row's own list.
        Map<String, Object> owner = user(i(a, "uid"));
        Map<String, Object> type = find("types", "typeCode", a.get("typeCode"));
        return obj("aid", aid, "id", aid, "uid", a.get("uid"), "nick", owner.get("nick"), "avatar", owner.get("avatar"),
                "typeCode", a.get("typeCode"), "type", type == null ? "" : type.get("typeName"), "title", a.get("title"),
                "description", a.get("description"), "place", a.get("place"), "startTime", a.get("startTime"),
                "picList", new ArrayList<>((List<?>) a.get("picList")), "hasEnrolledNum", enrolled(aid),
                "praiseNum", praiseNum(3, aid), "commentNum", commentNum(3, aid), "visitNum", a.get("visitNum"),
                "stat", a.get("stat"), "createTime", a.get("createTime"), "showTime", showTime(a));
    }

    /**
     * One enrolment per user and play; applyAction refuses a second.
     */
    private Map<String, Object> member(int uid, int aid) {
        for (Map<String, Object> m : table("members")) {
            if (i(m, "uid") == uid && i(m, "aid") == aid) {
                return m;
            }
        }
        return null;
    }

    private int enrolled(int aid) {
        return count("members", m -> i(m, "aid") == aid);
    }

    // Messages

    private Map<String, Object> simpleMessage(Req r) {
        int uid = r.num("uid");
        // Counts unread replies and likes addressed to the user and not made by them, plus unread
        // system messages. For the seeded user 1 this gives 3, 3 and 1.
        return ok(obj("replyCount", count("replies", row -> toMe(row, uid) && i(row, "isRead") == 0),
                "praiseCount", count("praises", row -> toMe(row, uid) && i(row, "isRead") == 0),
                "messageCount", count("messages", row -> i(row, "uid") == uid && i(row, "isRead") == 0)));
    }

    private static boolean toMe(Map<String, Object> row, int uid) {
        // uid 0 matches nothing, even rows whose toUid is 0. Leaving out the user's own rows keeps
        // them from being told about their own replies and likes.
        return uid != 0 && i(row, "toUid") == uid && i(row, "uid") != uid;
    }

    private Map<String, Object> myReplies(Req r) {
        int uid = r.num("uid");
        List<Object> list = new ArrayList<>();
        // Replies addressed to the user, newest first.
        for (Map<String, Object> reply : page(sorted("replies", "rid", true, row -> toMe(row, uid)), "rid", true,
                r.num("fromId"), pageSize(r))) {
            int type = i(reply, "type");
            // A reply that answered the user's own comment is labelled as such. Otherwise the
            // label follows the type: a play, or else a post. A news reply only reaches a user
            // through replyUid, since news has no owner.
            String what = i(reply, "replyUid") == uid ? "回复了你的评论" : type == 3 ? "回复了你的活动" : "回复了你的帖子";
            list.add(noticeJson(reply, i(reply, "rid"), s(reply, "content"), what + "：" + title(type, i(reply, "infoId"))));
        }
        // Every reply to the user is marked read, not only those on this page. A following
        // simpleMessage therefore reports replyCount 0.
        table("replies").stream().filter(row -> toMe(row, uid)).forEach(row -> row.put("isRead", 1));
        return ok(list);
    }

    private Map<String, Object> myPraises(Req r) {
        int uid = r.num("uid");
        List<Object> list = new ArrayList<>();
        for (Map<String, Object> p : page(sorted("praises", "id", true, row -> toMe(row, uid)), "id", true,
                r.num("fromId"), pageSize(r))) {
            int type = i(p, "type");
            // For a like, messageInfo holds the action text and basicMsg the thing's title.
            list.add(noticeJson(p, i(p, "id"), type == 3 ? "赞了你的活动" : "赞了你的帖子", title(type, i(p, "infoId"))));
        }
        // Every like addressed to the user is marked read, not only this page.
        table("praises").stream().filter(row -> toMe(row, uid)).forEach(row -> row.put("isRead", 1));
        return ok(list);
    }

    private Map<String, Object> noticeJson(Map<String, Object> row, int id, String messageInfo, String basicMsg) {
        // The sender is the user who replied or liked, looked up by the row's uid.
        Map<String, Object> from = user(i(row, "uid"));
        return obj("id", id, "type", row.get("type"), "infoId", row.get("infoId"), "uid", row.get("uid"),
                "infoNick", from.get("nick"), "infoAvatar", from.get("avatar"), "messageInfo", messageInfo,
                "basicMsg", basicMsg, "isRead", row.get("isRead"), "createTime", row.get("createTime"));
    }

    private Map<String, Object> myMessages(Req r) {
        int uid = r.num("uid");
        List<Object> list = new ArrayList<>();
        for (Map<String, Object> m : page(sorted("messages", "id", true, row -> i(row, "uid") == uid), "id", true,
                r.num("fromId"), pageSize(r))) {
            // System messages share the notice layout, with a fixed sender name and the server's
            // own system avatar.
            list.add(obj("id", m.get("id"), "infoNick", "系统消息", "infoAvatar", img("system.png"),
                    "messageInfo", m.get("content"), "basicMsg", m.get("title"), "isRead", m.get("isRead"),
                    "createTime", m.get("createTime")));
        }
        // All of the user's system messages are marked read, not only this page.
        table("messages").stream().filter(row -> i(row, "uid") == uid).forEach(row -> row.put("isRead", 1));
        return ok(list);
    }

    // Points, reports, news

    private Map<String, Object> accountList(Req r) {
        int uid = r.num("uid");
        if (user(uid) == null) {
            return fail("用户不存在");
        }
        // Newest first. The total sums every row of the user, not just the page.
        List<Map<String, Object>> all = sorted("points", "id", true, row -> i(row, "uid") == uid);
        int total = 0;
        for (Map<String, Object> p : all) {
            total += i(p, "addAccount");
        }
        // pageFromId is a row offset, not an id, and negative values count as 0. The seeded user 1
        // has 3 rows worth 16 points in all: pageFromId 2 gives just the oldest row, worth 10, and
        // pageFromId 5 gives none.
        int from = Math.max(0, r.num("pageFromId"));
        List<Object> list = new ArrayList<>();
        for (Map<String, Object> p : all.subList(Math.min(from, all.size()), Math.min(from + pageSize(r), all.size()))) {
            list.add(obj("id", p.get("id"), "accountName", p.get("accountName"), "accountinfo", p.get("accountinfo"),
                    "addAccount", p.get("addAccount"), "createTime", p.get("createTime")));
        }
        return ok(obj("account", total, "info", list));
    }

    private void addPoints(int uid, String name, String info, int points) {
        // One row per award, holding the reason, the related title and the amount.
        insert("points", "uid", uid, "accountName", name, "accountinfo", info, "addAccount", points, "createTime", now());
    }

    private Map<String, Object> saveTip(Req r) {
        int uid = r.num("uid");
        if (user(uid) == null) {
            return fail("请先登录");
        }
        // The reported thing must exist. An unknown type gives null from info() and fails here.
        if (info(r.num("type"), r.num("infoId")) == null) {
            return fail("内容不存在");
        }
        if (r.str("content").trim().isEmpty()) {
            return fail("请填写举报理由");
        }
        Map<String, Object> tip = insert("tips", "uid", uid, "type", r.num("type"), "infoId", r.num("infoId"),
                "content", r.str("content").trim(), "createTime", now());
        // The answer is a copy of the new report row.
        return ok(new LinkedHashMap<>(tip), "举报成功");
    }

    private Map<String, Object> newsList(Req r) {
        // Newest first. An empty later page fails as in postList.
        List<Map<String, Object>> page = page(sorted("news", "id", true, row -> true), "id", true, r.num("fromId"),
                pageSize(r));
        if (page.isEmpty() && r.num("fromId") != 0) {
            return fail("已经没有资讯了");
        }
        Map<String, Object> u = user(r.num("uid"));
        // Any successful listing by a known user, on any page, marks all news read by setting
        // newsReadId to the highest news id.
        if (u != null) {
            int max = 0;
            for (Map<String, Object> n : table("news")) {
                max = Math.max(max, i(n, "id"));
            }
            u.put("newsReadId", max);
        }
        List<Object> list = new ArrayList<>();
        for (Map<String, Object> n : page) {
            list.add(newsJson(n));
        }
        return ok(list);
    }

    private Map<String, Object> unreadNewsCount(Req r) {
        Map<String, Object> u = user(r.num("uid"));
        // An unknown or absent uid has readId 0, so every news row counts as unread. The seeded
        // user 1 has read up to 3, so news 4 to 6 make 3.
        int readId = u == null ? 0 : i(u, "newsReadId");
        return ok(obj("name", "资讯快递", "logo", img("news-logo.png"),
                "unReadNum", count("news", n -> i(n, "id") > readId)));
    }

    Map<String, Object> newsJson(Map<String, Object> n) {
        int id = i(n, "id");
        // Replies and likes on news use type 1.
        return obj("id", id, "title", n.get("title"), "content", n.get("content"), "thumbnail", n.get("thumbnail"),
                "nick", n.get("nick"), "commentNum", commentNum(1, id), "praiseNum", praiseNum(1, id),
                "createTime", n.get("createTime"), "showTime", showTime(n));
    }

    // Things by type: 1 news, 2 post, 3 play

    Map<String, Object> info(int type, int id) {
        // Any type other than 1, 2 or 3 finds nothing, and callers answer with the not-found
        // message.
        switch (type) {
            case 1: return find("news", "id", id);
            case 2: return find("posts", "pid", id);
            case 3: return find("plays", "aid", id);
            default: return null;
        }
    }

    private Map<String, Object> infoJson(int type, Map<String, Object> row) {
        // Types other than 1 and 2 are rendered as plays. The callers only pass rows info() found,
        // so the type is one of 1 to 3.
        return type == 1 ? newsJson(row) : type == 2 ? postJson(row) : playJson(row);
    }

    private int owner(int type, int id) {
        Map<String, Object> row = info(type, id);
        // News has no owner, so its replies and likes get toUid 0 unless they answer a user.
        return type == 1 || row == null ? 0 : i(row, "uid");
    }

    private String title(int type, int id) {
        Map<String, Object> row = info(type, id);
        // An empty title when the thing is gone keeps the points and notice text free of null.
        return row == null ? "" : s(row, "title");
    }

    // ---------------------------------------------------------------- tables

    List<Map<String, Object>> table(String name) {
        // Creates and stores an empty list for a new name. Reads of unknown tables therefore work,
        // and the rows stay in the table once something is inserted.
        return tables.computeIfAbsent(name, k -> new ArrayList<>());
    }

    /** Adds a row; tests add data the seed lacks with it. */
    public synchronized Map<String, Object> insert(String table, Object... columns) {
        // The key is set first and then each column pair. Columns must come as name and value
        // pairs; an odd count throws ArrayIndexOutOfBoundsException.
        String key = KEYS.getOrDefault(table, "id");
        // For example, after the seed's 31 posts, the next post gets pid 32.
        int id = lastIds.getOrDefault(table, 0) + 1;
        lastIds.put(table, id);
        Map<String, Object> row = new LinkedHashMap<>();
        row.put(key, id);
        for (int k = 0; k < columns.length; k += 2) {
            row.put((String) columns[k], columns[k + 1]);
        }
        table(table).add(row);
        return row;
    }

    Map<String, Object> find(String table, String column, Object value) {
        for (Map<String, Object> row : table(table)) {
            // Objects.equals needs the same type. The Integer 1 matches a stored int id, but the
            // String "1" does not, which is why the API methods pass numbers from num().
            if (Objects.equals(row.get(column), value)) {
                return row;
            }
        }
        return null;
    }

    Map<String, Object> user(int uid) {
        // user(0) is always null, because uids start at 1.
        return find("users", "uid", uid);
    }

    private int count(String table, Predicate<Map<String, Object>> which) {
        return (int) table(table).stream().filter(which).count();
    }

    /**
     * Filters first, then sorts by the int value of key. A missing or non-numeric key sorts as 0.
     */
    List<Map<String, Object>> sorted(String table, String key, boolean newestFirst, Predicate<Map<String, Object>> which) {
        List<Map<String, Object>> list = new ArrayList<>();
        for (Map<String, Object> row : table(table)) {
            if (which.test(row)) {
                list.add(row);
            }
        }
        // List.sort is stable, so rows with equal keys keep their table order.
        Comparator<Map<String, Object>> byKey = Comparator.comparingInt(row -> i(row, key));
        list.sort(newestFirst ? byKey.reversed() : byKey);
        return list;
    }

    /** Rows after fromId in list order (0: from the start), at most size of them. */
    private static List<Map<String, Object>> page(List<Map<String, Object>> list, String key, boolean newestFirst,
                                                  int fromId, int size) {
        List<Map<String, Object>> page = new ArrayList<>();
        for (Map<String, Object> row : list) {
            int id = i(row, key);
            // Assumes list is sorted in the direction newestFirst names. For ids 9, 7, 4, 2 newest
            // first, fromId 7 and size 2 give 4 and 2; fromId 0 starts at 9.
            if (fromId == 0 || (newestFirst ? id < fromId : id > fromId)) {
                page.add(row);
                // pageSize never returns less than 1, so the page stops at exactly size rows.
                if (page.size() == size) {
                    break;
                }
            }
        }
        return page;
    }

    private static int pageSize(Req r) {
        // Defaults to 20 and clamps to 1 to 100. "0" gives 1, "500" gives 100, and a non-number
        // gives 20.
        return Math.max(1, Math.min(100, r.num("pageSize", 20)));
    }

    static int i(Map<String, Object> row, String column) {
        Object v = row.get(column);
        // Non-numbers, including numeric strings such as the seed's ages, read as 0.
        return v instanceof Number ? ((Number) v).intValue() : 0;
    }

    static String s(Map<String, Object> row, String column) {
        Object v = row.get(column);
        // A missing value gives "" rather than "null".
        return v == null ? "" : v.toString();
    }

    static Map<String, Object> obj(Object... kv) {
        // A LinkedHashMap, so keys stay in the order given. Keys must be Strings and come in
        // pairs.
        Map<String, Object> map = new LinkedHashMap<>();
        for (int k = 0; k < kv.length; k += 2) {
            map.put((String) kv[k], kv[k + 1]);
        }
        return map;
    }

    private static Map<String, Object> ok(Object value) {
        return ok(value, "成功");
    }

    private static Map<String, Object> ok(Object value, String message) {
        // Every answer uses this envelope. A success has the value, and a failure has a null
        // value.
        return obj("success", true, "message", message, "value", value);
    }

    private static Map<String, Object> fail(String message) {
        return obj("success", false, "message", message, "value", null);
    }

    private static String now() {
        return LocalDateTime.now().format(TIME);
    }

    /** "MM-dd HH:mm" of the row's createTime. */
    static String showTime(Map<String, Object> row) {
        String t = s(row, "createTime");
        // A time shorter than 16 characters is returned whole.
        return t.length() >= 16 ? t.substring(5, 16) : t;
    }

    String img(String name) {
        // The image is served by handle's /img/ branch, since it shares the base URL.
        return baseUrl() + "/img/" + name;
    }

    // ---------------------------------------------------------------- seed

    private void seed() {
        // Every seed time is a minute offset from this one base, passed to at(), so the seed's
        // times are the same on every run.
        LocalDateTime base = LocalDateTime.of(2016, 3, 1, 8, 0);
        String[][] users = {
            {"tester", "小测", "男", "25", "每天进步一点点", "13800000001"},
            {"alice", "阿丽", "女", "23", "爱拍照的吃货", ""},
            {"bob", "老鲍", "男", "31", "", ""},
            {"blocked", "违规用户", "男", "30", "", ""},
        };
        for (String[] u : users) {
            // Matches the id insert will give, because reset emptied the table and cleared
            // lastIds. Avatars and the newsReadId of user 1 rely on it.
            int uid = table("users").size() + 1;
            insert("users", "account", u[0], "nick", u[1], "avatar", img("avatar-" + uid + ".png"), "gender", u[2],
                    "age", u[3], "motto", u[4], "phone", u[5], "registerTime", at(base, -60 + uid),
                    "blocked", u[0].equals("blocked") ? 1 : 0, "wxToken", "", "newsReadId", uid == 1 ? 3 : 0,
                    "signDay", "");
        }

        String[][] circles = {
            {"摄影圈", "分享你镜头里的城市", "本周主题：春天。请勿发布广告。"},
            {"美食圈", "吃遍大街小巷", "推荐店铺请写明地址。"},
            {"户外圈", "徒步、骑行、露营", "出行注意安全。"},
            {"读书圈", "一起读书，一起成长", "每月共读一本书。"},
        };
        for (String[] c : circles) {
            // The circle's logo uses the gid that insert is about to give, by the same count.
            insert("circles", "groupName", c[0], "groupDescription", c[1], "groupAnnounce", c[2],
                    "logo", img("circle-" + (table("circles").size() + 1) + ".png"));
        }

        // Posts 1-25 in circle 1 (authors 2, 3, 1 in turn; pictures on some), then 26-31.
        for (int pid = 1; pid <= 25; pid++) {
            // pid % 4 picks the number of pictures: 1 gives one, 2 gives three, other values give
            // none. The author is 1 + pid % 3: pid 3 is user 1's, pid 4 user 2's, and pid 5 user
            // 3's.
            int pics = pid % 4 == 1 ? 1 : pid % 4 == 2 ? 3 : 0;
            post(1, 1 + pid % 3, "摄影日记第" + pid + "篇", "今天在街角拍到的光影，第" + pid + "次尝试不同的构图，欢迎大家指点。",
                    pics, at(base, pid * 60));
        }
        // Posts 26 to 31 go to circles 2 to 4, each with its own picture count.
        post(2, 1, "巷子里的牛肉面", "汤头浓郁，面条劲道，老板很热情。地址在老城区第三个路口。", 2, at(base, 26 * 60));
        post(2, 2, "自制提拉米苏", "第一次做就成功了，配方分享给大家。", 1, at(base, 27 * 60));
        post(2, 3, "周末烧烤攻略", "准备食材的清单和腌料的做法。", 0, at(base, 28 * 60));
        post(3, 2, "香山徒步路线", "从东门上山，全程约三小时。", 4, at(base, 29 * 60));
        post(3, 3, "新手露营装备", "帐篷、睡袋和防潮垫怎么选。", 0, at(base, 30 * 60));
        post(4, 3, "三月共读书目", "这个月我们读一本关于城市的书。", 0, at(base, 31 * 60));

        // The readPid values set the unread counts: 21 in circle 1 leaves posts 22, 23 and 25
        // unread for user 1, and 28 in circle 2 leaves none.
        follow(1, 1, 21, base);
        follow(1, 2, 28, base);
        follow(2, 1, 25, base);
        follow(2, 3, 30, base);
        follow(3, 1, 25, base);
        follow(3, 4, 31, base);

        String[][] news = {
            {"城市地铁新线路今日开通", "新线路全长二十公里，设站十五座，早晚高峰发车间隔三分钟。"},
            {"春季花展将在公园举行", "花展为期一个月，展出各类花卉三百余种，市民可免费参观。"},
            {"老城区道路改造完成了", "改造后的道路更宽，人行道铺设了新的步道砖。"},
            {"图书馆延长周末开放时间", "自下周起，图书馆周末开放到晚上九点。"},
            {"本周末天气晴好适合出游", "气温回升，最高气温二十度，适合户外活动。"},
            {"社区将开展免费义诊活动", "周六上午在社区广场，提供测血压、问诊等服务。"},
        };
        // News ids follow table order, with times 90 minutes apart, so newer news has a higher id.
        for (String[] n : news) {
            int id = table("news").size() + 1;
            // The thumbnail name uses the id insert is about to give, as in the other seed loops.
            insert("news", "title", n[0], "content", n[1], "thumbnail", img("news-" + id + ".png"), "nick", "编辑部",
                    "createTime", at(base, 100 + id * 90));
        }

        // The type codes the seeded plays and saveAction refer to.
        String[][] types = {{"outdoor", "户外"}, {"party", "聚会"}, {"sport", "运动"}, {"study", "学习"}};
        for (String[] t : types) {
            insert("types", "typeCode", t[0], "typeName", t[1]);
        }
        // Plays get aids 1 to 7 in call order. The last two numbers are chosen and stat.
        play(2, "outdoor", "周末香山徒步", "香山东门", "2016-04-09 08:30", 1, 1, "一起爬山看春花，量力而行。", base);
        play(3, "party", "读书会：春天的诗", "城市书房", "2016-04-16 14:00", 1, 1, "每人带一首诗来分享。", base);
        play(1, "sport", "羽毛球友谊赛", "体育馆二号场", "2016-04-23 19:00", 0, 1, "自带球拍，场地费平摊。", base);
        play(2, "study", "摄影入门课", "摄影圈活动室", "2016-05-07 10:00", 1, 1, "讲解曝光和构图，带上相机。", base);
        play(3, "outdoor", "夜跑团", "滨江步道", "2016-05-12 20:00", 0, 1, "五公里轻松跑。", base);
        play(1, "party", "生日派对", "小测家", "2016-05-20 18:00", 0, 0, "等待审核的活动。", base);
        play(1, "study", "未通过的活动", "线上", "2016-05-28 20:00", 0, 2, "没有通过审核的活动。", base);
        // Each pair is an aid and a uid. User 1 is enrolled in plays 1 and 2.
        int[][] members = {{1, 3}, {1, 1}, {2, 1}, {2, 2}, {3, 2}, {3, 3}, {4, 3}};
        for (int[] m : members) {
            // Enrolment times are 30 minutes apart in insert order.
            insert("members", "aid", m[0], "uid", m[1], "createTime", at(base, 2000 + table("members").size() * 30));
        }

        // Replies: [type, infoId, uid, replyUid, isRead, content]; the told user follows from them.
        Object[][] replies = {
            {2, 25, 3, 0, 1, "光线真好，用的什么镜头？"},
            {2, 25, 1, 3, 1, "应该是定焦头吧"},
            {2, 25, 2, 0, 1, "是五十毫米定焦，谢谢喜欢"},
            {2, 26, 2, 0, 1, "看起来好好吃，周末去试试"},
            {2, 26, 3, 2, 0, "同去同去"},
            {2, 26, 2, 1, 0, "楼主，店几点开门？"},
            {2, 24, 3, 0, 0, "构图很有意思"},
            {1, 1, 1, 0, 1, "终于开通了，上班方便多了"},
            {1, 1, 2, 1, 0, "同感，少走好多路"},
        };
        for (Object[] rep : replies) {
            // Comes after posts, news and plays, because owner() looks them up to work out toUid,
            // exactly as saveReply does.
            int type = (Integer) rep[0];
            int infoId = (Integer) rep[1];
            int replyUid = (Integer) rep[3];
            insert("replies", "type", type, "infoId", infoId, "uid", rep[2], "content", rep[5], "replyUid", replyUid,
                    "toUid", replyUid != 0 ? replyUid : owner(type, infoId), "isRead", rep[4],
                    "createTime", at(base, 3000 + table("replies").size() * 15));
        }
        // Likes: [type, infoId, uid, isRead]
        int[][] praises = {{2, 25, 1, 1}, {2, 25, 3, 1}, {2, 24, 2, 1}, {2, 26, 2, 0}, {2, 26, 3, 0},
            {1, 1, 2, 1}, {1, 1, 3, 1}, {3, 1, 1, 1}, {3, 3, 2, 0}};
        // A like's toUid is always the thing's owner, 0 for news. Rows with isRead 0 make user 1's
        // unread likes.
        for (int[] p : praises) {
            insert("praises", "type", p[0], "infoId", p[1], "uid", p[2], "toUid", owner(p[0], p[1]), "isRead", p[3],
                    "createTime", at(base, 3500 + table("praises").size() * 15));
        }
        // User 1 keeps posts 10 and 25 and play 1. User 2 keeps post 26.
        insert("favorites", "uid", 1, "type", 2, "infoId", 10, "createTime", at(base, 3800));
        insert("favorites", "uid", 1, "type", 2, "infoId", 25, "createTime", at(base, 3810));
        insert("favorites", "uid", 1, "type", 3, "infoId", 1, "createTime", at(base, 3820));
        insert("favorites", "uid", 2, "type", 2, "infoId", 26, "createTime", at(base, 3830));

        // Headlines: posts 25-13, news 6-1 and open plays 5-1 taken in turn, the first taken newest.
        List<int[]> postHeads = new ArrayList<>();
        // Each pool holds type and infoId pairs, newest thing first.
        List<int[]> newsHeads = new ArrayList<>();
        List<int[]> playHeads = new ArrayList<>();
        for (int pid = 25; pid >= 13; pid--) {
            postHeads.add(new int[] {2, pid});
        }
        for (int id = 6; id >= 1; id--) {
            newsHeads.add(new int[] {1, id});
        }
        for (int aid = 5; aid >= 1; aid--) {
            playHeads.add(new int[] {3, aid});
        }
        List<int[]> heads = new ArrayList<>();
        List<List<int[]>> pools = Arrays.asList(postHeads, newsHeads, playHeads);
        // Takes one from each pool that still has items, in the order posts, news, plays, until
        // all are empty. The first three taken are post 25, news 6 and play 5.
        while (pools.stream().anyMatch(p -> !p.isEmpty())) {
            for (List<int[]> pool : pools) {
                if (!pool.isEmpty()) {
                    heads.add(pool.remove(0));
                }
            }
        }
        // Reversed so that the first taken gets the highest id: headline 24 is post 25, 23 is news
        // 6, and 22 is play 5. That is what head, newest first, shows at the top.
        Collections.reverse(heads);
        for (int[] h : heads) {
            insert("heads", "type", h[0], "infoId", h[1]);
        }

        // The links and the image carry the server's own base URL. Ad 2 has an empty imageUrl.
        insert("ads", "kind", "head", "title", "春季摄影大赛开始报名", "imageUrl", img("ad-1.png"),
                "appLink", baseUrl() + "/mobile/ad?id=1");
        insert("ads", "kind", "head", "title", "没有图片的广告", "imageUrl", "", "appLink", baseUrl() + "/mobile/ad?id=2");
        insert("ads", "kind", "launch", "title", "启动页", "imageUrl", img("launch.png"),
                "appLink", baseUrl() + "/mobile/ad?id=3");

        // User 1 gets one read message and one unread message. User 2 gets one unread message.
        insert("messages", "uid", 1, "title", "欢迎加入", "content", "欢迎来到圈子，先去关注几个感兴趣的圈子吧。",
                "isRead", 1, "createTime", at(base, -50));
        insert("messages", "uid", 1, "title", "活动审核通过", "content", "你发布的活动「羽毛球友谊赛」已通过审核。",
                "isRead", 0, "createTime", at(base, 4000));
        insert("messages", "uid", 2, "title", "欢迎加入", "content", "欢迎来到圈子。", "isRead", 0,
                "createTime", at(base, -40));

        // These three rows make user 1's 16 points: 10 + 5 + 1.
        insert("points", "uid", 1, "accountName", "注册奖励", "accountinfo", "", "addAccount", 10, "createTime", at(base, -59));
        insert("points", "uid", 1, "accountName", "发帖", "accountinfo", "摄影日记第3篇", "addAccount", POINTS_POST,
                "createTime", at(base, 180));
        insert("points", "uid", 1, "accountName", "回帖", "accountinfo", "摄影日记第25篇", "addAccount", POINTS_REPLY,
                "createTime", at(base, 3015));

        // Jobs and houses are read by no API method of this class.
        insert("jobs", "title", "摄影助理", "company", "光影工作室", "salary", "4000-6000", "description", "协助摄影师完成外拍，会基本修图。");
        insert("jobs", "title", "餐厅店长", "company", "巷子面馆", "salary", "6000-8000", "description", "负责门店日常运营。");
        insert("jobs", "title", "户外领队", "company", "山野俱乐部", "salary", "5000-7000", "description", "带队徒步，有急救证优先。");
        String[][] houses = {
            {"new", "滨江新城三居室", "总价 180 万"}, {"new", "地铁口两居室", "总价 150 万"},
            {"old", "老城区学区房", "总价 120 万"}, {"old", "公园旁一居室", "总价 90 万"},
            {"rent", "整租两居室", "月租 3000 元"}, {"rent", "合租主卧", "月租 1500 元"},
        };
        for (String[] h : houses) {
            insert("houses", "kind", h[0], "title", h[1], "price", h[2], "description", h[1] + "，" + h[2] + "，看房请预约。");
        }
    }

    private void post(int gid, int uid, String title, String content, int pics, String time) {
        // The pid insert will give, used here to name the pictures. Seeded visit counts are pid *
        // 3.
        int pid = table("posts").size() + 1;
        List<String> picList = new ArrayList<>();
        for (int k = 1; k <= pics; k++) {
            picList.add(img("post-" + pid + "-" + k + ".png"));
        }
        insert("posts", "gid", gid, "uid", uid, "title", title, "content", content, "picList", picList,
                "visitNum", pid * 3, "createTime", time);
    }

    private void follow(int uid, int gid, int readPid, LocalDateTime base) {
        // The seed's own follow helper. It takes the readPid as given, unlike followGroup, which
        // sets it to the circle's newest pid.
        insert("follows", "uid", uid, "gid", gid, "readPid", readPid, "createTime", at(base, -30));
    }

    private void play(int uid, String typeCode, String title, String place, String start, int chosen, int stat,
                      String description, LocalDateTime base) {
        // The aid insert will give, used for the cover name. visitNum is aid * 7, and picList is a
        // mutable list with one cover.
        int aid = table("plays").size() + 1;
        insert("plays", "uid", uid, "typeCode", typeCode, "title", title, "description", description, "place", place,
                "startTime", start, "picList", new ArrayList<>(Collections.singletonList(img("play-" + aid + ".png"))),
                "chosen", chosen, "stat", stat, "visitNum", aid * 7, "createTime", at(base, 1500 + aid * 60));
    }

    private static String at(LocalDateTime base, int minutes) {
        // Negative minutes give times before the base, as the seeded registration times use.
        return base.plusMinutes(minutes).format(TIME);
    }

    /** Takes away the rows whose column holds the value, e.g. the seed's launch ad. */
    public synchronized void delete(String table, String column, Object value) {
        // Removes every matching row, with the same type rule as find(). Rows that point at a
        // removed thing stay, but the list endpoints skip them when the thing is gone.
        table(table).removeIf(row -> Objects.equals(row.get(column), value));
    }
}
