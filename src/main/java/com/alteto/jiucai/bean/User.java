/*
 * Holds the current user's profile as strings and derives account state from them. Four checks
 * turn raw fields into yes/no answers: a non-empty mobile number, a non-empty ID number, and
 * openFlag or bindFlag equal to "1". toString renders the whole object as JSON with fastjson.
 */
package com.alteto.jiucai.bean;

import android.text.TextUtils;

import com.alibaba.fastjson.JSON;

/**
 * 当前用户资料(由SessionManager从偏好设置中的userProfile解析)
 */
public class User {

	/** 用户ID */
	private String id;
	/** 姓名 */
	private String name;
	/** 客户号 */
	private String custNo;
	/** 资金账户名 */
	private String acctName;
	/** 昵称 */
	private String nickname;
	/** 证件姓名 */
	private String certName;
	/** 证件号码 */
	private String certNo;
	/** 手机号 */
	private String mobileNo;
	/** 券商 */
	private String stkTrader;
	/** 性别 */
	private String sex;
	/** 手机标志 */
	private String mobileFlag;
	/** 邮箱标志 */
	private String emailFlag;
	/** 绑定标志，"1"为已绑定 */
	private String bindFlag;
	/** 开户标志，"1"为已开户 */
	private String openFlag;
	/** 绑定说明 */
	private String bindMsg;
	/** 开户说明 */
	private String openMsg;
	/** 头像地址 */
	private String avatarUrl;
	/** 区县代码 */
	private String regionId;
	/** 区县名称 */
	private String regionName;
	/** 领奖方式 */
	private String awardMethod;

	public User() {
	}

	/**
	 * 是否手机号注册的本地用户(QQ、微信登录的用户没有手机号)
	 */
	public boolean isLocalUser() {
		// TextUtils.isEmpty treats null and "" alike, so a missing mobile number counts as not
		// local.
		return !TextUtils.isEmpty(mobileNo);
	}

	/**
	 * 是否未实名认证(没有证件号码)
	 */
	public boolean notCertified() {
		// A null or empty certNo both count as not certified.
		return TextUtils.isEmpty(certNo);
	}

	/**
	 * 是否未开户
	 */
	public boolean notOpened() {
		// Any value other than exactly "1", null included, counts as not opened; calling equals on
		// the literal keeps a null flag from throwing.
		return !"1".equals(openFlag);
	}

	/**
	 * 是否未绑定资金账户
	 */
	public boolean notBinded() {
		// Same rule as notOpened, applied to bindFlag.
		return !"1".equals(bindFlag);
	}

	public String getId() {
		return id;
	}

	public void setId(String id) {
		this.id = id;
	}

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	public String getCustNo() {
		return custNo;
	}

	public void setCustNo(String custNo) {
		this.custNo = custNo;
	}

	public String getAcctName() {
		return acctName;
	}

	public void setAcctName(String acctName) {
		this.acctName = acctName;
	}

	public String getNickname() {
		return nickname;
	}

	public void setNickname(String nickname) {
		this.nickname = nickname;
	}

	public String getCertName() {
		return certName;
	}

	public void setCertName(String certName) {
		this.certName = certName;
	}

	public String getCertNo() {
		return certNo;
	}

	public void setCertNo(String certNo) {
		this.certNo = certNo;
	}

	public String getMobileNo() {
		return mobileNo;
	}

	public void setMobileNo(String mobileNo) {
		this.mobileNo = mobileNo;
	}

	public String getStkTrader() {
		return stkTrader;
	}

	public void setStkTrader(String stkTrader) {
		this.stkTrader = stkTrader;
	}

	public String getSex() {
		return sex;
	}

	public void setSex(String sex) {
		this.sex = sex;
	}

	public String getMobileFlag() {
		return mobileFlag;
	}

	public void setMobileFlag(String mobileFlag) {
		this.mobileFlag = mobileFlag;
	}

	public String getEmailFlag() {
		return emailFlag;
	}

	public void setEmailFlag(String emailFlag) {
		this.emailFlag = emailFlag;
	}

	public String getBindFlag() {
		return bindFlag;
	}

	public void setBindFlag(String bindFlag) {
		this.bindFlag = bindFlag;
	}

	public String getOpenFlag() {
		return openFlag;
	}

	public void setOpenFlag(String openFlag) {
		this.openFlag = openFlag;
	}

	public String getBindMsg() {
		return bindMsg;
	}

	public void setBindMsg(String bindMsg) {
		this.bindMsg = bindMsg;
	}

	public String getOpenMsg() {
		return openMsg;
	}

	public void setOpenMsg(String openMsg) {
		this.openMsg = openMsg;
	}

	public String getAvatarUrl() {
		return avatarUrl;
	}

	public void setAvatarUrl(String avatarUrl) {
		this.avatarUrl = avatarUrl;
	}

	public String getRegionId() {
		return regionId;
	}

	public void setRegionId(String regionId) {
		this.regionId = regionId;
	}

	public String getRegionName() {
		return regionName;
	}

	public void setRegionName(String regionName) {
		this.regionName = regionName;
	}

	public String getAwardMethod() {
		return awardMethod;
	}

	public void setAwardMethod(String awardMethod) {
		this.awardMethod = awardMethod;
	}

	@Override
	public String toString() {
		// fastjson builds the text from the getters, so it includes personal fields such as certNo
		// and mobileNo.
		return JSON.toJSONString(this);
	}
}
