/*
 * Passes subscriptions through to a Paho async client that the caller builds and connects, and
 * logs any MqttException rather than throwing it. Callers such as a connect callback therefore
 * never need to handle a failed subscribe.
 */
package com.renralin.localmqtt;

import org.eclipse.paho.client.mqttv3.IMqttAsyncClient;
import org.eclipse.paho.client.mqttv3.MqttException;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Wraps the Paho client that the caller creates and connects.
 */
public class MQTTWrapper {

    private static final Logger LOG = LoggerFactory.getLogger(MQTTWrapper.class);
    /**
     * Set only by the constructor; the wrapper never creates, connects or closes this client.
     */
    private IMqttAsyncClient mqttClient;

    public MQTTWrapper(IMqttAsyncClient mqttClient) {
        this.mqttClient = mqttClient;
    }

    /**
     * Does not wait for the broker's answer, so that connectComplete does not hold Paho's
     * callback thread.
     */
    public void subscribe(String topic, int qos) {
        try {
            mqttClient.subscribe(topic, qos);
        } catch (MqttException e) {
            // Only MqttException is caught, so other runtime exceptions still reach the caller.
            LOG.error("MQTTWrapper subscribe failed, topic=" + topic, e);
        }
    }
}
