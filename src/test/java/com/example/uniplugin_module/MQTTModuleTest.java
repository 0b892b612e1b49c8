/*
 * Runs one page session against a local mosquitto that each test instance starts and that the
 * @After method stops. Call answers go to one Answers read in order, and status events go to
 * another. The test expects a 200 for every call and a MESSAGE_ARRIVED event for a subscribed
 * topic. It also expects nothing for topics dropped by unsubscribe or unsubscribes.
 */
package com.example.uniplugin_module;

import static org.junit.Assert.assertEquals;

import com.alibaba.fastjson.JSONObject;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** A page's session through MQTTModule, against a real broker: each job in the order a page makes them. */
@RunWith(RobolectricTestRunner.class)
public class MQTTModuleTest {
    private static final String OK = "{\"code\":200}";
    /**
     * The field initializer starts the broker when JUnit constructs the test, which is why the
     * constructor declares throws Exception.
     */
    private final Host.Broker broker = new Host.Broker();
    private final MQTTModule module = new MQTTModule();
    private final Host.Answers answers = new Host.Answers();
    private final Host.Answers status = new Host.Answers();

    public MQTTModuleTest() throws Exception {
    }

    @After
    public void stopBroker() throws InterruptedException {
        broker.stop();
    }

    @Test
    public void aSessionConnectsSubscribesPublishesUnsubscribesAndEnds() throws Exception {
        Host.startApp();
        module.connect(JSONObject.parseObject("{host:'127.0.0.1',port:'" + broker.port
                + "',clientId:'session',username:'u',password:'p'}"), answers);
        // setCallback is made right after connect, before its answer is read; the test expects the
        // CONNECT status still reaches it.
        module.setCallback(status);
        assertEquals(OK, answers.next().toJSONString());
        assertEquals("CONNECT", status.next().getString("status"));

        for (String topic : new String[] {"t/a", "t/b", "t/c"}) {
            module.subscribe(JSONObject.parseObject("{topic:'" + topic + "',qos:1}"), answers);
            assertEquals(OK, answers.next().toJSONString());
        }
        Host.Answers subscribed = new Host.Answers();
        // No qos is given here. The answer goes to its own Answers so it does not mix with the
        // publish answers that publish reads from the shared one.
        module.subscribe(JSONObject.parseObject("{topic:'t/d'}"), subscribed);
        publish("t/a", "hello");
        assertEquals(OK, subscribed.next().toJSONString());
        assertEquals(JSONObject.parseObject("{status:'MESSAGE_ARRIVED',topic:'t/a',data:'hello'}"), status.next());

        module.unsubscribe("t/a", answers);
        assertEquals(OK, answers.next().toJSONString());
        module.unsubscribes(new String[] {"t/b"}, answers);
        assertEquals(OK, answers.next().toJSONString());
        // Only t/c should still deliver: the next status event must carry topic t/c, so an event
        // for t/a or t/b fails here.
        publish("t/a", "gone");
        publish("t/b", "gone");
        publish("t/c", "still");
        assertEquals("t/c", status.next().getString("topic"));

        module.end(answers);
        assertEquals(OK, answers.next().toJSONString());
    }

    /**
     * Publishes through the module itself and expects a 200 answer on the shared Answers, so calls
     * stay in step with their answers.
     */
    private void publish(String topic, String data) throws InterruptedException {
        module.publish(JSONObject.parseObject("{topic:'" + topic + "',data:'" + data + "'}"), answers);
        assertEquals(OK, answers.next().toJSONString());
    }
}
