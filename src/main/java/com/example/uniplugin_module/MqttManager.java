/*
 * Wraps one Paho MqttAndroidClient behind a lazily created singleton that every MQTTModule
 * instance shares. connect creates or reuses the client and has to run first. Until then every
 * request reports onConnectNotCalled and setCallback reports onError. Once created, the client is
 * only ever replaced, so later requests reach Paho even after disconnect. Asynchronous Paho
 * results come through IMqttActionListener to the request's MqttManagerCallback, exceptions thrown
 * at call time go to onException, and status events flow through one MqttCallbackExtended on the
 * current client.
 */
package com.example.uniplugin_module;

import android.util.Log;

import org.eclipse.paho.android.service.MqttAndroidClient;
import org.eclipse.paho.client.mqttv3.DisconnectedBufferOptions;
import org.eclipse.paho.client.mqttv3.IMqttActionListener;
import org.eclipse.paho.client.mqttv3.IMqttDeliveryToken;
import org.eclipse.paho.client.mqttv3.IMqttToken;
import org.eclipse.paho.client.mqttv3.MqttCallbackExtended;
import org.eclipse.paho.client.mqttv3.MqttConnectOptions;
import org.eclipse.paho.client.mqttv3.MqttException;
import org.eclipse.paho.client.mqttv3.MqttMessage;

import java.util.Objects;

public class MqttManager {
    private static MqttManager mMqttManager;
    private static final String TAG = MqttManager.class.getName();
    /**
     * Null until the first connect; replaced only when connect is given a different server URI or
     * client ID.
     */
    private MqttAndroidClient mMqttAndroidClient;

    public static MqttManager getInstance() {
        if(mMqttManager == null) {
            mMqttManager = new MqttManager();
        }
        return mMqttManager;
    }

    public void connect(String serviceUri,String clientId,String username,String password,int keepAlive,boolean isClean,MqttManagerCallback callback) {
        Log.d(TAG, "clientId ="+clientId);
        Log.d(TAG, "serviceUri ="+serviceUri);
        // A null or empty username becomes "test", so the connect options always carry a user
        // name.
        if(username == null || username.equals("")) {
            username = "test";
        }
        // The existing client is kept only when both the server URI and the client ID match, and
        // Objects.equals lets a null client ID match a null one. Otherwise the old client is
        // disconnected if connected and dropped, and the status callback set on it does not carry
        // over.
        if(mMqttAndroidClient != null && !(serviceUri.equals(mMqttAndroidClient.getServerURI())
                && Objects.equals(clientId, mMqttAndroidClient.getClientId()))) {
            if(mMqttAndroidClient.isConnected()) {
                try {
                    // Disconnect failures are only printed, so a replacement client is still
                    // created.
                    mMqttAndroidClient.disconnect();
                } catch (MqttException e) {
                    e.printStackTrace();
                }
            }
            mMqttAndroidClient = null;
        }
        if(mMqttAndroidClient == null) {
            mMqttAndroidClient = new MqttAndroidClient(MqttApplication.applicationContext, serviceUri, clientId);
        }
        MqttConnectOptions connectOptions = new MqttConnectOptions();
        // Automatic reconnect makes Paho retry after a lost connection; those retries surface as
        // connectComplete with reconnect true, which setCallback maps to onReconnect.
        connectOptions.setAutomaticReconnect(true);
        connectOptions.setCleanSession(isClean);
        connectOptions.setUserName(username);
        if(password != null) {
            connectOptions.setPassword(password.toCharArray());
        }
        connectOptions.setKeepAliveInterval(keepAlive);
        try {
            mMqttAndroidClient.connect(connectOptions,null,new IMqttActionListener() {
                @Override
                public void onSuccess(IMqttToken asyncActionToken) {
                    Log.d(TAG,"connect: onSuccess is call");
                    // Offline buffering is switched on only after a successful connect. Up to 100
                    // publishes are held in memory while disconnected. Because
                    // deleteOldestMessages is false, a publish made once the buffer is full is
                    // refused with an MqttException instead of evicting the oldest message.
                    DisconnectedBufferOptions disconnectedBufferOptions = new DisconnectedBufferOptions();
                    disconnectedBufferOptions.setBufferEnabled(true);
                    disconnectedBufferOptions.setBufferSize(100);
                    disconnectedBufferOptions.setPersistBuffer(false);
                    disconnectedBufferOptions.setDeleteOldestMessages(false);
                    mMqttAndroidClient.setBufferOpts(disconnectedBufferOptions);
                    callback.onSuccess();
                }

                @Override
                public void onFailure(IMqttToken asyncActionToken, Throwable exception) {
                    Log.d(TAG,"connect: onFailure is call");
                    exception.printStackTrace();
                    callback.onFailure(exception.getMessage());
                }
            });
        } catch (MqttException e) {
            // Errors thrown synchronously by connect reach onException; asynchronous ones arrive
            // through onFailure above.
            Log.d(TAG, "connect:  MqttException");
            callback.onException(e);
            e.printStackTrace();
        }
    }

    public void subscribe(String topic,int qos,MqttManagerCallback callback) {
        if(mMqttAndroidClient == null) {
            Log.d(TAG, "subscribe:  mMqttAndroidClient is null");
            callback.onConnectNotCalled();
            return;
        }
        try {
            // qos comes unchanged from MQTTModule, where fastjson's getIntValue gives 0 for a
            // missing "qos" key, so the default subscription is QoS 0.
            mMqttAndroidClient.subscribe(topic, qos, null, new IMqttActionListener() {
                @Override
                public void onSuccess(IMqttToken asyncActionToken) {
                    Log.d(TAG, "subscribe:  onSuccess");
                    callback.onSuccess();
                }

                @Override
                public void onFailure(IMqttToken asyncActionToken, Throwable exception) {
                    Log.d(TAG, "subscribe:  onFailure");
                    exception.printStackTrace();
                    callback.onFailure(exception.getMessage());
                }
            });
        } catch (MqttException e) {
            Log.d(TAG, "subscribe:  MqttException");
            callback.onException(e);
        }
    }

    public void unsubscribe(String topic,MqttManagerCallback callback) {
        if(mMqttAndroidClient == null) {
            Log.d(TAG, "unsubscribe:  mMqttAndroidClient is null");
            callback.onConnectNotCalled();
            return;
        }
        try {
            mMqttAndroidClient.unsubscribe(topic, null, new IMqttActionListener() {
                @Override
                public void onSuccess(IMqttToken asyncActionToken) {
                    Log.d(TAG, "unsubscribe:  onSuccess");
                    callback.onSuccess();
                }

                @Override
                public void onFailure(IMqttToken asyncActionToken, Throwable exception) {
                    Log.d(TAG, "unsubscribe:  onFailure");
                    callback.onFailure(exception.getMessage());
                }
            });
        } catch (MqttException e) {
            Log.d(TAG, "unsubscribe:  MqttException");
            callback.onException(e);
        }
    }

    public void unsubscribe(String[] topics,MqttManagerCallback callback) {
        if(mMqttAndroidClient == null) {
            Log.d(TAG, "unsubscribe(String[]):  mMqttAndroidClient is null");
            callback.onConnectNotCalled();
            return;
        }
        try {
            // The array overload sends all topics in one unsubscribe request and reports a single
            // result for the whole set.
            mMqttAndroidClient.unsubscribe(topics,null, new IMqttActionListener() {
                @Override
                public void onSuccess(IMqttToken asyncActionToken) {
                    Log.d(TAG, "unsubscribe(String[]):  onSuccess");
                    callback.onSuccess();
                }

                @Override
                public void onFailure(IMqttToken asyncActionToken, Throwable exception) {
                    Log.d(TAG, "unsubscribe(String[]):  onFailure");
                    callback.onFailure(exception.getMessage());
                }
            });
        } catch (MqttException e) {
            Log.d(TAG, "unsubscribe(String[]):  MqttException");
            callback.onException(e);
        }
    }

    public void publish(String topic,String data,MqttManagerCallback callback) {
        if(mMqttAndroidClient == null) {
            Log.d(TAG, "publish:  mMqttAndroidClient is null");
            callback.onConnectNotCalled();
            return;
        }
        try {
            // The message keeps the default QoS and retain flag of a new MqttMessage; the payload
            // is the string's bytes in the platform default charset.
            MqttMessage pubMQTTMessage = new MqttMessage();
            pubMQTTMessage.setPayload(data.getBytes());
            // The publish token is not awaited. Success is judged by whether the client is
            // connected right afterwards, not by delivery.
            mMqttAndroidClient.publish(topic,pubMQTTMessage);
            if(mMqttAndroidClient.isConnected()) {
                Log.d(TAG, "publish:  onSuccess");
                callback.onSuccess();
            }else{
                Log.d(TAG, "publish:  onFailure");
                callback.onFailure("connectWithData function is not call");
            }
        } catch (MqttException e) {
            Log.d(TAG, "publish:  MqttException");
            callback.onException(e);
        }
    }

    public void disconnect(MqttManagerCallback callback) {
        if(mMqttAndroidClient == null) {
            Log.d(TAG, "disconnect:  mMqttAndroidClient is null");
            callback.onConnectNotCalled();
            return;
        }
        try {
            // disconnect keeps the client object, so a later connect with the same URI and client
            // ID reuses it along with its status callback.
            mMqttAndroidClient.disconnect(null, new IMqttActionListener() {
                @Override
                public void onSuccess(IMqttToken asyncActionToken) {
                    Log.d(TAG, "disconnect:  onSuccess");
                    callback.onSuccess();
                }

                @Override
                public void onFailure(IMqttToken asyncActionToken, Throwable exception) {
                    Log.d(TAG, "disconnect:  onFailure");
                    callback.onFailure(exception.getMessage());
                }
            });
        } catch (MqttException e) {
            Log.d(TAG, "disconnect:  MqttException");
            callback.onException(e);
        }
    }

    public void setCallback(MqttStatusCallback callback) {
        // Needs an existing client. The callback is attached to that client only, so setCallback
        // must be called again after connect swaps clients.
        if(mMqttAndroidClient == null) {
            callback.onError();
            return;
        }
        // Replaces any MqttCallbackExtended set earlier, so only the latest status callback
        // receives events.
        mMqttAndroidClient.setCallback(new MqttCallbackExtended() {
            @Override
            public void connectComplete(boolean reconnect, String serverURI) {
                // reconnect is true for Paho's automatic reconnects and false for a connect made
                // through connect.
                if(reconnect) {
                    Log.d(TAG, "setCallback:  connectComplete reconnect");
                    callback.onReconnect();
                }else{
                    Log.d(TAG, "setCallback:  connectComplete");
                    callback.onConnect();
                }
            }

            @Override
            public void connectionLost(Throwable cause) {
                Log.d(TAG, "setCallback: connection is lost");
                callback.onDisconnect();
            }

            @Override
            public void messageArrived(String topic, MqttMessage message) {
                Log.d(TAG, "setCallback: messageArrived is call");
                callback.onMessage(topic,message);
            }

            @Override
            public void deliveryComplete(IMqttDeliveryToken token) {
                // Delivery confirmations are only logged; publish has already reported its result.
                Log.d(TAG, "setCallback: deliveryComplete is call");
            }
        });
    }
}
