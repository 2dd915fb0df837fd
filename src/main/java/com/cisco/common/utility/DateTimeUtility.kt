/*
 * Formats epoch seconds as a short localized date-time in the system zone, optionally prefixed
 * with a relative age such as "3 hours ago, ".
 */
package com.cisco.common.utility

import java.time.Instant
import java.time.LocalDateTime
import java.time.ZoneId
import java.time.format.DateTimeFormatter
import java.time.format.FormatStyle
import java.time.temporal.ChronoUnit

object DateTimeUtility {

    fun getEpochTime(nEpochTime: Long, bPrefix : Boolean = false) : String {
        // Zero is treated as "no time given" and shows the current moment, with no comma and
        // ignoring bPrefix.
        if(nEpochTime == 0L) {
            return "Just now " + LocalDateTime.now()
                .format(DateTimeFormatter.ofLocalizedDateTime(FormatStyle.SHORT))
        }
        val dateTime = LocalDateTime.parse(LocalDateTime.ofInstant(Instant.ofEpochSecond(nEpochTime), ZoneId.systemDefault()).toString(), DateTimeFormatter.ISO_DATE_TIME)
        val strPrefix: String = if(bPrefix) {
            val now = LocalDateTime.now()
            val diffSec = dateTime.until(now, ChronoUnit.SECONDS)
            val diffMin = dateTime.until(now, ChronoUnit.MINUTES)
            val diffHrs = dateTime.until(now, ChronoUnit.HOURS)
            val diffDays = dateTime.until(now, ChronoUnit.DAYS)
            // Branches are checked in order: 90 minutes ago gives diffSec 5400 and diffMin 90,
            // both out of range, then diffHrs 1, which gives "1 hours ago, ". Future times have
            // negative differences and fall through to "Just now, ".
            when {
                0 <= diffSec && diffSec < 60 -> {
                    "Just now, "
                }
                1 <= diffMin && diffMin < 60 -> {
                    "$diffMin minutes ago, "
                }
                1 <= diffHrs && diffHrs < 24 -> {
                    "$diffHrs hours ago, "
                }
                // Covers 24 to 47 full hours, since DAYS counts whole elapsed days.
                diffDays == 1L -> {
                    "Yesterday, "
                }
                diffDays >= 2 -> {
                    "$diffDays days ago, "
                }
                else -> "Just now, "
            }
        } else
            ""
        return strPrefix + dateTime.format(DateTimeFormatter.ofLocalizedDateTime(FormatStyle.SHORT))
    }
}
