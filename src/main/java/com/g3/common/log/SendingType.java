/*
 * Names two sending modes, each paired with a string id that getTypename returns.
 */
package com.g3.common.log;

/**
 * @Description: log 发送的类型
 */
public enum SendingType {

	LSTYPE_ONLYREALTIME("ls_onlyRealtime"),
	LSTYPE_TOREALTIMEANDMISSIAN("ls_toRealtimeAndMissian");
	
	
	private String  typename;
	
	private SendingType(String typename){
		this.typename= typename;
		
	}
	public String getTypename(){
		return typename;
	}
	
}
