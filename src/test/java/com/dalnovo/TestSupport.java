package com.dalnovo;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.os.Looper;
import android.view.View;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;
import com.dalnovo.activity.CustomerActivity;
import com.dalnovo.activity.TestGameActivity;
import com.dalnovo.activity.TestMainActivity;
import com.dalnovo.fragment.HelpLevelFragment;
import com.dalnovo.service.WebSocketService;
import com.dalnovo.tool.ResUtil;
import com.sun.net.httpserver.HttpServer;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.InetSocketAddress;
import java.net.Proxy;
import java.net.ProxySelector;
import java.net.SocketAddress;
import java.net.URI;
import java.net.URL;
import java.net.URLEncoder;
import java.time.Duration;
import java.util.Arrays;
import java.util.List;
import java.util.function.BooleanSupplier;

/** Drives the demo and the SDK as a user would, against stubs/cs-server on localhost. */
public final class TestSupport {
    public static final String API = "http://localhost:8089";

    private TestSupport() {
    }

    /** Runs the main looper (the HTTP and socket callbacks land there) until the condition holds. */
    public static void waitFor(String what, BooleanSupplier condition) {
        long end = System.currentTimeMillis() + 15000;
        while (System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idle();
            if (condition.getAsBoolean()) {
                return;
            }
            try {
                Thread.sleep(20);
            } catch (InterruptedException e) {
                throw new RuntimeException(e);
            }
        }
        fail("timed out waiting for " + what);
    }

    /** Moves the simulated clock on, running the delayed main-looper tasks that come due. */
    public static void advance(long millis) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
    }

    public static Application app() {
        return RuntimeEnvironment.getApplication();
    }

    public static <T extends View> T view(Activity activity, String id) {
        return activity.findViewById(ResUtil.getId(activity, id));
    }

    public static <T extends View> T view(View root, String id) {
        return root.findViewById(ResUtil.getId(root.getContext(), id));
    }

    public static String string(String name) {
        return app().getString(ResUtil.getStringId(app(), name));
    }

    /** Waits for the next activity the given one starts, and checks its class. */
    public static Intent nextActivity(Activity from, Class<? extends Activity> expected) {
        waitFor("an activity started", () -> shadowOf(from).peekNextStartedActivity() != null);
        Intent intent = shadowOf(from).getNextStartedActivity();
        assertEquals(expected.getName(), intent.getComponent().getClassName());
        return intent;
    }

    /** Signs in through the demo's start button and opens the game screen. */
    public static ActivityController<TestGameActivity> signIn() {
        TestMainActivity main = Robolectric.buildActivity(TestMainActivity.class).setup().get();
        view(main, "btn").performClick();
        Intent intent = nextActivity(main, TestGameActivity.class);
        return Robolectric.buildActivity(TestGameActivity.class, intent).setup();
    }

    /** Signs in and opens the customer service from the game screen. */
    public static CustomerActivity openCustomer() {
        TestGameActivity game = signIn().get();
        view(game, "game_btn").performClick();
        Intent intent = nextActivity(game, CustomerActivity.class);
        CustomerActivity activity = Robolectric.buildActivity(CustomerActivity.class, intent).setup().get();
        waitFor("the help categories", () ->
                activity.getFragmentManager().findFragmentByTag(HelpLevelFragment.class.getName()) != null);
        return activity;
    }

    /** Hands the intents recorded by startService to the service, as Android would. */
    public static void runServices() {
        Intent intent;
        while ((intent = shadowOf(app()).getNextStartedService()) != null) {
            if (WebSocketService.class.getName().equals(intent.getComponent().getClassName())) {
                Robolectric.buildService(WebSocketService.class, intent).create().startCommand(0, 1);
            }
        }
    }

    /**
     * Sends the calls whose path ends with the given one to a server that answers them all with the body;
     * closing it puts the direct way back.
     */
    public static AutoCloseable serverAnswers(String path, String body) throws IOException {
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", ex -> {
            byte[] bytes = body.getBytes("UTF-8");
            ex.sendResponseHeaders(200, bytes.length);
            ex.getResponseBody().write(bytes);
            ex.close();
        });
        server.start();
        ProxySelector direct = ProxySelector.getDefault();
        ProxySelector.setDefault(new ProxySelector() {
            @Override
            public List<Proxy> select(URI uri) {
                return uri.getPath().endsWith(path) ? Arrays.asList(new Proxy(Proxy.Type.HTTP, server.getAddress()))
                        : direct.select(uri);
            }

            @Override
            public void connectFailed(URI uri, SocketAddress address, IOException e) {
            }
        });
        return () -> {
            ProxySelector.setDefault(direct);
            server.stop(0);
        };
    }

    /** Calls the backend directly (the agents' side, or a check of what the SDK stored). */
    public static JSONObject call(String path, String... keyValues) {
        try {
            StringBuilder form = new StringBuilder();
            for (int i = 0; i < keyValues.length; i += 2) {
                form.append(i == 0 ? "" : "&").append(keyValues[i]).append('=')
                        .append(URLEncoder.encode(keyValues[i + 1], "UTF-8"));
            }
            HttpURLConnection c = (HttpURLConnection) new URL(API + path).openConnection();
            c.setRequestMethod("POST");
            c.setDoOutput(true);
            c.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
            try (OutputStream out = c.getOutputStream()) {
                out.write(form.toString().getBytes("UTF-8"));
            }
            InputStream in = c.getResponseCode() == 200 ? c.getInputStream() : c.getErrorStream();
            ByteArrayOutputStream bytes = new ByteArrayOutputStream();
            in.transferTo(bytes);
            return JSON.parseObject(bytes.toString("UTF-8"));
        } catch (Exception e) {
            throw new RuntimeException(e);
        }
    }
}
