/*
 * Names four log sending modes, each paired with a string id that getTypename returns.
 */
package com.g3.common.log;

/**
 * @Description: log 发送的类型
 */
@Deprecated
public enum LogSendingType {

	LSTYPE_ONLYTOKAFKA("ls_onlyToKafka"),
	LSTYPE_TOKAFKAANDMISSIAN("ls_toKafkaAndMissian"),
	LSTYPE_TOKAFKAFIRST("ls_toKafkaFirst"),
	LSTYPE_TOMISSIAN("ls_onlyToMissian");
	
	
	private String  typename;
	
	private LogSendingType(String typename){
		this.typename= typename;
		
	}
	public String getTypename(){
		return typename;
	}
	
}
