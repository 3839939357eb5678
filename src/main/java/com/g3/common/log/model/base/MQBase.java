/*
 * Opens a RabbitMQ connection and one channel for a single queue. Credentials, pool size,
 * durability, heartbeat, timeout and broker addresses come from the mq configuration. All setup
 * runs in the constructor, so a constructed object is already connected and its queue declared.
 * Subclasses then use the protected channel and queueName. close releases the channel, the
 * connection and the thread pool, in that order.
 */
package com.g3.common.log.model.base;

import com.g3.common.log.tool.MqConfigProp;
import com.g3.common.util.Assert;
import com.g3.common.util.NumberUtils;
import com.rabbitmq.client.Address;
import com.rabbitmq.client.Channel;
import com.rabbitmq.client.Connection;
import com.rabbitmq.client.ConnectionFactory;

import java.io.IOException;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.apache.log4j.Logger;

/**
 * 消息队列基类对象
 */
public abstract class MQBase {

    /** 队列实例通道 */
    protected Channel     channel;
    /** 队列实例连接 */
    protected Connection  connection;
    /** 队列名称 */
    protected String      queueName;
    /** 用户名 */
    protected String      username;
    /** 密码 */
    protected String      password;
    /** 信道池大小 */
    protected int         poolsize;
    /** 存活的心跳包间隔，大于0， 单位：秒,默认为3,如果要关闭则设置为零 */
    protected int         heartbeat;
    /** 连接超时, 单位：毫秒,默认为3000 */
    protected int         timeout;
    /** RabbitMQ的地址列表 */
    protected Address[]   addrs;
    /** 连接使用的线程池 */
    protected ExecutorService executor;

    /** 消息是否进行持久化, 默认持久化 */
    protected boolean     durable       = true;
    /** 是否进行消息共享，默认不共享 */
    protected boolean     exclusive     = false;
    
    /** Logger */
    protected Logger logger = Logger.getLogger(MQBase.class);

    /**
     * 构造函数
     * 
     * @throws IOException
     */
    public MQBase() throws IOException {
        // The queue name comes from the mq_queue key; every other setting is read as in the named
        // constructor.
        this(MqConfigProp.mq().getString("mq_queue"));
    }

    /**
     * 构造函数
     * 
     * @param queuename
     * 
     * @throws IOException
     */
    public MQBase(String queuename) throws IOException {
        this.queueName = queuename;

        // 读取公共配置
        this.username = MqConfigProp.mq().getString("mq_username", "guest");
        this.password = MqConfigProp.mq().getString("mq_password", "guest");
        // Without mq_poolsize, the size equals the processor count, for example 8 on an eight-core
        // host. It sizes the thread pool and is also passed to createChannel as the channel
        // number.
        this.poolsize = MqConfigProp.mq().getInt("mq_poolsize", Runtime.getRuntime().availableProcessors());
        this.durable = MqConfigProp.mq().getBoolean("mq_durable", true);
        this.heartbeat = MqConfigProp.mq().getInteger("mq_heartbeat", 3);
        this.timeout = MqConfigProp.mq().getInteger("mq_timeout", 3000);

        // 初始化MQ地址列表
        String[] mqarr = MqConfigProp.mq().getStringArray("mq_addrs");
        if (mqarr != null && mqarr.length > 0) {
            this.addrs = new Address[mqarr.length];
            for (int i = 0; i < mqarr.length; i++) {
                // Each entry must be host:port; for example "mqhost:5672" splits into host
                // "mqhost" and port 5672.
                this.addrs[i] = new Address(mqarr[i].split(":")[0], NumberUtils.parseInt(mqarr[i].split(":")[1]));
            }
        }

        // 检查数值
        Assert.notNull(this.queueName);
        Assert.notNull(this.username);
        Assert.notNull(this.password);
        Assert.notZero(this.poolsize);
        Assert.notNull(this.addrs);

        // 实例队列对象
        ConnectionFactory factory = new ConnectionFactory();
        factory.setUsername(this.username);
        factory.setPassword(this.password);
        //在线路中断的情况下自动重连
        factory.setAutomaticRecoveryEnabled(true);
        //设置断开后重连的时间间隔
        factory.setNetworkRecoveryInterval(20);
        factory.setRequestedHeartbeat(this.heartbeat);
        factory.setConnectionTimeout(this.timeout);
        this.executor = Executors.newFixedThreadPool(this.poolsize);
        // The connection runs its consumer work on this pool and connects to one of the listed
        // addresses.
        this.connection = factory.newConnection(this.executor, addrs);
        try {
            this.channel = connection.createChannel(this.poolsize);
            // Declares the queue with the configured durability, as not exclusive, not
            // auto-deleted and with no extra arguments. Redeclaring an existing queue with
            // different settings fails with an IOException, which the catch below handles.
            this.channel.queueDeclare(queueName, durable, exclusive, false, null);
        } catch (IOException e) {
            // The connection and its pool are closed before the failure is passed on.
            close();
            throw e;
        }
    }
    
    /**
     * 关闭队列
     * 
     * @throws IOException
     */
    public void close() throws IOException {
        // The isOpen checks let close run twice without error; the channel is closed before its
        // connection, and the connection before its pool.
        if (this.channel != null && channel.isOpen()) {
            this.channel.close();
        }
        if (this.connection != null && connection.isOpen()) {
            this.connection.close();
        }
        if (this.executor != null) {
            this.executor.shutdown();
        }
    }

}
