/*
 * Acts as the static bridge between Java and the native "mango" library. It declares the native
 * entry points for events, the engine lifecycle and engine globals, and it exposes UI helpers that
 * native code can call, each one posted through Platform.invoke. Global values set before init are
 * kept in a Java-side cache, then pushed to the engine by init and cleared, so callers can set
 * globals at any time. Native commands are routed to registered NativeCallback listeners by string
 * prefix. The same static state is shared by every caller across the process.
 */
package com.tordetix.mango.ndk;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.AssetManager;
import android.net.Uri;
import android.view.Gravity;
import android.widget.LinearLayout;
import android.widget.ProgressBar;

import com.tordetix.mango.AppConfig;
import com.tordetix.mango.Platform;

import bridge.NativeCallback;

import java.util.Hashtable;
import java.util.Map;
import java.util.Vector;

public class NDKMain {
    static {
        // The library is loaded when the class initializes, so it is present before any native
        // method declared here can be called.
        System.loadLibrary("mango");
    }

    static public boolean ready=false;
    static public boolean isArm64=false;

    public static void setFrameDelay(int millis)
    {
        // Only sets a static field on NativeRenderer. Nothing is passed to native code.
        NativeRenderer.targetFrameMillis=millis;
    }
    public static native void sendEvent(int event, String data);
    public static native void WndTouchEventProc(int iAction,int X,int Y);
    public static native void MultiWndTouchEventProc(int ids[],float x[],float y[],int action);
    public static native void WndKeyEventProc(int keyCode, int event);

    public static final int GAME_EVENT_BACKKEY = 100;

    private static native void engineSetGlobalInt(String key, int value);
    private static native void engineSetGlobalString(String key, String value);
    private static native int engineGetGlobalInt(String key);
    private static native String engineGetGlobalString(String key);
    public static native void gmaincreate(int width, int height);
    public static native void gmaininitialization(int width, int height, String basedir,
                                                  String deviceId, String deviceModel,
                                                  String apiKey, String extraParam,
                                                  String userId,
                                                  String channel, String appPackageName,
                                                  AssetManager am,int osVer);
    public static native void gmaininitgl();
    public static native void gmainloop();
    public static native void resumeVM(long cbData,boolean ok);
    public static native void gmaindestroy();

    /**
     * Set by init. Until then every global getter and setter works only on the Java cache.
     */
    private static boolean inited = false;

    // Values set before the engine is initialized; pushed to the engine in init()
    private static Hashtable<String, Object> globalValueCache = new Hashtable<String, Object>();

    public static void setGlobalInt(String key, int value) {
        if(inited) {
            engineSetGlobalInt(key, value);
        }
        else {
            // A later set with the same key replaces the earlier queued value, so only the last
            // one reaches the engine.
            globalValueCache.put(key, new Integer(value));
        }
    }
    public static void setGlobalString(String key, String value) {
        if(inited) {
            engineSetGlobalString(key, value);
        }
        else {
            globalValueCache.put(key, value);
        }
    }
    public static int getGlobalInt(String key) {
        if(inited) {
            return engineGetGlobalInt(key);
        }
        else {
            Integer value=(Integer)globalValueCache.get(key);
            // Before init, a key that was never set reads as 0 here, and getGlobalString returns
            // null for it.
            return (value==null)?0:value;
        }
    }
    public static String getGlobalString(String key) {
        if(inited) {
            return engineGetGlobalString(key);
        }
        else {
            return (String)globalValueCache.get(key);
        }
    }

    public static void init(int width, int height, String basedir, String deviceId, String deviceModel, String apiKey, String extraParam, String userId, String channel, String appPackageName, AssetManager am,int osVer) {
        // Native init runs before the cache is flushed, so it does not yet see the queued globals.
        gmaininitialization(width, height, basedir, deviceId, deviceModel, apiKey, extraParam, userId, channel, appPackageName, am,osVer);
        inited = true;
        // Each entry goes to the native setter that matches its type: Strings as strings,
        // everything else as int.
        for(Map.Entry<String, Object> entry : globalValueCache.entrySet()) {
            if(entry.getValue() instanceof String) {
                engineSetGlobalString(entry.getKey(), (String)entry.getValue());
            }
            else {
                engineSetGlobalInt(entry.getKey(), (Integer)entry.getValue());
            }
        }
        // Clearing is safe because from now on inited sends every set straight to the engine.
        globalValueCache.clear();
    }

    /**
     * Builds the dialog on the thread Platform.invoke targets. The native side is resumed by the
     * positive button or by cancelling the dialog (Back or a touch outside), and only when cbData
     * is non-zero.
     */
    public static void showAlert(final long cbData,final String title,final String info) {
        Platform.invoke(new Runnable() {
            @Override
            public void run() {
                AlertDialog.Builder builder=new AlertDialog.Builder(Platform.mainActivity);
                builder.setTitle(title);
                builder.setMessage(info);
                builder.setCancelable(true);
                builder.setPositiveButton("确定", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // The OK button and cancelling both pass true, so native code gets the
                        // same result either way.
                        if(cbData!=0) resumeVM(cbData, true);
                    }
                });
                builder.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        if(cbData!=0) resumeVM(cbData, true);
                    }
                });
                builder.create().show();
            }
        });
    }

    public static void exitApp() {
        Platform.invoke(new Runnable() {
            @Override
            public void run() {
                try {
                    Platform.mainActivity.finish();
                }
                catch(Throwable ex) {
                    ex.printStackTrace();
                }
            }
        });
    }

    /**
     * Both buttons share one listener. Only the positive button finishes the activity, while the
     * negative button and cancelling just dismiss the dialog.
     */
    public static void confirmExit(){
        Platform.invoke(new Runnable() {
            @Override
            public void run() {
                AlertDialog.Builder builder=new AlertDialog.Builder(Platform.mainActivity);
                builder.setTitle("退出");
                builder.setMessage("确定退出游戏？");
                builder.setCancelable(true);
                DialogInterface.OnClickListener ocl=new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        if(which == DialogInterface.BUTTON_POSITIVE){
                            Platform.mainActivity.finish();
                        }
                    }
                };
                builder.setPositiveButton("确定", ocl);
                builder.setNegativeButton("取消", ocl);
                builder.create().show();
            }
        });
    }

    public static void openBrowser(final String webUrl) {
        Platform.invoke(new Runnable() {
            @Override
            public void run() {
                try {
                    // Opens the URL with ACTION_VIEW in whatever app handles it. Failures, such as
                    // when no app handles the URL, are only logged.
                    Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(webUrl));
                    Platform.mainActivity.startActivity(intent);
                } catch(Throwable ex) {
                    ex.printStackTrace();
                }
            }
        });
    }

    public static void openInnerBrowser(final String webUrl) {
        Platform.invoke(new Runnable() {
            @Override
            public void run() {
                // The in-app web dialog is placed to cover the full display size from Platform.
                CloseableWebDialog webDlg=new CloseableWebDialog(Platform.mainActivity, "web");
                webDlg.placeWindow(0, 0, Platform.displayWidth, Platform.displayHeight);
                webDlg.loadUrl(webUrl);
                webDlg.show();
            }
        });
    }
    protected static LinearLayout loadingContainer=null;

    public static void showSystemProgress(final String message) {
        Platform.invoke(new Runnable() {
            @Override
            public void run() {
                // The overlay is built once and kept, so each later show re-adds this same
                // container.
                if(loadingContainer==null) {
                    loadingContainer=new LinearLayout(Platform.mainActivity);
                    loadingContainer.setOrientation(LinearLayout.VERTICAL);
                    // Semi-transparent black: alpha 0x80 is about half opacity.
                    loadingContainer.setBackgroundColor(0x80000000);
                    ProgressBar progress=new ProgressBar(Platform.mainActivity);
                    progress.setIndeterminate(true);
                    LinearLayout.LayoutParams flp=new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);
                    flp.gravity = Gravity.CENTER;
                    // Pushes the spinner down to roughly the vertical middle. For example, a
                    // display height of 1920 and a minimum spinner height of 48 give a margin of
                    // 960 - 24 = 936.
                    flp.topMargin = Platform.displayHeight / 2 - progress.getMinimumHeight() / 2;
                    progress.setLayoutParams(flp);
                    loadingContainer.addView(progress);
                }
                // The same container is added on every call, so each show needs a matching
                // hideSystemProgress before the next show.
                AppConfig.rootLayout.addView(loadingContainer);
            }
        });
    }

    public static void hideSystemProgress() {
        Platform.invoke(new Runnable() {
            @Override
            public void run() {
                AppConfig.rootLayout.removeView(loadingContainer);
            }
        });
    }

    protected static Vector<NativeCallback> commandListeners = new Vector<NativeCallback>();
    public static void removeCommandListener(NativeCallback nc) {
        commandListeners.remove(nc);
    }
    public static void addCommandListener(NativeCallback nc) {
        // Removing first keeps the list free of duplicates, and a re-added listener moves to the
        // end, which lowers its priority.
        commandListeners.remove(nc);
        commandListeners.add(nc);
    }
    // Dispatches a command from native code to the first listener whose prefix matches
    public static String handleCommand(long handle, String c1, String c2) {
        try {
            for (int i = 0; i < commandListeners.size(); i++) {
                if (c1.startsWith(commandListeners.get(i).describe())) {
                    return commandListeners.get(i).call(handle, c1, c2);
                }
            }
        }
        catch(Throwable ex) {
            ex.printStackTrace();
        }
        return "";
    }
}
