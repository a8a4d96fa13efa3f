/*
 * Activity subclass whose constructor installs a MangoActivity as the inherited registry.
 */
package com.tordetix.sanguo;

import com.tordetix.mango.ndk.NDKStandardActivity;

import app.MangoActivity;

public class SanguoActivity extends NDKStandardActivity {
    public SanguoActivity() {
        registry = new MangoActivity(this);
    }
}
