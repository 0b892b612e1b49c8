package com.example.uniplugin_module;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.parser.DefaultJSONParser;
import com.taobao.weex.annotation.JSMethod;
import com.taobao.weex.bridge.JSCallback;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.lang.reflect.Method;
import java.nio.file.Files;
import java.nio.file.Paths;

/**
 * The start: plays the uni-app runtime for the plug-in, under Robolectric as the Android host. It calls the
 * hooks class and binds Paho's MqttService, then runs a page's calls from the file that -Dcalls names, one a
 * line: a @JSMethod's name, then its arguments as JSON values. Every callback prints "method -> JSON".
 * It asserts nothing; its name keeps it out of mvn test.
 */
@RunWith(RobolectricTestRunner.class)
public class UniHostExample {
    @Test
    public void runPage() throws Exception {
        Host.startApp();
        MQTTModule module = new MQTTModule();
        for (String line : Files.readAllLines(Paths.get(System.getProperty("calls")))) {
            String[] call = line.trim().split("\\s+", 2);
            if (call[0].isEmpty()) continue;
            Method method = jsMethod(call[0]);
            Class<?>[] types = method.getParameterTypes();
            Object[] args = new Object[types.length];
            DefaultJSONParser parser = new DefaultJSONParser(call.length > 1 ? call[1] : "");
            for (int i = 0; i < types.length - 1; i++) {
                args[i] = parser.parseObject(types[i]);
            }
            PageFunction callback = new PageFunction(call[0]);
            args[types.length - 1] = callback;
            method.invoke(module, args);
            if (!call[0].equals("setCallback") && !Host.deliverUntil(() -> callback.answered, 5000)) {
                System.out.println(call[0] + " -> no answer");
            }
        }
        Host.deliverUntil(() -> false, (long) (Double.parseDouble(System.getProperty("linger", "2")) * 1000));
    }

    private static Method jsMethod(String name) {
        for (Method method : MQTTModule.class.getMethods()) {
            if (method.getName().equals(name) && method.isAnnotationPresent(JSMethod.class)) return method;
        }
        throw new IllegalArgumentException("MQTTModule has no @JSMethod " + name);
    }

    /** The page's function for one call: prints what it is handed, at once. */
    private static class PageFunction implements JSCallback {
        private final String method;
        volatile boolean answered;

        PageFunction(String method) {
            this.method = method;
        }

        @Override
        public void invoke(Object data) {
            answered = true;
            System.out.println(method + " -> " + JSON.toJSONString(data));
        }

        @Override
        public void invokeAndKeepAlive(Object data) {
            invoke(data);
        }
    }
}
