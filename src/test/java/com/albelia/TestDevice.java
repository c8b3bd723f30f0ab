package com.albelia;

import android.provider.Settings;

import org.robolectric.pluginapi.TestEnvironmentLifecyclePlugin;

import stubserver.StubServer;

/**
 * Sets up the device and the backend before Robolectric creates MCApp for each test (or run):
 * a fresh stub server on a loopback port that the app's server.url setting points at, and an
 * ANDROID_ID, which Robolectric leaves unset and Pref's encryption needs (8 bytes: the JVM's
 * PBEWithMD5AndDES takes an 8-byte salt).
 */
public class TestDevice implements TestEnvironmentLifecyclePlugin {
    public static StubServer server;

    @Override
    public void onSetupApplicationState() {
        try {
            if (server != null) {
                server.stop();
            }
            server = StubServer.start(0);
        } catch (Exception e) {
            throw new RuntimeException(e);
        }
        System.setProperty("server.url", "http://127.0.0.1:" + server.getPort());
        Settings.Secure.putString(null, Settings.Secure.ANDROID_ID, "a1b2c3d4");
    }
}
