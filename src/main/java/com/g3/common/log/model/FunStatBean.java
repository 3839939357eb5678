package com.g3.common.log.model;

/**
 *  功能块信息
 *  
 */
public class FunStatBean {

    //功能标识
    public String funckey = "";
    //是否成功
    public boolean issuccess = true;
    //访问延迟时间
    public int restime = 0;
    //流量大小
    public int flowsize = 0;

    //客户端编号
    public String clientid = "";
    //软件版本号
    public String cversion = "";
    //用户id
    public String uid = "";
    //安卓id
    public String androidid = "";
    //渠道编号
    public String channel = "";
    //地区
    public String local = "";
    //操作系统版本号
    public String sdklevl = "";
    /**
     * Starts empty like the other string fields, so an unset value reads as an empty string rather
     * than null.
     */
    public String imsi = "";
}
