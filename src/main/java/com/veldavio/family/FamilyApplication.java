/*
 * Runs once per process. onCreate fills the public static directory paths and screen size, then
 * sets up preferences, the image loader, the chat client, push and the OSS client, and other
 * classes read the results through the static fields. The order matters: the image loader's disc
 * cache uses PKG_PATH from initDirs, and the push switch reads PreferenceManager, which must be
 * initialized first.
 */
package com.veldavio.family;

import android.app.Application;
import android.util.DisplayMetrics;

import com.alibaba.sdk.android.oss.ClientConfiguration;
import com.alibaba.sdk.android.oss.OSS;
import com.alibaba.sdk.android.oss.OSSClient;
import com.alibaba.sdk.android.oss.common.auth.OSSCredentialProvider;
import com.alibaba.sdk.android.oss.common.auth.OSSPlainTextAKSKCredentialProvider;
import com.hyphenate.chat.EMClient;
import com.hyphenate.chat.EMOptions;
import com.nostra13.universalimageloader.cache.disc.impl.UnlimitedDiscCache;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.ImageLoaderConfiguration;
import com.umeng.message.PushAgent;
import com.veldavio.common.helper.PreferenceManager;

import java.io.File;
import java.util.Collections;

/**
 * 应用入口：初始化图片加载、本地存储、聊天、推送、OSS 上传和本地目录
 */
public class FamilyApplication extends Application {

    /**
     * OSS 服务地址：桶名加在主机名前，如 example-bucket.oss.example
     */
    private static final String OSS_HOST = "oss.example";
    private static final String OSS_ENDPOINT = "http://" + OSS_HOST;

    /**
     * 拍照、裁剪图片目录
     */
    public static String IMAGE_DIR;

    /**
     * 相册图片缓存目录
     */
    public static String CACHE_DIR;

    /**
     * 图片加载的磁盘缓存目录（设置里显示大小并可清除）
     */
    public static String PKG_PATH;

    /**
     * The shared upload client; it is null until initOss runs in onCreate.
     */
    public static OSS oss;

    /**
     * 屏幕宽度（px）
     */
    public static float width;

    /**
     * 屏幕高度（dp）
     */
    public static float height;

    /**
     * 聊天未读消息数
     */
    public static int unReadNum = 0;

    @Override
    public void onCreate() {
        super.onCreate();

        initDirs();
        initScreenSize();

        PreferenceManager.init(this);

        initImageLoader();

        EMOptions options = new EMOptions();
        EMClient.getInstance().init(this, options);

        // 推送开关沿用设置里保存的状态
        PushAgent pushAgent = PushAgent.getInstance(this);
        // A switch that was never saved counts as on.
        if (PreferenceManager.getInstance().getBoolean("notifitionFlag", true)) {
            pushAgent.enable();
        } else {
            pushAgent.disable();
        }

        initOss();
    }

    private void initDirs() {
        // getExternalFilesDir and getExternalCacheDir return null when shared storage is
        // unavailable, so internal storage is used instead.
        File filesDir = getExternalFilesDir(null);
        if (filesDir == null) {
            filesDir = getFilesDir();
        }
        File cacheDir = getExternalCacheDir();
        if (cacheDir == null) {
            cacheDir = getCacheDir();
        }

        File imageDir = new File(filesDir, "image");
        File albumDir = new File(filesDir, "cache");
        File imageCacheDir = new File(cacheDir, "images");
        imageDir.mkdirs();
        albumDir.mkdirs();
        imageCacheDir.mkdirs();

        IMAGE_DIR = imageDir.getAbsolutePath();
        CACHE_DIR = albumDir.getAbsolutePath();
        PKG_PATH = imageCacheDir.getAbsolutePath();
    }

    private void initScreenSize() {
        DisplayMetrics dm = getResources().getDisplayMetrics();
        width = dm.widthPixels;
        // Dividing by density gives dp: 1920px at density 3 gives 640.
        height = dm.heightPixels / dm.density;
    }

    private void initImageLoader() {
        DisplayImageOptions options = new DisplayImageOptions.Builder()
                .cacheInMemory(true)
                .cacheOnDisc(true)
                .build();

        // Three loading threads, one decoded size per image in memory, and a disc cache in
        // PKG_PATH with no size limit.
        ImageLoaderConfiguration config = new ImageLoaderConfiguration.Builder(this)
                .threadPoolSize(3)
                .denyCacheImageMultipleSizesInMemory()
                .discCache(new UnlimitedDiscCache(new File(PKG_PATH)))
                .defaultDisplayImageOptions(options)
                .build();
        ImageLoader.getInstance().init(config);
    }

    private void initOss() {
        OSSCredentialProvider credentialProvider =
                new OSSPlainTextAKSKCredentialProvider("OSS_ACCESS_KEY_ID", "OSS_ACCESS_KEY_SECRET");

        ClientConfiguration conf = new ClientConfiguration();
        // Turns off HTTPDNS, so the system's DNS resolves the endpoint host.
        conf.setHttpDnsEnable(false);
        // 不是阿里云的域名也按“桶名.域名”访问
        conf.setCustomCnameExcludeList(Collections.singletonList(OSS_HOST));

        // Uses the application context, which lives as long as the process.
        oss = new OSSClient(getApplicationContext(), OSS_ENDPOINT, credentialProvider, conf);
    }

    /**
     * 当前定位城市：没有定位服务，所以为空
     */
    public static String getPositionCity() {
        // Callers get null every time.
        return null;
    }
}
