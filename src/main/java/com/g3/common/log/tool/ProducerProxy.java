/*
 * Holds one lazily created Kafka producer for the whole process. It is built from properties that
 * initKafkaProperties loads from kafka.properties on the classpath. initKafkaProperties must run
 * before the first getKafkaProducer, because kafkaProp is read only when the producer is created.
 * closeKafkaProducer discards the instance, so the next get builds a new one from the current
 * properties.
 */
package com.g3.common.log.tool;

import java.io.IOException;
import java.io.InputStream;
import java.util.Properties;

import kafka.javaapi.producer.Producer;
import kafka.producer.ProducerConfig;

import org.apache.log4j.Logger;

/**
 * Kafka发送消息的生产者
 *
 */
public class ProducerProxy {

    private static Producer<String, String> producer;

    private static Properties kafkaProp = new Properties();
    private static Object plock = new Object();

    // Last: getLogger may configure log4j, whose KafkaAppender calls initKafkaProperties.
    private static final Logger log = Logger.getLogger(ProducerProxy.class);

    private ProducerProxy() {}

    /**
     * 获取kafka生产者实例
     * 
     * @return
     */
    public static Producer<String, String> getKafkaProducer() {
        // Creation happens under plock, so at most one Producer exists at a time.
        synchronized (plock) {
            if (null == producer) {
                try {
                    ProducerConfig config = new ProducerConfig(kafkaProp);
                    producer = new Producer<String, String>(config);
                    log.debug("==== initianize  kafka producer "); 
                } catch (Exception e) {     
                    // If construction throws, producer stays null, so null is returned and the
                    // next call tries again.
                    log.error("==== ginitianize  kafka producer failure!", e); 
                }
            }
            return producer;
        }
    }

    /**
     * 初始化kafka的配置文件
     */
    public static void initKafkaProperties() {
        InputStream in = ProducerProxy.class.getClassLoader().getResourceAsStream("kafka.properties");
        try {
            // Entries are added to the shared kafkaProp, so keys from an earlier load stay unless
            // the file overrides them. A missing file fails here and is logged only at debug
            // level.
            kafkaProp.load(in);
        } catch (Exception e) {
            log.debug("无法加载kafka配置文件！");
        } finally {
            if (in != null) {
                try {
                    in.close();
                } catch (IOException e) {
                }
            }
        }
    }

    /**
     * 关闭kafka生产者，下次获取时重新创建
     */
    public static void closeKafkaProducer() {
        synchronized (plock) {
            if (producer != null) {
                producer.close();
                producer = null;
            }
        }
    }

    /**
     * Returns the live object, so changes made through it affect the next producer that is built.
     */
    public static Properties getKafkaProp() {
        return kafkaProp;
    }

    public static void main(String[] args) {
        initKafkaProperties();
        System.out.println(kafkaProp.getProperty("metadata.broker.list"));
    }

}
