/*
 * Formats an epoch-millisecond timestamp as a short label on a TextView. It decides by calendar
 * year first and then by whole minutes elapsed, taking each label from a string or plural
 * resource.
 */
package co.ixnotor.exam.util

import android.content.Context
import android.text.format.DateUtils
import android.widget.TextView
import co.ixnotor.exam.R
import java.text.SimpleDateFormat
import java.util.Calendar
import java.util.Locale

/**
 * Shows how long ago [time] was: now, minutes, hours, yesterday or a date.
 */
fun TextView.setRelativeTime(context: Context, time: Long) {
    val tempCalendar = Calendar.getInstance()

    tempCalendar.timeInMillis = time

    val now = System.currentTimeMillis()
    // Integer division truncates, so 119,999 ms elapsed gives 1 minute.
    val minutes = (now - time) / DateUtils.MINUTE_IN_MILLIS
    val thenYear = tempCalendar.get(Calendar.YEAR)
    val nowCalendar = Calendar.getInstance()

    when {
        // The year check runs first, so a post from the previous calendar year shows the full date
        // even when it is only minutes old.
        thenYear != nowCalendar.get(Calendar.YEAR) -> {
            tempCalendar.timeInMillis = time
            // Locale.US fixes the digits and the order of the pattern whatever the device language
            // is.
            val TIME_FORMAT = SimpleDateFormat("dd - MM - yyyy", Locale.US)

            text = TIME_FORMAT.format(tempCalendar.time)
        }
        // 48 * 60 = 2880 minutes. From two full days on within the current year, the label is
        // month and day, e.g. 3,000 minutes elapsed shows a date.
        minutes >= 48 * 60 -> {
            tempCalendar.timeInMillis = time
            val TIME_FORMAT = SimpleDateFormat("MMM dd", Locale.US)

            text = TIME_FORMAT.format(tempCalendar.time)
        }
        // "Yesterday" means 24 to 47 hours elapsed, not the previous calendar day.
        minutes >= 24*60 -> {
            text = context.getString(R.string.post_yesterday)
        }
        minutes >= 60 -> {
            // Hours are truncated: 150 minutes gives 2.
            text = context.resources.getQuantityString(R.plurals.post_hours, minutes.toInt() / 60, minutes.toInt() / 60)
        }
        else -> {

        // Less than one full minute gives 0 and shows "now".
        text = if (minutes == 0L)

            context.getString(R.string.post_now)
        else {
            // The same truncated count, 1 to 59 here, picks the plural form and fills the number.
            context.resources.getQuantityString(R.plurals.post_minutes, minutes.toInt(), minutes.toInt())


        }
            }
    }
}
