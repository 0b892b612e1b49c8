/*
 * Connection lifecycle and incoming-message events forwarded from the shared MQTT client.
 */
package com.example.uniplugin_module;

import org.eclipse.paho.client.mqttv3.MqttMessage;

interface MqttStatusCallback {
    void onConnect();
    void onReconnect();
    void onDisconnect();
    void onMessage(String topic,MqttMessage message);
    void onError();
}
