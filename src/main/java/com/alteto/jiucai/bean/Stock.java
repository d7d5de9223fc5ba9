/*
 * Data holder for one stock, with code, name and pinyin abbreviation, exposed through plain
 * getters and setters.
 */
package com.alteto.jiucai.bean;

/**
 * 股票(从服务端z_stocks解析后存入stock表)
 */
public class Stock {

	/** 股票代码 */
	private String code;
	/** 股票名称 */
	private String name;
	/** 拼音简称 */
	private String py;

	public Stock() {
	}

	public String getCode() {
		return code;
	}

	public void setCode(String code) {
		this.code = code;
	}

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	public String getPy() {
		return py;
	}

	public void setPy(String py) {
		this.py = py;
	}
}
