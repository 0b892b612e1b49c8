/*
 * Exposes MQTT to JavaScript in a uni-app page. Each JS method reads its arguments from a JSON
 * object or a string and hands them to the single shared MqttManager. It passes a fresh module
 * from answerTo as that request's result listener, and the listener methods send one JSON object
 * with a code to the JS callback. setCallback registers a long-lived listener whose events go out
 * with invokeAndKeepAlive, so the same JS callback fires many times. It takes effect only after
 * connect has created a client.
 */
package com.example.uniplugin_module;

import android.util.Log;

import com.alibaba.fastjson.JSONObject;
import com.taobao.weex.annotation.JSMethod;
import com.taobao.weex.bridge.JSCallback;

import io.dcloud.feature.uniapp.common.UniModule;

import org.eclipse.paho.client.mqttv3.MqttConnectOptions;
import org.eclipse.paho.client.mqttv3.MqttException;
import org.eclipse.paho.client.mqttv3.MqttMessage;

public class MQTTModule extends UniModule implements MqttManagerCallback {
    private static final String TAG = MQTTModule.class.getName();
    /**
     * mJsCallback is set only on the per-request instances from answerTo and answers once;
     * mStatusCallback holds the JS callback used for repeated status events.
     */
    private JSCallback mJsCallback,mStatusCallback;

    @JSMethod(uiThread = false)
    public void connect(JSONObject data,JSCallback callback) {
        Log.d(TAG, "connectWithData is call");
        String host = data.getString("host");
        Log.d(TAG, "host ="+host);
        String port = data.getString("port");
        Log.d(TAG, "port ="+port);
        String clientID = data.getString("clientId");
        Log.d(TAG, "clientId ="+clientID);
        String serviceUri = "tcp://" + host + ":" + port;
        String userName = data.getString("username");
        String passWord = data.getString("password");
        // Keep-alive falls back to the Paho default and the clean-session flag to false, so the
        // broker keeps the session unless the page sets "clean".
        int keepAlive = MqttConnectOptions.KEEP_ALIVE_INTERVAL_DEFAULT;
        if(data.containsKey("keepAlive")) {
            keepAlive = data.getIntValue("keepAlive");
            Log.d(TAG, "keepAlive ="+keepAlive);
        }
        boolean isClean = false;
        if(data.containsKey("clean")){
            isClean = data.getBoolean("clean");
            Log.d(TAG, "isClean ="+isClean);
        }
        MqttManager.getInstance().connect(serviceUri,clientID,userName,passWord,keepAlive,isClean,answerTo(callback));
    }

    @JSMethod(uiThread = false)
    public void subscribe(JSONObject subJSon,JSCallback callback) {
        String topic = subJSon.getString("topic");
        int qos = subJSon.getIntValue("qos");
        MqttManager.getInstance().subscribe(topic,qos,answerTo(callback));
    }

    /**
     * Runs on the UI thread, unlike the other methods; MqttManager.publish calls its listener
     * before returning, so the JS callback is invoked during this call.
     */
    @JSMethod(uiThread = true)
    public void publish(JSONObject pubJSon,JSCallback callback) {
        String topic = pubJSon.getString("topic");
        String data = pubJSon.getString("data");
        MqttManager.getInstance().publish(topic,data,answerTo(callback));
    }

    @JSMethod(uiThread = false)
    public void unsubscribe(String topic,JSCallback callback) {
        MqttManager.getInstance().unsubscribe(topic,answerTo(callback));
    }

    @JSMethod(uiThread = false)
    public void unsubscribes(String[] topics,JSCallback callback) {
        MqttManager.getInstance().unsubscribe(topics,answerTo(callback));
    }

    @JSMethod(uiThread = false)
    public void end(JSCallback callback) {
        MqttManager.getInstance().disconnect(answerTo(callback));
    }

    @JSMethod(uiThread = false)
    public void setCallback(JSCallback callback) {
        mStatusCallback = callback;
        // One JSON object is shared by the connect, reconnect, disconnect and error events, so
        // each event overwrites the previous "status" value before it is sent.
        final JSONObject result = new JSONObject();
        MqttManager.getInstance().setCallback(new MqttStatusCallback() {
            @Override
            public void onConnect() {
                result.put("status","CONNECT");
                mStatusCallback.invokeAndKeepAlive(result);
            }

            @Override
            public void onReconnect() {
                result.put("status","RECONNECT");
                mStatusCallback.invokeAndKeepAlive(result);
            }

            @Override
            public void onDisconnect() {
                result.put("status","DISCONNECT");
                mStatusCallback.invokeAndKeepAlive(result);
            }

            @Override
            public void onMessage(String topic, MqttMessage message) {
                // A fresh object per message keeps the topic and data keys out of the shared
                // status object.
                final JSONObject result = new JSONObject();
                result.put("status","MESSAGE_ARRIVED");
                result.put("topic",topic);
                // Payload bytes are decoded with the platform default charset, which is also how
                // MqttManager.publish encodes outgoing strings.
                result.put("data",new String(message.getPayload()));
                mStatusCallback.invokeAndKeepAlive(result);
            }

            @Override
            public void onError() {
                result.put("status","CONNECT_NOT_CALLED");
                mStatusCallback.invokeAndKeepAlive(result);
            }
        });
    }

    /** Each call's answer goes to its own callback, even while another call's is still on its way. */
    private MQTTModule answerTo(JSCallback callback) {
        MQTTModule answer = new MQTTModule();
        answer.mJsCallback = callback;
        return answer;
    }

    /**
     * Result codes sent to JS are 200 here, 500 from onFailure, 401 from onException and 400 from
     * onConnectNotCalled; every code but 200 carries a description.
     */
    @Override
    public void onSuccess() {
        final JSONObject result = new JSONObject();
        result.put("code",200);
        mJsCallback.invoke(result);
    }

    @Override
    public void onFailure(String message) {
        final JSONObject result = new JSONObject();
        result.put("code",500);
        result.put("description",message);
        mJsCallback.invoke(result);
    }

    @Override
    public void onException(MqttException e) {
        final JSONObject result = new JSONObject();
        result.put("code",401);
        result.put("description",e.getMessage());
        mJsCallback.invoke(result);
        e.printStackTrace();
    }

    @Override
    public void onConnectNotCalled() {
        final JSONObject result = new JSONObject();
        result.put("code",400);
        result.put("description","connectWithData function is not call");
        mJsCallback.invoke(result);
    }
}
