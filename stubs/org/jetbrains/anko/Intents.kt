// Stand-in for Anko's startActivity helpers (org.jetbrains.anko): each pair becomes an intent extra.
package org.jetbrains.anko

import android.app.Activity
import android.app.Fragment
import android.content.Context
import android.content.Intent
import android.os.Parcelable

inline fun <reified T : Activity> Context.startActivity(vararg params: Pair<String, Any?>) {
    startActivity(putExtraPairs(Intent(this, T::class.java), params))
}

inline fun <reified T : Activity> Fragment.startActivity(vararg params: Pair<String, Any?>) {
    activity.startActivity(putExtraPairs(Intent(activity, T::class.java), params))
}

fun putExtraPairs(intent: Intent, params: Array<out Pair<String, Any?>>): Intent {
    for ((key, value) in params) {
        // Takes only these types and throws for the rest, while Anko also accepts Double, Float,
        // CharSequence, Serializable, Bundle and arrays.
        when (value) {
            null -> intent.putExtra(key, null as String?)
            is String -> intent.putExtra(key, value)
            is Int -> intent.putExtra(key, value)
            is Boolean -> intent.putExtra(key, value)
            is Long -> intent.putExtra(key, value)
            is Parcelable -> intent.putExtra(key, value)
            else -> throw IllegalArgumentException("Extra $key has unsupported type ${value.javaClass.name}")
        }
    }
    return intent
}
