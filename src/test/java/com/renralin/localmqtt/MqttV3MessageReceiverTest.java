/*
 * Tests MqttV3MessageReceiver in two ways. Some tests use a null wrapper and check request
 * bookkeeping and topic building. Others run against an in-process Moquette broker on a free port.
 * There, an intercept handler queues each SUBSCRIBE as "filter qos", and the receiver subclass
 * queues handled messages and releases a latch on connectionLost. connect() must run before
 * publish(), and stop() shuts down the client and then the broker after every test.
 */
package com.renralin.localmqtt;

import static java.nio.charset.StandardCharsets.UTF_8;
import static java.util.concurrent.TimeUnit.*;
import static org.junit.jupiter.api.Assertions.*;

import io.moquette.broker.Server;
import io.moquette.broker.config.MemoryConfig;
import io.moquette.interception.AbstractInterceptHandler;
import io.moquette.interception.messages.InterceptSubscribeMessage;
import java.net.ServerSocket;
import java.util.List;
import java.util.Properties;
import java.util.concurrent.*;
import java.util.concurrent.atomic.AtomicInteger;
import org.eclipse.paho.client.mqttv3.*;
import org.eclipse.paho.client.mqttv3.persist.MemoryPersistence;
import org.junit.jupiter.api.*;

class MqttV3MessageReceiverTest {

    /**
     * Covers any type segment and any suffix under c1 at QoS 2, which Moquette names EXACTLY_ONCE.
     */
    private static final String SUBSCRIPTION = "ibus/+/link/c1/# EXACTLY_ONCE";
    /**
     * Broker and Paho threads fill these queues, so the tests wait on them with timed polls.
     */
    private final BlockingQueue<String> received = new LinkedBlockingQueue<>();
    private final BlockingQueue<String> subscriptions = new LinkedBlockingQueue<>();
    private final CountDownLatch lost = new CountDownLatch(1);
    /**
     * Counts onCancel calls, because the observer's other callbacks do nothing.
     */
    private final AtomicInteger cancels = new AtomicInteger();
    private Server broker;
    private int port;
    private MqttAsyncClient client;

    /**
     * The wrapper may be null for tests that never reach a subscribe.
     */
    private MqttV3MessageReceiver receiver(MQTTWrapper wrapper) {
        return new MqttV3MessageReceiver(wrapper, "c1") {
            @Override
            public void handleMessage(String topic, String content) {
                received.add(topic + " " + content);
            }

            @Override
            public void connectionLost(Throwable cause) {
                // The super call keeps the receiver's own handling before the latch is released.
                super.connectionLost(cause);
                lost.countDown();
            }
        };
    }

    private AbstractInnerRequestObserver observer() {
        return new AbstractInnerRequestObserver(new Payload()) {
            public void onResponse(Payload response) {
            }

            public void onError(Payload error) {
            }

            public void onCancel() {
                cancels.incrementAndGet();
            }
        };
    }

    @Test
    void keepsCancelsAndDropsRequestObserversByMessageId() {
        MqttV3MessageReceiver receiver = receiver(null);
        AbstractInnerRequestObserver observer = observer();
        receiver.addRequest(7L, observer);
        receiver.cancel(7L);
        // Id 8 was never added, so this call must neither throw nor cancel anything, and the count
        // stays at 1.
        receiver.cancel(8L);
        assertEquals(1, cancels.get());
        // Cancelling does not remove the observer; only removeRequest does.
        assertSame(observer, receiver.getRequest(7L));
        receiver.removeRequest(7L);
        assertNull(receiver.getRequest(7L));
    }

    @Test
    void buildsResponseAndAutoReportTopics() {
        // With client id c1, both topics end in link/server and differ only in the r or a segment.
        assertEquals("ibus/r/link/server", receiver(null).genRespTopic());
        assertEquals("ibus/a/link/server", receiver(null).genAutoRepTopic());
    }

    @Test
    void subscribeOnADisconnectedClientIsLoggedNotThrown() throws Exception {
        // Nothing listens on port 1 and the client is never connected, so the test passes only if
        // connectComplete swallows the failed subscribe.
        MQTTWrapper wrapper = new MQTTWrapper(new MqttAsyncClient("tcp://localhost:1", "c1"));
        receiver(wrapper).connectComplete(false, "tcp://localhost:1");
    }

    @Test
    void handsItsOwnMessagesDecodedToHandleMessage() throws Exception {
        connect();
        // This is published first, so if it leaked past the filter it would be polled instead of
        // the c1 message.
        publish("ibus/s/link/c2/x", "other");
        // The non-ASCII character checks that the payload is decoded as UTF-8.
        publish("ibus/s/link/c1/x", "héllo");
        assertEquals("ibus/s/link/c1/x héllo", received.poll(10, SECONDS));
        // A 500 ms quiet window shows that no second message, including the c2 one, arrives.
        assertNull(received.poll(500, MILLISECONDS));
    }

    @Test
    void subscribesAgainAfterALostConnection() throws Exception {
        connect();
        broker.stopServer();
        assertTrue(lost.await(10, SECONDS));
        // The port field is unchanged, so automatic reconnect finds the new broker. That broker
        // keeps no session, so the receiver must subscribe again.
        startBroker();
        // The longer wait allows for Paho's reconnect delay.
        assertEquals(SUBSCRIPTION, subscriptions.poll(30, SECONDS));
        publish("ibus/s/link/c1/y", "again");
        assertEquals("ibus/s/link/c1/y again", received.poll(10, SECONDS));
    }

    @AfterEach
    void stop() throws Exception {
        if (client != null) {
            client.disconnectForcibly(1000);
        }
        if (broker != null) {
            broker.stopServer();
        }
    }

    private void startBroker() throws Exception {
        Properties properties = new Properties();
        properties.setProperty("host", "localhost");
        properties.setProperty("port", String.valueOf(port));
        // With persistence off, each start forgets earlier sessions and subscriptions.
        properties.setProperty("persistence_enabled", "false");
        properties.setProperty("telemetry_enabled", "false");
        broker = new Server();
        broker.startServer(new MemoryConfig(properties), List.of(new AbstractInterceptHandler() {
            public String getID() {
                return "subscriptions";
            }

            public void onSubscribe(InterceptSubscribeMessage message) {
                // This format matches SUBSCRIPTION, so the queue can be compared with
                // assertEquals.
                subscriptions.add(message.getTopicFilter() + " " + message.getRequestedQos());
            }

            public void onSessionLoopError(Throwable error) {
            }
        }));
    }

    /** Joins a Paho client to the receiver as the README says a caller does. */
    private void connect() throws Exception {
        // Binding port 0 gets a free port from the OS, and closing the socket lets the broker bind
        // it.
        try (ServerSocket free = new ServerSocket(0)) {
            port = free.getLocalPort();
        }
        startBroker();
        client = new MqttAsyncClient("tcp://localhost:" + port, "c1", new MemoryPersistence());
        client.setCallback(receiver(new MQTTWrapper(client)));
        MqttConnectOptions options = new MqttConnectOptions();
        options.setAutomaticReconnect(true);
        client.connect(options).waitForCompletion();
        // Waiting for the subscription ensures that later publishes are routed back to this
        // client.
        assertEquals(SUBSCRIPTION, subscriptions.poll(10, SECONDS));
    }

    private void publish(String topic, String text) throws Exception {
        // QoS 2 matches the subscription, and waiting for completion means the broker has accepted
        // the message before the test polls.
        client.publish(topic, text.getBytes(UTF_8), 2, false).waitForCompletion();
    }
}
