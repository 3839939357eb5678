package com.g3.common.log.service;

/**
 * 日志服务接口，用于日志的存取
 *
 */
public interface RealtimeService {

    /**
     * 本地持久化
     *
     * @param logLines
     */
    public void sendLog(String... logLines);

}
