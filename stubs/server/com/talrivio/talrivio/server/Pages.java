/*
 * Part of the replacement of the app's server, for tests and the app's start: the plain HTML pages
 * that the app's WebViews and share links open, built from the server's tables. Links of the form
 * http://talrivio/?method=... are commands that the app's WebView clients catch.
 */
package com.talrivio.talrivio.server;

import java.util.List;
import java.util.Map;

import static com.talrivio.talrivio.server.AppServer.i;
import static com.talrivio.talrivio.server.AppServer.s;

final class Pages {

    private final AppServer server;

    /** Called with the server's lock held. */
    Pages(AppServer server) {
        this.server = server;
    }

    /** The page for a path under /talrivio, or null when there is none. */
    String render(String path, AppServer.Req r) {
        switch (path) {
            case "/mobile/info-detail.html": return newsDetail(r.num("infoId"), r.num("uid"));
            case "/mobile/account-rule.html": return accountRule();
            case "/mobile/position/list": return jobList();
            case "/mobile/position/detail": return jobDetail(r.num("pid"));
            case "/mobile/house-list": return houseList();
            case "/mobile/house-new-detail": return houseDetail("new", r.num("id"));
            case "/mobile/house-old-detail": return houseDetail("old", r.num("id"));
            case "/mobile/house-rent-detail": return houseDetail("rent", r.num("id"));
            case "/mobile/ad": return adPage(r.num("id"));
            case "/weixin/info-detail.html": return shareNews(r.num("infoId"));
            case "/weixin/post-detail.html": return sharePost(r.num("pid"));
            case "/weixin/activity-detail.html": return sharePlay(r.num("aid"));
            default: return null;
        }
    }

    static String notFound() {
        return page("没有找到", "<p>页面不存在</p>");
    }

    private String newsDetail(int id, int uid) {
        Map<String, Object> n = server.find("news", "id", id);
        if (n == null) {
            return null;
        }
        StringBuilder body = new StringBuilder();
        body.append("<h1>").append(esc(s(n, "title"))).append("</h1>\n<p class=\"meta\">").append(esc(s(n, "nick")))
                .append(' ').append(esc(s(n, "createTime"))).append("</p>\n<img src=\"").append(esc(s(n, "thumbnail")))
                .append("\">\n<div class=\"content\">").append(esc(s(n, "content"))).append("</div>\n");
        boolean liked = server.praise(uid, 1, id) != null;
        body.append("<p><a id=\"praise\" href=\"http://talrivio/?method=praiseNews\">")
                .append(liked ? "已赞" : "赞").append(" (").append(server.praiseNum(1, id)).append(")</a></p>\n");
        List<Map<String, Object>> replies = server.replies(1, id);
        body.append("<h2>评论 (").append(replies.size()).append(")</h2>\n<ul id=\"comments\">\n");
        int floor = 0;
        for (Map<String, Object> reply : replies) {
            Map<String, Object> json = server.replyJson(reply, ++floor);
            String nick = s(json, "nick");
            body.append("<li id=\"reply-").append(i(json, "rid")).append("\"><img src=\"").append(esc(s(json, "avatar")))
                    .append("\" width=\"24\"> <b>").append(esc(nick)).append("</b> 第").append(floor).append("层 ");
            if (json.get("replyName") != null) {
                body.append("回复 ").append(esc(s(json, "replyName"))).append("：");
            }
            body.append(esc(s(json, "content"))).append(" <a href=\"http://talrivio/?method=replyFloor&amp;rid=")
                    .append(i(json, "rid")).append("&amp;nick=").append(escape(nick)).append("&amp;uid=")
                    .append(i(json, "uid")).append("\">回复</a></li>\n");
        }
        body.append("</ul>");
        return page(s(n, "title"), body.toString());
    }

    private String accountRule() {
        return page("积分规则", "<h1>积分规则</h1>\n<ul>\n<li>每天第一次登录：+" + AppServer.POINTS_SIGN_IN + "</li>\n"
                + "<li>发帖：+" + AppServer.POINTS_POST + "</li>\n<li>回帖：+" + AppServer.POINTS_REPLY + "</li>\n</ul>");
    }

    private String jobList() {
        StringBuilder body = new StringBuilder("<h1>找工作</h1>\n<ul>\n");
        for (Map<String, Object> job : server.sorted("jobs", "id", false, row -> true)) {
            body.append("<li><a href=\"").append(server.baseUrl()).append("/mobile/position/detail?pid=")
                    .append(i(job, "id")).append("\">").append(esc(s(job, "title"))).append("</a> ")
                    .append(esc(s(job, "company"))).append(' ').append(esc(s(job, "salary"))).append("</li>\n");
        }
        return page("找工作", body.append("</ul>").toString());
    }

    private String jobDetail(int id) {
        Map<String, Object> job = server.find("jobs", "id", id);
        if (job == null) {
            return null;
        }
        return page(s(job, "title"), "<h1>" + esc(s(job, "title")) + "</h1>\n<p>" + esc(s(job, "company")) + "</p>\n<p>"
                + esc(s(job, "salary")) + "</p>\n<p>" + esc(s(job, "description")) + "</p>");
    }

    private String houseList() {
        StringBuilder body = new StringBuilder("<h1>找房子</h1>\n<ul>\n");
        for (Map<String, Object> house : server.sorted("houses", "id", false, row -> true)) {
            body.append("<li><a href=\"http://talrivio/?method=house-").append(s(house, "kind")).append("&amp;pid=")
                    .append(i(house, "id")).append("\">").append(esc(s(house, "title"))).append("</a> ")
                    .append(esc(s(house, "price"))).append("</li>\n");
        }
        return page("找房子", body.append("</ul>").toString());
    }

    private String houseDetail(String kind, int id) {
        Map<String, Object> house = server.find("houses", "id", id);
        if (house == null || !kind.equals(house.get("kind"))) {
            return null;
        }
        return page(s(house, "title"), "<h1>" + esc(s(house, "title")) + "</h1>\n<p>" + esc(s(house, "price"))
                + "</p>\n<p>" + esc(s(house, "description")) + "</p>");
    }

    private String adPage(int id) {
        Map<String, Object> ad = server.find("ads", "id", id);
        if (ad == null) {
            return null;
        }
        String img = s(ad, "imageUrl").isEmpty() ? "" : "\n<img src=\"" + esc(s(ad, "imageUrl")) + "\">";
        return page(s(ad, "title"), "<h1>" + esc(s(ad, "title")) + "</h1>" + img);
    }

    private String shareNews(int id) {
        Map<String, Object> n = server.find("news", "id", id);
        return n == null ? null : page(s(n, "title"), "<h1>" + esc(s(n, "title")) + "</h1>\n<img src=\""
                + esc(s(n, "thumbnail")) + "\">\n<p>" + esc(s(n, "content")) + "</p>");
    }

    private String sharePost(int pid) {
        Map<String, Object> p = server.find("posts", "pid", pid);
        if (p == null) {
            return null;
        }
        Map<String, Object> json = server.postJson(p);
        StringBuilder body = new StringBuilder("<h1>" + esc(s(json, "title")) + "</h1>\n<p class=\"meta\">"
                + esc(s(json, "groupName")) + " " + esc(s(json, "nick")) + " " + esc(s(json, "createTime")) + "</p>\n<p>"
                + esc(s(json, "content")) + "</p>\n");
        for (Object pic : (List<?>) json.get("picList")) {
            body.append("<img src=\"").append(esc(pic.toString())).append("\">\n");
        }
        return page(s(json, "title"), body.toString());
    }

    private String sharePlay(int aid) {
        Map<String, Object> a = server.find("plays", "aid", aid);
        if (a == null) {
            return null;
        }
        Map<String, Object> json = server.playJson(a);
        return page(s(json, "title"), "<h1>" + esc(s(json, "title")) + "</h1>\n<p>" + esc(s(json, "type")) + " "
                + esc(s(json, "startTime")) + " " + esc(s(json, "place")) + "</p>\n<p>发起人：" + esc(s(json, "nick"))
                + "，已报名 " + json.get("hasEnrolledNum") + " 人</p>\n<p>" + esc(s(json, "description")) + "</p>");
    }

    private static String page(String title, String body) {
        return "<!DOCTYPE html>\n<html><head><meta charset=\"utf-8\">"
                + "<meta name=\"viewport\" content=\"width=device-width, initial-scale=1\"><title>" + esc(title)
                + "</title></head>\n<body>\n" + body + "\n</body></html>\n";
    }

    private static String esc(String s) {
        return s.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;").replace("\"", "&quot;");
    }

    /** The %XX / %uXXXX escaping of page links (letters, digits and @*_+-./ stay as they are). */
    private static String escape(String s) {
        StringBuilder out = new StringBuilder();
        for (char c : s.toCharArray()) {
            if ((c >= 'a' && c <= 'z') || (c >= 'A' && c <= 'Z') || (c >= '0' && c <= '9') || "@*_+-./".indexOf(c) >= 0) {
                out.append(c);
            } else if (c < 256) {
                out.append(String.format("%%%02X", (int) c));
            } else {
                out.append(String.format("%%u%04X", (int) c));
            }
        }
        return out.toString();
    }
}
