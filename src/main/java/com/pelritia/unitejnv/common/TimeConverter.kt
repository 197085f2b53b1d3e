/*
 * Turns epoch timestamps into display labels: a relative last-seen phrase, a chat message time or
 * date, and a chat header day label. Each method first treats values below 1000000000000 as
 * seconds and scales them to milliseconds, then compares them against the current clock. The two
 * chat methods find today's and yesterday's local midnights and choose between today, yesterday
 * and a full date.
 */
package com.pelritia.unitejnv.common

import java.text.SimpleDateFormat
import java.util.Calendar
import java.util.Date
import java.util.GregorianCalendar

class TimeConverter {

    /**
     * These are Int millisecond sizes; a day is 86400000, well within Int range.
     */
    private val SECOND_MILLIS = 1000
    private val MINUTE_MILLIS = 60 * SECOND_MILLIS
    private val HOUR_MILLIS = 60 * MINUTE_MILLIS
    private val DAY_MILLIS = 24 * HOUR_MILLIS


    /**
     * Returns the last seen time for user
     * @param lastSeen long time interval from the epoch time
     * @return last seen timeperiod
     */
    fun getTimeAgo(lastSeen: Long): String {
        var time = lastSeen
        // A seconds value such as 1600000000 becomes 1600000000000.
        if (time < 1000000000000L) {
            // if timestamp given in seconds, convert to millis
            time *= 1000
        }

        val now = System.currentTimeMillis()
        if (time <= now) {

            val diff = now - time
            // Buckets by elapsed time using integer division. For example, 30 minutes gives "30
            // minute ago", 70 minutes gives "one hour ago", 3 hours gives "3 hour ago", 30 hours
            // gives "yesterday" and 100 hours gives "4 days ago". Zero or negative input counts as
            // online.
            return if (time <= 0 || diff < MINUTE_MILLIS) {
                "online"
            } else if (diff < 2 * MINUTE_MILLIS) {
                "a minute ago"
            } else if (diff < 50 * MINUTE_MILLIS) {
                "${diff / MINUTE_MILLIS} minute ago"
            } else if (diff < 90 * MINUTE_MILLIS) {
                "one hour ago"
            } else if (diff < 24 * HOUR_MILLIS) {
                "${diff / HOUR_MILLIS} hour ago"
            } else if (diff < 48 * HOUR_MILLIS) {
                "yesterday"
            } else {
                "${diff / DAY_MILLIS} days ago"
            }
        }
        // A timestamp later than now also reads as online.
        return "online"
    }

    /**
     * Returns the date label for a chat room message
     * @param date long time interval from the epoch time
     * @return time for today, "Yesterday", or the date otherwise
     */
    fun getChatRoomMessageDate(date: Long): String {
        var time = date
        if (time < 1000000000000L) {
            // if timestamp given in seconds, convert to millis
            time *= 1000
        }
        val now = System.currentTimeMillis()
        if (time <= now) {
            if (time > 0L) {

                // calendar1 is today's local midnight, and calendar2, after the day is subtracted
                // below, is yesterday's midnight; both use the default time zone.
                val calendar1 = GregorianCalendar()
                calendar1[Calendar.HOUR_OF_DAY] = 0
                calendar1[Calendar.MINUTE] = 0
                calendar1[Calendar.SECOND] = 0
                calendar1[Calendar.MILLISECOND] = 0

                val calendar2 = GregorianCalendar()
                calendar2[Calendar.HOUR_OF_DAY] = 0
                calendar2[Calendar.MINUTE] = 0
                calendar2[Calendar.SECOND] = 0
                calendar2[Calendar.MILLISECOND] = 0

                calendar2.add(Calendar.DAY_OF_MONTH, -1)


                // A time after today's midnight shows as a clock time such as 3:05 PM. The next
                // test picks the full date for a time exactly at today's midnight, or at or before
                // yesterday's midnight, which leaves "Yesterday" for times strictly between the
                // two midnights.
                return if (calendar1.timeInMillis < time) {
                    // Today
                    SimpleDateFormat("h:mm a").format(Date(time))
                } else if (!(calendar1.timeInMillis > time) || !(calendar2.timeInMillis < time)) {
                    SimpleDateFormat("dd/MM/yyyy").format(Date(time))

                }  else {
                    // Yesterday
                    "Yesterday"
                }
            }
        }
        // Future and non-positive times give an empty label.
        return ""
    }


    /**
     * Uses the same midnight comparison as getChatRoomMessageDate, but today and yesterday become
     * " Today" and " Yesterday" with a leading space, and other days use the weekday, day, month
     * and year pattern below.
     */
    fun getChatHeaderDate(date: Long): String {
        var time = date
        if (time < 1000000000000L) {
            // if timestamp given in seconds, convert to millis
            time *= 1000
        }
        val now = System.currentTimeMillis()
        if (time <= now) {
            if (time > 0L) {

                val calendar1 = GregorianCalendar()
                calendar1[Calendar.HOUR_OF_DAY] = 0
                calendar1[Calendar.MINUTE] = 0
                calendar1[Calendar.SECOND] = 0
                calendar1[Calendar.MILLISECOND] = 0

                val calendar2 = GregorianCalendar()
                calendar2[Calendar.HOUR_OF_DAY] = 0
                calendar2[Calendar.MINUTE] = 0
                calendar2[Calendar.SECOND] = 0
                calendar2[Calendar.MILLISECOND] = 0

                calendar2.add(Calendar.DAY_OF_MONTH, -1)

                return if (calendar1.timeInMillis < time) {
                    // Today
                    " Today"
                } else if (!(calendar1.timeInMillis > time) || !(calendar2.timeInMillis < time)) {
                    SimpleDateFormat("EEE, d MMM yyyy").format(Date(time))

                } else {
                    // Yesterday
                    " Yesterday"
                }
            }
        }
        return ""
    }
}
