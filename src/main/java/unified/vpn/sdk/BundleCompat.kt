/*
 * Reads a typed Parcelable from a Bundle on every API level by checking the running SDK level on
 * each call and picking the matching getParcelable overload.
 */
package unified.vpn.sdk

import android.os.Build
import android.os.Bundle
import android.os.Parcelable

/**
 * Reads a [Parcelable] of the given class: the typed [Bundle.getParcelable] on API 33+, the old
 * one below.
 */
fun <T : Parcelable> Bundle.getParcelableCompat(key: String, clazz: Class<T>): T? =
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
        getParcelable(key, clazz)
    } else {
        @Suppress("DEPRECATION")
        getParcelable(key)
    }
