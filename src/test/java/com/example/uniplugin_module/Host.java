package com.example.uniplugin_module;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;
import android.os.Looper;

import com.alibaba.fastjson.JSONObject;
import com.taobao.weex.bridge.JSCallback;

import org.eclipse.paho.android.service.MqttService;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;

/** Does the uni-app host's and Android's part around the plug-in, for the tests and the example. */
class Host {
    /** As the app starts: the plug-in's hooks class, then Paho's MqttService bound as Android would. */
    static void startApp() {
        Application app = RuntimeEnvironment.getApplication();
        new MqttApplication().onCreate(app);
        MqttService service = Robolectric.setupService(MqttService.class);
        shadowOf(app).setComponentNameAndServiceForBindService(
                new ComponentName(app, MqttService.class), service.onBind(new Intent()));
    }

    /** Delivers callbacks on the main looper until done, for at most the given time; tells whether it is done. */
    static boolean deliverUntil(BooleanSupplier done, long millis) throws InterruptedException {
        long end = System.currentTimeMillis() + millis;
        while (true) {
            shadowOf(Looper.getMainLooper()).idle();
            if (done.getAsBoolean()) return true;
            if (System.currentTimeMillis() > end) return false;
            Thread.sleep(10);
        }
    }

    /** A page's function: keeps a copy of each object handed to it, as the host passes it on to JavaScript. */
    static class Answers implements JSCallback {
        final List<JSONObject> got = new ArrayList<>();
        private int taken;

        @Override
        public void invoke(Object data) {
            got.add((JSONObject) ((JSONObject) data).clone());
        }

        @Override
        public void invokeAndKeepAlive(Object data) {
            invoke(data);
        }

        /** The next answer not yet taken, once it has come. */
        JSONObject next() throws InterruptedException {
            if (!deliverUntil(() -> got.size() > taken, 10000)) throw new AssertionError("no answer after " + got);
            return got.get(taken++);
        }
    }

    /** A mosquitto of the test's own on 127.0.0.1. */
    static class Broker {
        final int port;
        private Process process;

        Broker() throws Exception {
            try (ServerSocket free = new ServerSocket(0)) {
                port = free.getLocalPort();
            }
            start();
        }

        void start() throws Exception {
            File conf = File.createTempFile("mosquitto", ".conf");
            conf.deleteOnExit();
            Files.writeString(conf.toPath(), "listener " + port + " 127.0.0.1\nallow_anonymous true\n");
            String bin = new File("/usr/sbin/mosquitto").exists() ? "/usr/sbin/mosquitto" : "mosquitto";
            process = new ProcessBuilder(bin, "-c", conf.getPath()).redirectErrorStream(true)
                    .redirectOutput(ProcessBuilder.Redirect.DISCARD).start();
            for (int i = 0; i < 100; i++) {
                try (Socket s = new Socket("127.0.0.1", port)) {
                    return;
                } catch (Exception e) {
                    Thread.sleep(50);
                }
            }
            throw new IllegalStateException("mosquitto did not start on port " + port);
        }

        void stop() throws InterruptedException {
            process.destroy();
            process.waitFor();
        }
    }
}
