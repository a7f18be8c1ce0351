package com.branero.metro.app;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import com.branero.metro.app.util.UpdatesManager;
import com.branero.stubserver.StubServer;

import org.junit.rules.ExternalResource;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.util.function.BooleanSupplier;

/** Runs the stand-in server on loopback for one test and points the app's URLs at it. */
public class StubServerRule extends ExternalResource {

    public StubServer server;

    @Override
    protected void before() throws Throwable {
        System.setProperty("metro.stub.db", "target/stub-server/db.db");
        // A new server on a free port for every test, so no test sees another's server.
        server = StubServer.start(0, new File("stubs/server-data"));
        System.setProperty("metro.server", server.getBaseUrl());
        // UpdatesManager keeps its first instance across tests: give it this test's application.
        ReflectionHelpers.setStaticField(UpdatesManager.class, "instance", null);
        UpdatesManager.init(RuntimeEnvironment.getApplication());
    }

    @Override
    protected void after() {
        // Both properties are cleared so a later test without this rule does not reach a stopped
        // server.
        System.clearProperty("metro.server");
        System.clearProperty("metro.stub.db");
        server.stop();
    }

    /** Idles the main looper until the condition holds (background work posts there). */
    public static void await(BooleanSupplier condition) throws InterruptedException {
        // Ten seconds of real time; past that the assertion fails with "timed out" instead of
        // hanging.
        long end = System.currentTimeMillis() + 10000;
        // The condition is checked before any idling, so one that already holds returns at once.
        while (!condition.getAsBoolean()) {
            assertTrue("timed out", System.currentTimeMillis() < end);
            shadowOf(Looper.getMainLooper()).idle();
            // The short sleep lets background threads run and post their work between idles.
            Thread.sleep(5);
        }
    }
}
