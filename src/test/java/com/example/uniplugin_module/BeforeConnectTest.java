/*
 * Checks that a fresh MQTTModule with no connect made answers each of five connection-bound calls
 * with the same code 400 object. It then checks that setCallback reports CONNECT_NOT_CALLED. All
 * five calls share one Answers, so their answers are read back in order of arrival.
 */
package com.example.uniplugin_module;

import static org.junit.Assert.assertEquals;

import com.alibaba.fastjson.JSONObject;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** The shared error path: every call that needs a connection, made before any connect. */
@RunWith(RobolectricTestRunner.class)
public class BeforeConnectTest {
    @Test
    public void everyCallBeforeConnectAnswersThatConnectWasNotCalled() throws Exception {
        Host.startApp();
        MQTTModule module = new MQTTModule();
        Host.Answers answers = new Host.Answers();
        module.subscribe(JSONObject.parseObject("{topic:'t/a',qos:1}"), answers);
        module.publish(JSONObject.parseObject("{topic:'t/a',data:'hello'}"), answers);
        module.unsubscribe("t/a", answers);
        module.unsubscribes(new String[] {"t/a"}, answers);
        module.end(answers);
        JSONObject notCalled = JSONObject.parseObject("{code:400,description:'connectWithData function is not call'}");
        // The count of 5 matches the five calls above; any missing answer fails after the
        // 10-second wait in Answers.next.
        for (int i = 0; i < 5; i++) {
            assertEquals(notCalled, answers.next());
        }

        // A separate Answers keeps the status event apart from the five call answers.
        Host.Answers status = new Host.Answers();
        module.setCallback(status);
        assertEquals(JSONObject.parseObject("{status:'CONNECT_NOT_CALLED'}"), status.next());
    }
}
