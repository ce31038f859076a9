/*
 * Abstract Paho callback that subscribes to this client's topic tree on every connect, decodes
 * each arriving message as UTF-8 on a thread pool and passes topic and text to the subclass's
 * handleMessage. It also keeps a concurrent table of pending request observers keyed by message
 * id, which callers fill with addRequest, look up with getRequest, notify through cancel and clear
 * with removeRequest. The two gen methods build fixed topic names from the constants.
 */
package com.renralin.localmqtt;

import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ScheduledThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

import org.eclipse.paho.client.mqttv3.IMqttDeliveryToken;
import org.eclipse.paho.client.mqttv3.MqttCallbackExtended;
import org.eclipse.paho.client.mqttv3.MqttMessage;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public abstract class MqttV3MessageReceiver implements MqttCallbackExtended {


    private final String TAG = "MqttV3MessageReceiver";
    // 消息服务器订阅的topic
    private static final String SUBSCRIBE_TOPIC_START = "ibus/+";
    // 请求消息的topic前缀，为 ibus/s
    public static final String REQUEST_TOPIC_STARTER = "ibus/s";
    // 响应消息的topic前缀，为 ibus/r
    private static final String RESPONSE_TOPIC_STARTER = "ibus/r";
    // 上报消息的topic前缀，为 ibus/a
    private static final String AUTOREPORT_TOPIC_STARTER = "ibus/a";
    // 应用id
    private static final String applicationID = "link";
    // 角色
    private static final String peerRole = "server";
    // 默认消息订阅等级
    private static final int QOS = 2;
    private static final Logger LOG = LoggerFactory.getLogger(MqttV3MessageReceiver.class);
    private String mqttClientId;
    private MQTTWrapper mqttWrapper;

    /**
     * Concurrent because pool threads and outside callers may read and change it at the same time.
     */
    private ConcurrentHashMap<Long, AbstractInnerRequestObserver> requestObservers = new ConcurrentHashMap<>();

    /**
     * Core size is processor count plus one; a scheduled pool grows only to its core size, so at
     * most that many messages are handled at once.
     */
    private ScheduledThreadPoolExecutor executor = new ScheduledThreadPoolExecutor(Runtime.getRuntime().availableProcessors() + 1);

    public MqttV3MessageReceiver(MQTTWrapper mqttWrapper, String mqttClientId) {
        this.mqttWrapper = mqttWrapper;
        this.mqttClientId = mqttClientId;
        // Idle pool threads end, so a discarded receiver does not keep the process alive.
        executor.setKeepAliveTime(60, TimeUnit.SECONDS);
        executor.allowCoreThreadTimeOut(true);
    }

    @Override
    public void messageArrived(final String topic, final MqttMessage message) {
        // Handing off frees the callback thread at once, but messages may then be handled
        // concurrently and finish out of arrival order.
        executor.execute(new Runnable() {
            @Override
            public void run() {
                // Any failure in decoding or handling is printed and dropped here, so one bad
                // message does not stop the pool thread or reach the client.
                try {
                    String content = new String(message.getPayload(), "UTF-8");
                    handleMessage(topic, content);
                } catch (Throwable t) {
                    t.printStackTrace();
                }
            }
        });
    }

    /**
     * 处理消息
     *
     * @param topic
     * @param content
     */
    public abstract void handleMessage(String topic, String content);


    @Override
    public void connectionLost(Throwable cause) {
        LOG.info("MqttV3MessageReceiver Connection lost " + cause.getMessage());
        cause.printStackTrace();
    }

    @Override
    public void deliveryComplete(IMqttDeliveryToken token) {
    }


    /**
     * mqtt 客户端连接成功调用方法
     *
     * @param reconnect
     * @param serverURI
     */
    @Override
    public void connectComplete(boolean reconnect, String serverURI) {
        LOG.info("MqttV3MessageReceiver connectComplete, reconnect= " + reconnect + ", url=" + serverURI);
        //订阅主题
        StringBuilder sb = new StringBuilder(20);
        sb.append(SUBSCRIBE_TOPIC_START)
                .append("/")
                .append(applicationID)
                .append("/")
                .append(this.mqttClientId)
                .append("/")
                // # 为通配符
                .append("#");
        // Runs on each successful connect, reconnects included, so the subscription is renewed
        // every time; with client id "abc" the filter is "ibus/+/link/abc/#".
        mqttWrapper.subscribe(sb.toString(), QOS);
    }

    /**
     * 生成自动上报消息的回调主题
     * ibus/a/link/server
     *
     * @return
     */
    public String genAutoRepTopic() {
        // Built from constants only, so each call gives the same string; 20 is only a starting
        // capacity and the builder grows as needed.
        StringBuilder sb = new StringBuilder(20);
        sb.append(AUTOREPORT_TOPIC_STARTER)
                .append("/")
                .append(applicationID)
                .append("/")
                .append(peerRole);
        return sb.toString();
    }

    /**
     * 生成处理回调消息的主题
     * ibus/r/link/server
     *
     * @return
     */
    public String genRespTopic() {
        StringBuilder sb = new StringBuilder(20);
        sb.append(RESPONSE_TOPIC_STARTER)
                .append("/")
                .append(applicationID)
                .append("/")
                .append(peerRole);
        return sb.toString();
    }


    /**
     * 添加请求
     *
     * @param messageID       消息id
     * @param requestObserver 对应的观察者
     */
    public void addRequest(Long messageID, AbstractInnerRequestObserver requestObserver) {
        // A second put with the same id replaces the earlier observer, and a null id or observer
        // throws because ConcurrentHashMap rejects nulls.
        requestObservers.put(messageID, requestObserver);
    }

    /**
     * 移除请求
     *
     * @param messageID
     */
    public void removeRequest(Long messageID) {
        // Removing an id that is not present does nothing.
        requestObservers.remove(messageID);
    }


    /**
     * 获取请求
     *
     * @param messageID
     * @return 对应的观察者
     */
    public AbstractInnerRequestObserver getRequest(Long messageID) {
        return requestObservers.get(messageID);
    }


    /**
     * 得到mqtt包装器
     *
     * @return {@link MQTTWrapper}
     */
    public MQTTWrapper getMQTTWrapper() {
        return mqttWrapper;
    }


    /**
     * 取消请求
     *
     * @param messageID
     */
    public void cancel(long messageID) {
        // The primitive id is boxed to Long for the lookup; an unknown id is ignored.
        AbstractInnerRequestObserver obs = requestObservers.get(messageID);
        if (obs != null) {
            // Only notifies the observer; the entry stays in the table until removeRequest is
            // called.
            obs.onCancel();
        }
    }


}
