package com.beldavia.app.cfmmckh.common;

/**
 * 打包时候的配置
 */
public class VersionControl {
	/**
	 * 公用的SDK版本
	 */
	public static final String BELDAVIA_APP_VERSION = "20191001";
	/**
	 * 注册方式
	 */
	public static final String REGISTER_WAY = "5";
}
