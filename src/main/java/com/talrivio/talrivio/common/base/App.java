/*
 * Holds process-wide static state: the signed-in user's profile strings, screen metrics,
 * image-style suffixes derived from screen width, the Alibaba media service and a storage
 * namespace. onCreate fills most of it in order: it records the instance for getInstance, starts
 * the Alibaba SDK asynchronously, reads display metrics, configures Universal Image Loader, then
 * builds the style strings and picks the namespace. Metrics must be read before initImageLoader
 * and the style strings, which all divide sWidthPix. Profile fields live only in memory and change
 * through the static setters.
 */
package com.talrivio.talrivio.common.base;

import android.app.Application;
import android.content.Context;
import android.util.Log;

import com.alibaba.sdk.android.AlibabaSDK;
import com.alibaba.sdk.android.media.MediaService;
import com.alibaba.sdk.android.openaccount.OauthService;
import com.nostra13.universalimageloader.cache.disc.naming.Md5FileNameGenerator;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.ImageLoaderConfiguration;
import com.nostra13.universalimageloader.core.assist.QueueProcessingType;
import com.nostra13.universalimageloader.core.download.BaseImageDownloader;
import com.taobao.tae.sdk.callback.InitResultCallback;

public class App extends Application {

    /**
     * NOT_LOGIN is a compile-time constant, so this forward reference is inlined and uid starts as
     * "0", the value other code compares against to detect a logged-out user.
     */
    private static String uid = App.NOT_LOGIN;
    private static String username = "";
    private static String nick="";
    private static String avatar = "";
    private static String gender = "";
    private static String age = "";
    private static String motto = "";
    private static String phone = "";
    /**
     * Unlike the other profile fields it has no default, so getFirstTime returns null until
     * setFirstTime is called.
     */
    private static String firstTime;
    private static String registerTime = "";
    public static final String NOT_LOGIN = "0";
    public static final int DATA_LENGTH = 20;
    public static final int LOADMORE_LENGTH = 14;
    /**
     * Screen density; sWidthDp is sWidthPix divided by it and truncated, e.g. 1080 px at 2.75
     * gives 392.
     */
    public static float sScale;
    public static int sWidthDp;
    public static int sWidthPix;
    public static int sHeightPix;
    /**
     * Null until the SDK's async init succeeds; a failed init leaves it null for the whole
     * process.
     */
    public static MediaService mediaService;
    public static String listImgStyle;
    public static String largeImgStyle;
    public static String avatarStyle;
    public static String welcomeAdStyle;
    /**
     * Set at the start of onCreate; getInstance returns null before that.
     */
    public static App ctx;
    public static String environment;
    public static final String DEVELOPERMENT = "DEVELOPERMENT";
    public static final String PRODECTION = "PRODECTION";
    /**
     * Overwritten in onCreate, so this initial value is only seen before the application is
     * created.
     */
    public static String NAMESPACE = "talrivio-dev";

    public static String getUid() {
        return uid;
    }

    public static void setUid(String uid) {
        App.uid = uid;
    }

    public static String getUsername() {
        return username;
    }

    public static void setUsername(String username) {
        App.username = username;
    }

    public static String getNick() {
        return nick;
    }

    public static void setNick(String nick) {
        App.nick = nick;
    }

    public static String getAvatar() {
        return avatar;
    }

    public static void setAvatar(String avatar) {
        App.avatar = avatar;
    }

    public static String getGender() {
        return gender;
    }

    public static void setGender(String gender) {
        App.gender = gender;
    }

    public static String getAge() {
        return age;
    }

    public static void setAge(String age) {
        App.age = age;
    }

    public static String getMotto() {
        return motto;
    }

    public static void setMotto(String motto) {
        App.motto = motto;
    }

    public static String getPhone() {
        return phone;
    }

    public static void setPhone(String phone) {
        App.phone = phone;
    }

    public static String getRegisterTime() {
        return registerTime;
    }

    public static void setRegisterTime(String registerTime) {
        App.registerTime = registerTime;
    }

    public static App getInstance() {
        return ctx;
    }

    public static String getFirstTime() {
        return firstTime;
    }

    public static void setFirstTime(String firstTime) {
        App.firstTime = firstTime;
    }

    /**
     * Relies on sWidthPix; onCreate calls it once the screen size is read.
     */
    public static void initImageLoader(Context ctx) {
        // LIFO ordering loads the most recently requested image first, and images saved to disk
        // are bounded to a third of the screen width each way: 360 x 360 px on a 1080 px screen.
        ImageLoaderConfiguration config = new ImageLoaderConfiguration.Builder(
                ctx)
                .threadPriority(Thread.NORM_PRIORITY - 2)// 线程的优先级
                .denyCacheImageMultipleSizesInMemory() // 禁止多样变换
                .diskCacheFileNameGenerator(new Md5FileNameGenerator()) // 将保存的时候的URI名称用MD5加密
                .diskCacheSize(50 * 1024 * 1024) // 50 MiB
                .diskCacheFileCount(300) // 可以缓存300个文件
                .imageDownloader(new BaseImageDownloader(ctx))
                .tasksProcessingOrder(QueueProcessingType.LIFO)
                .diskCacheExtraOptions(sWidthPix/3, sWidthPix/3, null)
                .build();

        ImageLoader.getInstance().init(config);
    }

    @Override
    public void onCreate() {
        super.onCreate();
        ctx=this;
        // Init completes later on a callback; credentials are registered and mediaService assigned
        // only on success, and a failure is silently dropped.
        AlibabaSDK.asyncInit(this, new InitResultCallback() {
            @Override
            public void onSuccess() {
                Log.e("AlibabaSDK", "SDK初始化成功");
                AlibabaSDK.getService(OauthService.class).addAppCredential(
                        3, "YOUR_APP_KEY",
                        "YOUR_APP_SECRET");
                AlibabaSDK.getService(OauthService.class).addAppCredential(
                        4, "YOUR_APP_ID",
                        "YOUR_APP_KEY");
                AlibabaSDK.getService(OauthService.class).addAppCredential(
                        2, "YOUR_APP_ID",
                        "YOUR_APP_SECRET");
                mediaService = AlibabaSDK.getService(MediaService.class);
            }

            @Override
            public void onFailure(int code, String message) {

            }
        });

        //几个常用的数据与动态改变尺寸的无关
        sScale=getResources().getDisplayMetrics().density;
        sWidthPix=getResources().getDisplayMetrics().widthPixels;
        sHeightPix=getResources().getDisplayMetrics().heightPixels;
        sWidthDp=(int) (sWidthPix/sScale);

        initImageLoader(this);

        // Image styles scale with screen width; at 1080 px the list style becomes
        // "@1e_1c_270w_270h" and the avatar style "@108-1ci" (radius 108, circle crop).
        listImgStyle="@1e_1c_"+(sWidthPix/4)+"w_"+(sWidthPix/4)+"h";
        // At 1080 px these give "@1080w_1l" for large images and "@1080w" for the welcome ad.
        largeImgStyle="@"+sWidthPix+"w"+"_1l";
        avatarStyle="@"+(sWidthPix/10)+"-1ci";
        welcomeAdStyle="@"+sWidthPix+"w";
        // environment is hardcoded, so NAMESPACE always ends up as "talrivio-pd".
        environment = PRODECTION;
        if(environment.equals(DEVELOPERMENT)){
            NAMESPACE = "talrivio-dev";
        }else {
            NAMESPACE = "talrivio-pd";
        }
    }

}
