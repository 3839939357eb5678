/*
 * Loads mq.properties once, when the class initializes, and hands the same Configuration to every
 * caller of mq(). If loading fails, the error is logged and mq() returns null.
 */
package com.g3.common.log.tool;

import org.apache.commons.configuration.Configuration;
import org.apache.commons.configuration.PropertiesConfiguration;
import org.apache.log4j.Logger;

/**
 *  mq配置文件
 *  
 */
public class MqConfigProp {

    private static Logger log = Logger.getLogger(MqConfigProp.class);
    private static PropertiesConfiguration mq = null;
    
    static {
        try {
            mq = new PropertiesConfiguration("mq.properties");
            mq.setAutoSave(false);
        } catch (Exception e) {
            log.error(e.getMessage(), e);
        }
    }
    
    /**
     * 返回mq配置文件对象
     * 
     * @return
     */
    public static Configuration mq() {
        return mq;
    }
}
