package com.albelia;

import org.junit.runners.model.FrameworkMethod;
import org.junit.runners.model.InitializationError;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.internal.bytecode.InstrumentationConfiguration;

/**
 * RobolectricTestRunner that takes org.apache.http.* from httpclient rather than android-all's legacy
 * copies, and shares one stub server (package stubserver) across all sandboxes of the JVM.
 */
public class AppTestRunner extends RobolectricTestRunner {
    public AppTestRunner(Class<?> testClass) throws InitializationError {
        super(testClass);
    }

    @Override
    protected InstrumentationConfiguration createClassLoaderConfig(FrameworkMethod method) {
        return new InstrumentationConfiguration.Builder(super.createClassLoaderConfig(method))
                .doNotAcquirePackage("org.apache.http.")
                .doNotAcquirePackage("stubserver.")
                // equals() of the configuration compares classes, not packages: keeps this sandbox apart
                .doNotAcquireClass("org.apache.http.conn.ssl.AllowAllHostnameVerifier")
                .build();
    }
}
