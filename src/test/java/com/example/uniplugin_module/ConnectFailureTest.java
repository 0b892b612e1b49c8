/*
 * Checks that a connect to a port with no listener answers code 500. It then checks that the same
 * module, asked again, connects to a live broker and answers code 200.
 */
package com.example.uniplugin_module;

import static org.junit.Assert.assertEquals;

import com.alibaba.fastjson.JSONObject;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class ConnectFailureTest {
    @Test
    public void connectWhereNothingListensAnswers500ThenConnectToTheRightPortSucceeds() throws Exception {
        // Starting and then stopping a broker yields a port that was just free and now has nothing
        // listening.
        Host.Broker gone = new Host.Broker();
        gone.stop();
        Host.startApp();
        Host.Answers answers = new Host.Answers();
        MQTTModule module = new MQTTModule();
        module.connect(JSONObject.parseObject("{host:'127.0.0.1',port:'" + gone.port
                + "',clientId:'nobody',username:''}"), answers);
        assertEquals(JSONObject.parseObject("{code:500,description:'Unable to connect to server'}"), answers.next());

        // The new broker picks its own free port, and the finally block stops it even when an
        // assertion fails.
        Host.Broker broker = new Host.Broker();
        try {
            module.connect(JSONObject.parseObject("{host:'127.0.0.1',port:'" + broker.port
                    + "',clientId:'nobody',username:''}"), answers);
            assertEquals(JSONObject.parseObject("{code:200}"), answers.next());
        } finally {
            broker.stop();
        }
    }
}
