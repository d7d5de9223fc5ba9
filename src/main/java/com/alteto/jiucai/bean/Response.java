/*
 * Parses a JSON reply body and reads its status from the top-level rtn_code and rtn_msg, and only
 * the code "S00000" counts as success. Data fields carry the "z_" prefix, which every data getter
 * adds when the caller leaves it out, matching Request.fKey.
 */
package com.alteto.jiucai.bean;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

/**
 * 封装返回值数据类
 */
public class Response {
	private JSONObject json;
	
	public static final String PREFIX_DATA = "z_";
	private String rtnCode;
	private String rtnMsg;
	
	private boolean success;
	
	public Response(String content){
		// The body must parse to a JSON object, since its fields are read right away.
		this.json = JSONObject.parseObject(content);
		rtnCode =  this.json.getString("rtn_code");
		rtnMsg = this.json.getString("rtn_msg");
		success = "S00000".equals(rtnCode);
	}
	
	
	public boolean isSuccess() {
		return success;
	}


	public String getDataString(String key) { 
		return json.getString(fkey(key)); 
	}
	
	public JSONObject getDataJsonObject(String key){
		return json.getJSONObject(fkey(key));
	}
	
	public JSONArray getDataJSONArray(String key){
		return json.getJSONArray(fkey(key));
	}
	
	public Boolean getDataBoolean(String key){
		// parseBoolean gives true only for "true" in any case, so a missing field reads as false.
		return Boolean.parseBoolean(getDataString(key));
	}
	
	public int getDataInt(String key){
		// A missing or non-numeric field throws NumberFormatException.
		return Integer.parseInt(getDataString(key));
	}

	public String getRtnCode() {
		return rtnCode;
	}

	public String getRtnMsg() {
		return rtnMsg;
	}

	public JSONObject getJson() {
		return json;
	}


	/**
	 * 将key连接上请求标签
	 * @param key 原始key
	 * @return    增加标签后的key
	 */
	private String fkey(String key) {
		// Example: "count" and "z_count" both read the field "z_count".
		return (key.startsWith(PREFIX_DATA)) ? key : PREFIX_DATA + key;
	}
	
}
