/*
 * Outcome of one MqttManager request: success, failure text, exception, or no client yet.
 */
package com.example.uniplugin_module;

import org.eclipse.paho.client.mqttv3.MqttException;

interface MqttManagerCallback {
    void onSuccess();
    void onFailure(String message);
    void onException(MqttException e);
    void onConnectNotCalled();
}
