package com.albelia;

import android.provider.Settings;

import com.facebook.FacebookSdk;

import org.robolectric.pluginapi.TestEnvironmentLifecyclePlugin;

import java.util.concurrent.Executors;

import stubserver.StubServer;

/**
 * Sets up the device and the backend before Robolectric creates MCApp for each test (or run):
 * a fresh stub server on a loopback port that the app's server.url setting points at, and an
 * ANDROID_ID, which Robolectric leaves unset and Pref's encryption needs (8 bytes: the JVM's
 * PBEWithMD5AndDES takes an 8-byte salt). Facebook's install report waits forever for Play Services'
 * ad-id service, which this host lacks: it gets threads of its own rather than AsyncTask's pool, which the
 * app's own calls need through all the tests of one JVM.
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
        FacebookSdk.setExecutor(Executors.newCachedThreadPool());
    }
}
