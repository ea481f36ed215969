/*
 * Holds two fixed string constants: a registration way code and an app version string.
 */
package com.wellebex.khylib.common;

public class VersionControl {

    /**注册方式*/
    public static final String REGISTER_WAY = "5";
    public static final String BELDAVIA_APP_VERSION = "20230201";
}
