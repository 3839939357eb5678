package com.g3.common.log.tool;

import com.g3.common.log.LogService;
import com.g3.common.log.model.MQProducer;

import java.io.IOException;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public class MqProduceProxy {

    /**
     * This key selects the queue named by mq_queue in the configuration, not a queue called
     * "_default".
     */
    private static final String _default = "_default";
    
    private static Map<String, MQProducer> mqProduceMap = new ConcurrentHashMap<String, MQProducer>(10);
    
    /**
     * 单例模式
     * 
     * @return
     */
    public static MQProducer getMqProducer() {
        return getMqProducer(_default);
    }
    
    /**
     * 传递queuename
     * 
     * @param queuename
     * @return
     */
    public static MQProducer getMqProducer(String queuename) {
        MQProducer mpr = mqProduceMap.get(queuename);
        if (mpr == null) {
            try {
                mpr = registMqProducer(queuename);
            } catch (IOException e) {
                // On failure nothing is cached and null is returned, so the next call tries again.
                LogService.error("register mqproducer not success ", e);
            }
        }
        return mpr;
    }

    /**
     * 根据名称注册队列
     * 
     * @param queuename
     * @return
     * @throws IOException
     */
    private static synchronized MQProducer registMqProducer(String queuename) throws IOException {
        // Another thread may have registered it while this one waited for the lock.
        MQProducer producer = mqProduceMap.get(queuename);
        if (producer != null) {
            return producer;
        }
        // The no-argument constructor reads the queue name from configuration.
        if (_default.equals(queuename)) {
            producer = new MQProducer();
        } else {
            producer = new MQProducer(queuename);
        }
        mqProduceMap.put(queuename, producer);
        return producer;
    }
    
    /**
     * 关闭队列
     */
    public static void closeMqProducer() {
        // Each close failure is logged on its own, so the remaining producers are still closed.
        // Closed producers leave the map, so the next request registers a new one.
        for (Map.Entry<String, MQProducer> e : mqProduceMap.entrySet()) {
            mqProduceMap.remove(e.getKey());
            if (e.getValue() != null) {
                try {
                    e.getValue().close();
                } catch (IOException e1) {
                    LogService.error("close MQProducer failure", e1);
                }
            }
        }
    }

}
