/*
 * Derives darker or lighter variants by shifting HSV saturation and value, judges lightness from
 * weighted luma, and converts colors to and from hex strings.
 */
package com.cymevex.qhkh.supportlib.util

import android.graphics.Color

/**
 * 颜色工具类
 */
object ColorUtil {
    private fun darkness(color: Int): Double {
        // Weighted luma over 255, inverted: white gives 0, black gives 1.
        return 1 - (0.299 * Color.red(color) +
                0.587 * Color.green(color) +
                0.114 * Color.blue(color)) / 255
    }

    fun getDarkerColor(color: Int): Int {
        val hsv = FloatArray(3)
        Color.colorToHSV(color, hsv)
        /**
         * hue：色相
         * saturation：饱和度
         * value：明度
         * 保持色相，调整饱和度与明度，可以调出颜色的深浅
         */
        hsv[1] += 0.1f
        hsv[2] -= 0.1f
        // HSVToColor pins out-of-range components and returns an opaque color, so the input's
        // alpha is dropped.
        return Color.HSVToColor(hsv)
    }

    fun getLighterColor(color: Int): Int {
        val hsv = FloatArray(3)
        Color.colorToHSV(color, hsv)
        hsv[1] -= 0.1f
        hsv[2] += 0.1f
        return Color.HSVToColor(hsv)
    }

    /**
     * 是否是亮色
     */
    fun isLightColor(color: Int): Boolean {
        // A color counts as light when its weighted luma is at least 204 of 255.
        return darkness(color) <= 0.2f
    }

    fun parseColor(colorString: String): Int {
        if (colorString.isEmpty()) return 0
        return runCatching {
            // A missing '#' is added; unparseable text throws, and the error is mapped to 0.
            if (colorString[0] != '#') Color.parseColor("#$colorString") else Color.parseColor(colorString)
        }.getOrNull() ?: 0
    }

    /**
     * 十六进制
     */
    fun parseColor(color: Int): String {
        // The hex has no '#' and no zero padding, e.g. 0x0000FF gives "ff".
        return Integer.toHexString(color)
    }
}
