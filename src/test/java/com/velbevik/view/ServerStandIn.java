package com.velbevik.view;

import android.content.Context;

import com.velbevik.config.ApiEndpoints;
import com.velbevik.tools.AppPreferences;

import java.io.File;

import org.junit.rules.ExternalResource;
import org.robolectric.RuntimeEnvironment;

import server.AppServer;

/** Test rule: the app's server stand-in on a free port of this machine, the app pointed at it for the test, signed out after it. */
public final class ServerStandIn extends ExternalResource {

    private AppServer server;
    private String appServer;
    /** The stand-in's address. */
    public String url;

    @Override
    protected void before() throws Exception {
        server = AppServer.start(0, new File("stubs/server/data.json"));
        url = server.url;
        appServer = ApiEndpoints.baseUrl;
        ApiEndpoints.baseUrl = server.url;
    }

    @Override
    protected void after() {
        Context context = RuntimeEnvironment.getApplication();
        AppPreferences.getInstance(context).clearUserData(context);
        ApiEndpoints.baseUrl = appServer;
        server.stop();
    }
}
