/*
 * Checks status events across a broker outage, connecting with keepAlive 5 and a clean session.
 * Connecting gives CONNECT, stopping mosquitto gives DISCONNECT, and starting it again on the same
 * port gives RECONNECT. A publish made while the broker is down is expected to answer code 500
 * with the not-called description.
 */
package com.example.uniplugin_module;

import static org.junit.Assert.assertEquals;

import com.alibaba.fastjson.JSONObject;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** Status events while the broker goes away and comes back; a publish meanwhile is refused. */
@RunWith(RobolectricTestRunner.class)
public class ReconnectTest {
    @Test
    public void brokerLostThenBackGivesDisconnectThenReconnect() throws Exception {
        Host.Broker broker = new Host.Broker();
        try {
            Host.startApp();
            MQTTModule module = new MQTTModule();
            Host.Answers answers = new Host.Answers();
            Host.Answers status = new Host.Answers();
            module.connect(JSONObject.parseObject("{host:'127.0.0.1',port:'" + broker.port
                    + "',clientId:'again',username:'u',password:'p',keepAlive:5,clean:true}"), answers);
            module.setCallback(status);
            assertEquals(200, answers.next().getIntValue("code"));
            assertEquals("CONNECT", status.next().getString("status"));

            // DISCONNECT must arrive within the 10-second wait of Answers.next after the process
            // is destroyed.
            broker.stop();
            assertEquals("DISCONNECT", status.next().getString("status"));
            module.publish(JSONObject.parseObject("{topic:'t/a',data:'later'}"), answers);
            assertEquals(JSONObject.parseObject("{code:500,description:'connectWithData function is not call'}"),
                    answers.next());

            // start reuses the port chosen in the Broker constructor, so the client finds the
            // broker again at the address it connected to.
            broker.start();
            assertEquals("RECONNECT", status.next().getString("status"));
        } finally {
            // Stops whichever process is running, so the broker is shut down whether the
            // assertions pass or fail.
            broker.stop();
        }
    }
}
