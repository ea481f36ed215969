package com.beldavia.app.sjkh.common;

public class Constants {
	/**
	 * Kept equal to VersionControl.BELDAVIA_APP_VERSION; both hold "20191001" and are edited
	 * separately.
	 */
	public static final String sdk_version = "20191001";
	/**
	 * 注册方式
	 */
	public static final String register_way = "5";
	/**
	 * clientId
	 */
	public static final String clientId = "3";
}
