package com.cymevex.qhkh.supportlib.ext

import android.content.Context
import android.content.res.Configuration
import android.os.Handler
import android.os.Looper

import androidx.annotation.ColorRes
import androidx.annotation.StringRes
import androidx.core.content.ContextCompat

import com.cymevex.qhkh.provider.appContext

/**
 * 检查对象是否为空
 *
 * @receiver T?
 * @return Boolean
 */
fun <T> T?.isNull() = this == null

/**
 * 检查对象是否不为空
 *
 * @receiver T?
 * @return Boolean
 */
fun <T> T?.isNotNull() = this != null

fun getString(@StringRes resId: Int): String = appContext.getString(resId)

val Context.screenHeight get() = resources.displayMetrics.heightPixels

val Context.screenWidth get() = resources.displayMetrics.widthPixels

/**
 * Reads the application context's configuration, not that of any particular Activity.
 */
val isLandScape get() = appContext.resources.configuration.orientation == Configuration.ORIENTATION_LANDSCAPE

/**
 * 检查对象是否不为空
 *
 * @receiver T?
 * @param notNullAction Function1<T, Unit> 不为空执行函数
 * @param nullAction Function0<Unit> 为空执行函数
 */
inline fun <reified T> notNull(receiver: T?, notNullAction: (T) -> Unit, nullAction: () -> Unit = {}) =
    if (receiver != null) notNullAction.invoke(receiver) else nullAction.invoke()

/**
 * 检查对象是否为空
 *
 * @receiver T?
 * @param block Function0<T?> 为空执行函数
 * @return T? 如果调用对象为空,则返回执行结果,若不为空,则直接返回
 */
inline infix fun <reified T> T?.ifNullOrElse(block: () -> T?) = if (this == null) block() else this

/**
 * 检查对象是否为空
 *
 * @receiver T?
 * @param block Function0<Unit> 为空执行函数
 */
inline fun <reified T> T?.ifNull(block: () -> Unit) {
    if (this.isNull())
        block()
}

/**
 * 查找关键字在字符串中出现的所有位置
 *
 * @receiver String?
 * @param keyWord 需要查找的字符串
 * @return ArrayList<Int> 所有出现位置的下标
 */
infix fun String?.indexOfAll(keyWord: String): ArrayList<Int> {
    // A null receiver returns an empty list.
    return ArrayList<Int>().let { keyArray ->
        this ?: return@let keyArray
        var index = this.indexOf(string = keyWord, startIndex = 0, ignoreCase = false)
        while (index != -1) {
            keyArray.add(index)
            // Searching again from index + 1 lets matches overlap, so "aaa" indexOfAll "aa" gives
            // [0, 1]. An empty keyWord matches at every position, so "ab" gives [0, 1, 2]; the
            // search ends at the end of the string.
            index = if (index >= length) -1 else this.indexOf(string = keyWord, startIndex = index + 1, ignoreCase = false)
        }
        // Because let is inline, this returns from indexOfAll itself.
        return keyArray
    }
}

/**
 * Any Throwable, such as a missing resource, yields the fixed ARGB fallback instead of
 * propagating.
 */
fun getToCompatColor(@ColorRes resId: Int): Int = try {
    ContextCompat.getColor(appContext, resId)
} catch (ex: Throwable) {
    // The Long literal is needed because the value exceeds Int.MAX_VALUE. toInt keeps the same 32
    // bits as a negative Int.
    0xFFFF6900.toInt()
}

/**
 * Created at file initialisation and bound to the main looper, so posted work always runs on the
 * main thread.
 */
val mainHandler: Handler = Handler(Looper.getMainLooper())

val isMainThread: Boolean
    get() = Looper.myLooper() == Looper.getMainLooper()

/**
 * 发送 Runnable 到消息队列
 * @param block Function0<Unit>
 */
fun post(block: () -> Unit) {
    // The block is wrapped in a new lambda, so removeRunnable cannot cancel it. Use the Runnable
    // overload when removal is needed.
    mainHandler.post { block() }
}

/**
 * 发送 Runnable 到消息队列
 * @param delayMillis Long
 * @param block Function0<Unit>
 */
fun postDelayed(delayMillis: Long, block: () -> Unit) {
    mainHandler.postDelayed({ block() }, delayMillis)
}

/**
 * 移除 Runnable
 * @param runnable Runnable
 */
fun removeRunnable(runnable: Runnable) = mainHandler.removeCallbacks(runnable)

/**
 * 发送 Runnable 到消息队列
 * @param delayMillis Long
 * @param runnable Runnable
 */
fun postDelayed(delayMillis: Long, runnable: Runnable) {
    mainHandler.postDelayed(runnable, delayMillis)
}
