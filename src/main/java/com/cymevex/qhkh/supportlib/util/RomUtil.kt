/*
 * Detects which vendor Android build the device runs. The MIUI, ZUI and EMUI checks look for keys
 * in the system partition's build.prop, which is loaded into one lazy Properties object. Flyme and
 * HarmonyOS are detected by reflection instead. Only the MIUI and ZUI answers are cached after
 * their first call.
 */
package com.cymevex.qhkh.supportlib.util

import android.os.Build
import android.os.Environment
import java.io.File
import java.io.FileInputStream
import java.util.Properties

@Suppress("unused")
object RomUtil {

    // 预定义几项厂商繁多的Key
    private const val KEY_MIUI_VERSION_NAME = "ro.miui.ui.version.name"
    private const val KEY_MIUI_VERSION_CODE = "ro.miui.ui.version.code"
    private const val KEY_EMUI_VERSION_CODE = "ro.build.version.emui"
    private const val KEY_ZUI_VERSION_CODE = "ro.com.zui.version"
    private const val UNKNOWN = -1
    private const val CONFIRMED_OK = 1
    private const val CONFIRMED_NOT = 0
    private const val HARMONY_OS = "harmony"

    /**
     * Tri-state cache: UNKNOWN until first checked, then CONFIRMED_OK or CONFIRMED_NOT for the
     * rest of the process.
     */
    private var isMIUI: Int = UNKNOWN
    private var isLenovoZUI: Int = UNKNOWN

    /**
     * If loading throws, the exception reaches isPropertiesExist, and Kotlin's lazy tries again on
     * the next access.
     */
    private val mProperties by lazy {
        Properties().apply {
            FileInputStream(File(Environment.getRootDirectory(), "build.prop")).use { load(it) }
        }
    }

    /**
     * Returns true only if every key is present, so an empty key list gives true. The inline
     * forEach allows a non-local return false on the first missing key. Any exception, including a
     * failed load, also yields false.
     */
    private fun isPropertiesExist(vararg keys: String): Boolean {
        @Suppress("TooGenericExceptionCaught")
        return try {
            keys.forEach { key ->
                if (mProperties[key] == null) {
                    return false
                }
            }
            true
        } catch (e: Exception) {
            false
        }
    }

    fun isMIUI(): Boolean {
        if (isMIUI == UNKNOWN) {
            // Both the version code key and the version name key must exist.
            isMIUI = if (isPropertiesExist(KEY_MIUI_VERSION_CODE, KEY_MIUI_VERSION_NAME)) {
                CONFIRMED_OK
            } else {
                CONFIRMED_NOT
            }
        }
        return isMIUI == CONFIRMED_OK
    }

    fun isLenovoZUI(): Boolean {
        if (isLenovoZUI == UNKNOWN) {
            isLenovoZUI = if (isPropertiesExist(KEY_ZUI_VERSION_CODE)) {
                CONFIRMED_OK
            } else {
                CONFIRMED_NOT
            }
        }
        return isLenovoZUI == CONFIRMED_OK
    }

    /**
     * Not cached, so each call checks the properties map again.
     */
    fun isEMUI() = isPropertiesExist(KEY_EMUI_VERSION_CODE)

    @Suppress("TooGenericExceptionCaught", "SwallowedException")
    fun isFlyme() = try {
        @Suppress("DEPRECATION")
        Build::class.java.getMethod("hasSmartBar") != null
    } catch (e: Exception) {
        false
    }

    /**
     * Uses equals against "harmony", so a null or other brand gives false. Any Throwable, such as
     * a missing class, also gives false.
     */
    fun isHarmonyOs() = try {
        val clsBuildEx = Class.forName("com.huawei.system.BuildEx")
        val invoke = clsBuildEx.getMethod("getOsBrand").invoke(clsBuildEx)
        invoke == HARMONY_OS
    } catch (e: Throwable) {
        false
    }
}
