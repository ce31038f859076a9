/*
 * Runs a receiver against a real broker, with the broker URL and client id taken from the optional
 * first and second arguments. It connects with automatic reconnect and prints the receiver's
 * response and auto-report topics, then blocks forever while Paho's threads deliver messages.
 */
package com.renralin.localmqtt;

import org.eclipse.paho.client.mqttv3.MqttAsyncClient;
import org.eclipse.paho.client.mqttv3.MqttConnectOptions;
import org.eclipse.paho.client.mqttv3.persist.MemoryPersistence;

/**
 * Prints each message for a client id (default c1) from a broker (default tcp://localhost:1883).
 */
public class Example {

    public static void main(String[] args) throws Exception {
        String url = args.length > 0 ? args[0] : "tcp://localhost:1883";
        String clientId = args.length > 1 ? args[1] : "c1";
        MqttAsyncClient client = new MqttAsyncClient(url, clientId, new MemoryPersistence());
        // The anonymous subclass supplies only handleMessage; subscribing and topic building come
        // from MqttV3MessageReceiver.
        MqttV3MessageReceiver receiver = new MqttV3MessageReceiver(new MQTTWrapper(client), clientId) {
            @Override
            public void handleMessage(String topic, String content) {
                System.out.println("message: " + topic + " " + content);
            }
        };
        // The callback is set before connect so that the first connectComplete and any early
        // messages reach the receiver.
        client.setCallback(receiver);
        MqttConnectOptions options = new MqttConnectOptions();
        // With automatic reconnect, Paho reconnects by itself after a lost connection.
        options.setAutomaticReconnect(true);
        client.connect(options).waitForCompletion();
        System.out.println("response topic: " + receiver.genRespTopic());
        System.out.println("auto-report topic: " + receiver.genAutoRepTopic());
        // Joining its own thread never returns, which keeps main alive.
        Thread.currentThread().join();
    }
}
