/*
 * Serves as the Android Activity shell that forwards each lifecycle, input and result callback to
 * a DialogRegistry. The registry field is not set here, so it must be assigned before onCreate
 * runs. The forwarding order matters: platform setup happens before super.onCreate and engine
 * start after it, and engine shutdown happens after super.onDestroy.
 */
package com.tordetix.mango.ndk;

import android.app.Activity;
import android.content.Intent;
import android.content.res.Configuration;
import android.os.Bundle;
import android.util.Log;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.View;

import com.tordetix.mango.DialogRegistry;

public class NDKStandardActivity extends Activity {

    protected DialogRegistry registry;

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // The registry sees the result before the framework's default handling.
        registry.onHostActivityResult(requestCode, resultCode, data);
        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        registry.onHostConfigChanged(newConfig);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        Log.i("LifeCycle","onCreate()");
        View decorView=getWindow().getDecorView();
        // Requests an immersive full-screen layout with hidden navigation before any content is
        // set.
        decorView.setSystemUiVisibility(decorView.getSystemUiVisibility()
                |View.SYSTEM_UI_FLAG_LAYOUT_STABLE
                |View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION
                |View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN
                |View.SYSTEM_UI_FLAG_HIDE_NAVIGATION
                |View.SYSTEM_UI_FLAG_FULLSCREEN
                |View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY);
        // Runs before super.onCreate, so the static platform state and root layout are ready
        // before the activity is created. The engine starts only after the activity is created.
        registry.setupPlatform(savedInstanceState);
        super.onCreate(savedInstanceState);
        registry.initEngine(savedInstanceState);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        registry.onHostCreateOptionsMenu(menu);
        return super.onCreateOptionsMenu(menu);
    }

    @Override
    protected void onDestroy() {
        Log.i("LifeCycle","onDestroy()");
        registry.onHostDestroy();
        super.onDestroy();
        // Runs last. For MangoBaseActivity it ends the process, so no code after it would run.
        registry.shutdownEngine();
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // The registry gets the key first, and the framework only sees keys the registry did not
        // consume.
        if(registry.onHostKeyDown(keyCode, event)) {
            return true;
        }
        return super.onKeyDown(keyCode, event);
    }

    @Override
    public void onLowMemory() {
        Log.i("LifeCycle","onLowMemory()");
        super.onLowMemory();
        registry.onHostLowMemory();
    }

    @Override
    protected void onPause() {
        Log.i("LifeCycle","onPause()");
        // The soft keyboard is closed before the activity pauses.
        registry.hideKeyboard();
        super.onPause();
        registry.onHostPaused();
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        registry.onHostPermissionsResult(requestCode, permissions, grantResults);
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
    }

    @Override
    protected void onRestart() {
        Log.i("LifeCycle","onRestart()");
        super.onRestart();
        registry.onHostRestart();
    }

    @Override
    protected void onResume() {
        Log.i("LifeCycle","onResume()");
        // The registry is told both before and after the framework resumes the activity.
        registry.onHostResuming();
        super.onResume();
        registry.onHostResumed();
    }

    @Override
    protected void onStart() {
        Log.i("LifeCycle","onStart()");
        super.onStart();
        registry.onHostStart();
    }

    @Override
    public void onWindowFocusChanged(boolean hasFocus) {
        super.onWindowFocusChanged(hasFocus);
        registry.onHostWindowFocusChanged(hasFocus);
    }
}
