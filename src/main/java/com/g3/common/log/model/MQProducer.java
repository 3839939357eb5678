/*
 * Publishes text messages to the queue that MQBase declares, using the channel and queue name set
 * up by its constructors.
 */
package com.g3.common.log.model;

import com.g3.common.log.model.base.MQBase;
import com.rabbitmq.client.MessageProperties;

import java.io.IOException;

/**
 * 消息队列生产者实例
 */
public class MQProducer extends MQBase {

    public MQProducer(String queuename) throws IOException {
        super(queuename);
    }

    public MQProducer() throws IOException {
        super();
    }

    /**
     * 向队列中发送消息，队列需要持久化
     * 
     * @param str
     * @throws IOException
     */
    public void sendMessagePersistent(String str) throws IOException {
        // The empty exchange name selects the default exchange, which routes by queue name;
        // PERSISTENT_TEXT_PLAIN asks the broker to store the UTF-8 text on disk.
        channel.basicPublish("", queueName, MessageProperties.PERSISTENT_TEXT_PLAIN, str.getBytes("UTF-8"));
    }
}
