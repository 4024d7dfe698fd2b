// Stand-in for the part of uni-app's UTS runtime (io.dcloud.uts) that ddPackages calls. uni-app is
// served by no registry: this is not its code, only the members the plug-in uses, with JavaScript's
// meaning for numbers and strings.
package io.dcloud.uts

import android.app.Activity
import android.content.Context

object UTSAndroid {
    private var activity: Activity? = null

    /** The host hands over its Activity before it calls any plug-in function. */
    @JvmStatic
    fun setUniActivity(activity: Activity?) {
        this.activity = activity
    }

    fun getUniActivity(): Activity? = activity

    fun getAppContext(): Context? = activity?.applicationContext
}

open class UTSObject

open class UTSJSONObject : UTSObject()

/** Marks a field that the JS side always gets, never null. */
annotation class JsonNotNull

open class UTSArray<T> : ArrayList<T>() {
    /** Appends like Array.prototype.push and answers the new length. */
    fun push(vararg items: T): Number {
        addAll(items)
        return size
    }
}

/** A JS function handed to native code. */
fun interface UTSCallback {
    fun invoke(vararg args: Any?)
}

object Math {
    fun ceil(x: Number): Number = kotlin.math.ceil(x.toDouble())

    /** Answers the smaller argument itself, so an Int stays an Int. */
    fun min(a: Number, b: Number): Number = if (a <= b) a else b
}

private fun Number.isWhole() = this is Int || this is Long || this is Short || this is Byte

/** Whole operands give a whole result (an Int while it fits); anything else is a Double. */
private fun arithmetic(a: Number, b: Number, whole: (Long, Long) -> Long, real: (Double, Double) -> Double): Number {
    if (a.isWhole() && b.isWhole()) {
        val result = whole(a.toLong(), b.toLong())
        return if (result in Int.MIN_VALUE..Int.MAX_VALUE) result.toInt() else result
    }
    return real(a.toDouble(), b.toDouble())
}

operator fun Number.plus(other: Number): Number = arithmetic(this, other, Long::plus, Double::plus)

operator fun Number.minus(other: Number): Number = arithmetic(this, other, Long::minus, Double::minus)

operator fun Number.times(other: Number): Number = arithmetic(this, other, Long::times, Double::times)

/** Never integer division: 25 / 10 is 2.5. */
operator fun Number.div(other: Number): Number = toDouble() / other.toDouble()

operator fun Number.compareTo(other: Number): Int = toDouble().compareTo(other.toDouble())

fun String.includes(searchString: String): Boolean = indexOf(searchString) >= 0

/** Like String.prototype.replace with a string pattern: only the first occurrence. */
fun String.replace(searchValue: String, replaceValue: String): String {
    val index = indexOf(searchValue)
    return if (index < 0) this else substring(0, index) + replaceValue + substring(index + searchValue.length)
}
