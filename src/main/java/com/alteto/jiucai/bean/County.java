/*
 * Data holder for one county, with code, province, name and pinyin, read and written through plain
 * getters and setters and a public no-argument constructor.
 */
package com.alteto.jiucai.bean;

/**
 * 区县(从服务端z_counties解析后存入county表)
 */
public class County {

	/** 区县代码 */
	private String code;
	/** 省份 */
	private String province;
	/** 区县名称 */
	private String county;
	/** 拼音 */
	private String py;

	public County() {
	}

	public String getCode() {
		return code;
	}

	public void setCode(String code) {
		this.code = code;
	}

	public String getProvince() {
		return province;
	}

	public void setProvince(String province) {
		this.province = province;
	}

	public String getCounty() {
		return county;
	}

	public void setCounty(String county) {
		this.county = county;
	}

	public String getPy() {
		return py;
	}

	public void setPy(String py) {
		this.py = py;
	}
}
