/*
 * Connects an Android host activity to the native "mango" engine: it gathers device, user, channel
 * and package details, prepares the resource cache, and starts the engine through NDKMain.
 * setupPlatform must run before initEngine, because it creates the root layout that initEngine
 * shows and sets the static userId, channelCode and packageName that initEngine passes to
 * NDKMain.init. Resource loads look in the on-disk cache first and fall back to the APK assets.
 * Back presses go to the registered callbacks first and otherwise become a native back-key event.
 * Shutdown and any uncaught exception both end the process.
 */
package com.tordetix.mango.ndk;

import android.app.Activity;
import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Bundle;
import android.util.Log;
import android.view.inputmethod.InputMethodManager;
import android.widget.FrameLayout;

import com.tordetix.mango.ActivityCallbacks;
import com.tordetix.mango.AppConfig;
import com.tordetix.mango.DialogRegistry;
import com.tordetix.mango.Platform;

import graphics.SpriteRenderer;

import render.InputSurfaceController;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.util.Hashtable;

public abstract class MangoBaseActivity extends DialogRegistry {

    /**
     * Built on the first getDeviceModel call and reused by every later call.
     */
    protected static String deviceModel;
    public static String userId="";
    public static String channelCode;
    public static String packageName;

    public MangoBaseActivity(Activity host) {
        super(host);
        Platform.autoShowDisplay=false;
        // Any uncaught exception on any thread is handed to NetworkUtil.dumpJavaAsync, and then
        // the process exits with status 0.
        Thread.setDefaultUncaughtExceptionHandler(new Thread.UncaughtExceptionHandler() {
            @Override
            public void uncaughtException(Thread t, Throwable ex) {
                NetworkUtil.dumpJavaAsync(ex);
                System.exit(0);
            }
        });
    }

    public static String getDeviceModel() {
        if(deviceModel==null) {
            // For example, model X on release R at API 33 gives "Android.X(AndroidR) API33 <GL
            // version> ", and "arm64" or "arm32" is then appended.
            String model="Android." + Build.MODEL + "(Android" + Build.VERSION.RELEASE + ") API" + Build.VERSION.SDK_INT + " "+Platform.getGLVersion()+" ";
            boolean isArm64=false;
            // The device counts as arm64 if any listed ABI contains "arm64", even when that ABI is
            // not the first one listed.
            for(String abi : Build.SUPPORTED_ABIS) {
                if(abi.contains("arm64")) isArm64=true;
            }
            deviceModel=model+(isArm64?"arm64":"arm32");
            Log.i("Mango", "model=" + deviceModel);
        }
        return deviceModel;
    }

    @Override
    public void hideKeyboard() {
        super.hideKeyboard();
        // If anything fails here, such as when no view has focus, the error is logged and the
        // super call above still stands.
        try {
            InputMethodManager imm = (InputMethodManager)DialogRegistry.activity.getSystemService(Context.INPUT_METHOD_SERVICE);
            if(imm.isActive()) {
                imm.hideSoftInputFromWindow(DialogRegistry.activity.getCurrentFocus ().getWindowToken(), InputMethodManager.HIDE_NOT_ALWAYS);
            }
        }
        catch(Exception ex) {
            ex.printStackTrace();
        }
    }

    // Strips ':' and puts the characters at even positions before those at odd positions
    protected String scrambleString(String input) {
        // Example: "ab:cd:e" becomes "abcde", which gives "ace" followed by "bd", so the result is
        // "acebd".
        String output="";
        input=input.replaceAll(":", "");
        int len=input.length();
        for(int i=0;i<len;i+=2) {
            output+=input.charAt(i);
        }
        for(int i=1;i<len;i+=2) {
            output+=input.charAt(i);
        }
        return output;
    }

    @Override
    public int getTargetFps() {
        return -1;
    }

    @Override
    public int getFrameSkip() {
        return -1;
    }

    protected String getLogoName() {
        return "piplogo_512.ctn";
    }
    protected int getLogoDuration() {
        return 200;
    }

    @Override
    public byte[] loadCachedResource(String resPath) {
        // A cached copy under baseDir/cachedata takes priority. If that file exists but cannot be
        // read, null is returned and the asset is not tried.
        File cachedata=new File(Platform.baseDir,"cachedata/"+resPath);
        if(cachedata.exists()) {
            try {
                return NetworkUtil.readFile(cachedata);
            }
            catch(Exception ex) {
                ex.printStackTrace();
            }
            return null;
        }
        else {
            return loadAssetBytes(resPath);
        }
    }

    /**
     * Returns null whenever the asset is missing or cannot be read. The stream is closed by
     * try-with-resources.
     */
    public byte[] loadAssetBytes(String resPath) {
        try(InputStream is = DialogRegistry.activity.getAssets().open(resPath)) {
            Log.i("Mango", "loadLocalResource /assets/" + resPath);
            return NetworkUtil.readStream(is);
        } catch(Exception ex) {
            Log.e("Mango", "loadLocalResource miss: " + resPath);
        }
        return null;
    }

    /**
     * Returns the whole file decoded as UTF-8, or null when the file is absent or reading fails.
     */
    protected String readStoredId() {
        File account = new File(Platform.baseDir, "ficon.pip");
        if (account.exists()) {
            byte[] bytes=new byte[(int)account.length()];
            try {
                FileInputStream fis=new FileInputStream(account);
                fis.read(bytes);
                fis.close();
                return new String(bytes, "UTF-8");
            }
            catch (Exception ex) {
                return null;
            }
        }
        return null;
    }

    /**
     * Saves the current static userId, which overwrites any earlier value. Errors are only logged.
     */
    protected void writeStoredId() {
        File account = new File(Platform.baseDir, "ficon.pip");
        try {
            FileOutputStream fos = new FileOutputStream(account);
            fos.write(userId.getBytes("UTF-8"));
            fos.close();
        }
        catch(Exception ex) {
            ex.printStackTrace();
        }
    }

    @Override
    protected String getMainClassName() {
        return RenderHost.class.getName();
    }

    @Override
    protected boolean handleBackKey() {
        // The first callback that returns true consumes the press, and the native engine is not
        // told.
        for(ActivityCallbacks ac : activityCallbacks) {
            if(ac.onHostBackPressed()) {
                return true;
            }
        }
        NDKMain.sendEvent(NDKMain.GAME_EVENT_BACKKEY, null);
        // The key is reported as handled in every case, so the host never gets default Back
        // behaviour from here.
        return true;
    }

    @Override
    protected boolean shouldKeepScreenOn() {
        return true;
    }

    @Override
    protected boolean isLandscape() {
        return false;
    }

    @Override
    protected boolean isSoundEnabled() {
        return false;
    }

    protected Hashtable<String, int[]> intArrayCache = new Hashtable<String, int[]>();
    /**
     * Both fields are reset in setupPlatform and passed to NDKMain.init as the device id and extra
     * parameter.
     */
    protected String deviceIdSeed="";
    protected String extraParam="";

    @Override
    public void initEngine(Bundle savedInstanceState) {
        super.initEngine(savedInstanceState);
        File cdata=new File(Platform.baseDir,"cachedata");
        // mkdirs creates the cache directory before it is listed, so listFiles has a directory to
        // read.
        cdata.mkdirs();
        // Without the "v4data" marker the cache is from an older format and is wiped
        if(!new File(cdata,"v4data").exists()) {
            for(File f : cdata.listFiles()) {
                f.delete();
            }
            try {
                // A failure to create the marker is ignored, so the wipe runs again at the next
                // start.
                new File(cdata,"v4data").createNewFile();
            }
            catch(Exception ex) {}
        }
        // The root layout only becomes the content view when AppConfig says no content is attached
        // yet.
        if(!AppConfig.contentAttached) {
            DialogRegistry.activity.setContentView(AppConfig.rootLayout);
        }
        SpriteRenderer.flushed=true;
        AppConfig.rootLayout.addView(new LogoView(DialogRegistry.activity, getLogoName(), getLogoDuration()));
        prepareResources();
        NetworkUtil.dumpCrashAsync(Platform.baseDir);
        Log.i("mango","screenWidth:"+Platform.displayWidth+"; screenHeight"+Platform.displayHeight);
        // This is the last step, so native init sees the prepared cache directory and the identity
        // values that setupPlatform filled in. Any global values queued earlier are pushed only
        // after this call.
        NDKMain.init(Platform.displayWidth, Platform.displayHeight, Platform.baseDir + "/", deviceIdSeed, getDeviceModel(), AppConfig.getAppKey(), extraParam, userId, channelCode, packageName, DialogRegistry.activity.getAssets(),Build.VERSION.SDK_INT);
    }

    @Override
    public void shutdownEngine() {
        super.shutdownEngine();
        NDKMain.gmaindestroy();
        Log.i("mango", "postdestroy");
        // The native engine is destroyed before the process is ended.
        System.exit(0);
    }

    @Override
    public void setupPlatform(Bundle savedInstanceState) {
        super.setupPlatform(savedInstanceState);
        InputSurfaceController.enabled=true;
        InputSurfaceController.active=true;
        AppConfig.context=DialogRegistry.activity;
        AppConfig.activity=DialogRegistry.activity;
        // This creates the root layout that initEngine and the other classes here add views to.
        AppConfig.rootLayout=new FrameLayout(DialogRegistry.activity);
        deviceIdSeed="";
        extraParam="";
        if("".length()>0) {
            userId=scrambleString(extraParam);
        }
        else {
            // A seed shorter than 10 characters is not used as the id. Instead the id stored on
            // disk is reused, or on first run a millisecond timestamp becomes the id and is saved.
            if (deviceIdSeed.length() < 10) {
                userId = readStoredId();
                if(userId==null) {
                    userId = String.valueOf(System.currentTimeMillis());
                    writeStoredId();
                }
            } else {
                userId = deviceIdSeed;
            }
        }
        try {
            packageName=DialogRegistry.activity.getApplication().getPackageName();
            PackageManager packageManager = DialogRegistry.activity.getApplication().getPackageManager();
            ApplicationInfo appInfo = packageManager.getApplicationInfo(packageName, PackageManager.GET_META_DATA);
            // The channel is read from the manifest meta-data key "ChannelCode". If there is no
            // meta-data bundle the read throws, and the fallback below applies.
            channelCode=appInfo.metaData.getString("ChannelCode");
        }
        catch(Exception ex) {
            ex.printStackTrace();
        }
        // Both a missing and an empty channel end up as "CUNKNOWN", so native code always receives
        // a non-empty channel.
        if(channelCode==null || channelCode.isEmpty()) {
            channelCode="CUNKNOWN";
        }
    }
}
