/*
 * Builds every server address the app calls from one base URL. The static block picks that base
 * from App.environment, and a system property can replace it. Each constant below is then built
 * from it once, when the class is first loaded. JSON endpoints hang off BASIC_URL, while the
 * mobile and share pages hang off BASIC directly. Constants containing %s are String.format
 * templates that callers fill with an id; news_detail takes two values, the info id and the uid.
 */
package com.talrivio.talrivio.config;

import com.talrivio.talrivio.common.base.App;

public class Urls
{
    // JSON basic_url
    public static String BASIC;

    /**
     * Runs before the initializers declared after it, because static initializers run in source
     * order. BASIC is therefore set before BASIC_URL and the page constants are computed.
     */
    static
    {
        // Chooses the development server only when the environment equals App.DEVELOPERMENT; any
        // other value falls through to the second address.
        if (App.environment.equals(App.DEVELOPERMENT))
        {
            BASIC = "http://192.168.1.151:8080/talrivio";
        }
        else
        {
            BASIC = "http://203.0.113.10/talrivio";
        }
        // A "talrivio.server" system property, when set, replaces whichever base was chosen above;
        // when it is absent, the chosen base is kept.
        BASIC = System.getProperty("talrivio.server", BASIC);
    }

    /**
     * Must stay below the static block; moved above it, this would read BASIC while it is still
     * null and yield "null/api/". Later assignments to the public BASIC field do not change any
     * constant here, since each was computed once.
     */
    public static final String BASIC_URL = BASIC + "/api/";

    /**
     * Unlike most endpoints here, this path has no ".do" suffix.
     */
    public static final String Register = BASIC_URL + "register";

    public static final String GETUSERINFO = BASIC_URL + "getUserInfo.do";

    public static final String BASIC_headline = BASIC_URL + "head.do";

    public static final String BASIC_HEADAD = BASIC_URL + "headad.do";

    public static final String BASIC_CHOICE = BASIC_URL + "selectActions.do";

    public static final String BASIC_PLAY = BASIC_URL + "allActions.do";

    public static final String BASIC_PLAYDETAIL = BASIC_URL + "getActionById.do";

    public static final String BASIC_ACTIONMEMBER = BASIC_URL + "getActionMembers.do";

    public static final String BASIC_APPLYACTION = BASIC_URL + "applyAction.do";

    public static final String circleList = BASIC_URL + "groupList.do";

    public static final String circleInfo = BASIC_URL + "groupDetail.do";

    public static final String postList = BASIC_URL + "postList.do";

    // 获取帖子详情
    public static final String postDetail = BASIC_URL + "postDetail.do";

    // 获取评论
    public static final String replyList = BASIC_URL + "replyList.do";

    // 获取赞列表
    public static final String likeList = BASIC_URL + "getPraiseList.do";

    // 点赞
    public static final String like = BASIC_URL + "addPraise.do";

    // 评论
    public static final String saveReply = BASIC_URL + "saveReply.do";

    // 收藏列表
    public static final String collection = BASIC_URL + "getFavoriteList.do";

    // 添加收藏
    public static final String addfavorite = BASIC_URL + "saveOrUpdateFavorite.do";

    // 赞
    public static final String addPraise = BASIC_URL + "addPraise.do";

    // 我的关注列表
    public static final String getAccountList = BASIC_URL + "getAccountList.do";

    // 关注圈子
    public static final String followGroup = BASIC_URL + "followGroup.do";

    // 保存帖子
    public static final String savePost = BASIC_URL + "savePost.do";

    public static final String postOtherList = BASIC_URL + "postOtherList.do";

    // 圈友的活动
    public static final String joinActionList = BASIC_URL + "joinActionList.do";

    // 圈友
    public static final String getSimpleMessage = BASIC_URL + "getSimpleMessage.do";

    // 活动类型
    public static final String getPlayType = BASIC_URL + "getActionType.do";

    // 发起活动
    public static final String postPlay = BASIC_URL + "saveOrUpdateAction.do";

    // 更新用户
    public static final String updateUser = BASIC_URL + "updateUser.do";

    // 我赞过的
    public static final String getMyPraise = BASIC_URL + "getMyPraise.do";

    // getMyMessageInfo
    public static final String getMyMessageInfo = BASIC_URL + "getMyMessageInfo.do";

    // sendNote
    public static final String sendNote = BASIC_URL + "sendNote.do";

    // getMyReply
    public static final String getMyReply = BASIC_URL + "getMyReply.do";

    // savePhoneAndPassword
    public static final String savePhoneAndPassword = BASIC_URL + "savePhoneAndPassword.do";

    // updateUserPhone
    public static final String updateUserPhone = BASIC_URL + "updateUserPhone.do";

    // saveTip
    public static final String saveTip = BASIC_URL + "saveTip.do";

    // unReadNewsCount
    public static final String unReadNewsCount = BASIC_URL + "unReadNewsCount.do";

    // newsList
    public static final String newsList = BASIC_URL + "newsList.do";

    // detail
    public static final String news_detail = BASIC + "/mobile/info-detail.html?infoId=%s&uid=%s";

    // account_rule
    public static final String account_rule = BASIC + "/mobile/account-rule.html";

    // list
    public static final String findWork = BASIC + "/mobile/position/list";

    // detail
    public static final String workDetail = BASIC + "/mobile/position/detail?pid=%s";

    // new_house
    public static final String newhouseDetail = BASIC + "/mobile/house-new-detail?id=%s";

    // old_house
    public static final String oldDetail = BASIC + "/mobile/house-old-detail?id=%s";

    //rent_house
    public static final String rentDetail = BASIC + "/mobile/house-rent-detail?id=%s";

    // house_list
    public static final String findHouse = BASIC + "/mobile/house-list";

    /**
     * 分享配置
     */
    // 活动分享
    public static final String shareWeiXin = BASIC + "/weixin/activity-detail.html?aid=%s";

    // 资讯分享
    public static final String shareWeiXinNews = BASIC + "/weixin/info-detail.html?infoId=%s";

    // 圈子分享
    public static final String shareWeiXinPost = BASIC + "/weixin/post-detail.html?pid=%s";

    // 启动页
    public static final String launchAd = BASIC_URL + "launchad.do";

    // 删除帖子
    public static final String deletePost = BASIC_URL + "deletePost.do";
}
