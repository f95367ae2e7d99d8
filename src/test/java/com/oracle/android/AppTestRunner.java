package com.oracle.android;

import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import java.util.function.BooleanSupplier;

import org.junit.runners.model.FrameworkMethod;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.internal.bytecode.InstrumentationConfiguration;

import stubs.StandIns;

/**
 * Runs the app under Robolectric with the stand-ins of stubs/ started once per JVM; their classes
 * are shared by every sandbox, so a test reaches the same market and options service.
 */
public class AppTestRunner extends RobolectricTestRunner {

    public AppTestRunner(Class<?> testClass) throws Exception {
        super(testClass);
        StandIns.start();
    }

    @Override
    protected InstrumentationConfiguration createClassLoaderConfig(FrameworkMethod method) {
        // Letting the parent class loader load stubs keeps one copy of their classes and static
        // state for every sandbox, not one per sandbox.
        return new InstrumentationConfiguration.Builder(super.createClassLoaderConfig(method))
                .doNotAcquirePackage("stubs").build();
    }

    /** Idles the main looper, where background work ends, until the condition holds (15 s at most). */
    public static void waitUntil(BooleanSupplier condition) {
        long end = System.currentTimeMillis() + 15000;
        while (true) {
            // Results of background work are posted to the main looper, so its queue is run before
            // each check.
            shadowOf(Looper.getMainLooper()).idle();
            if (condition.getAsBoolean()) {
                return;
            }
            if (System.currentTimeMillis() > end) {
                fail("timed out waiting");
            }
            try {
                // The short pause gives background threads time to progress between checks.
                Thread.sleep(50);
            } catch (InterruptedException e) {
                throw new RuntimeException(e);
            }
        }
    }
}
