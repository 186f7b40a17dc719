/*
 * Turns HTTP response headers into freshness data on a CacheEntry. applyHeaders picks out
 * Cache-Control, Expires, ETag, Last-Modified and Date by case-insensitive name, then derives a
 * max age. It looks at Cache-Control first, then at Expires measured from the server Date or the
 * local clock, and otherwise uses a ten-minute default. It then writes etag, lastModified,
 * lastValidated and maxAgeMillis. HttpDateParser reads the Expires and Date values by detecting
 * one of three date layouts from the comma position, then moving a cursor field by field.
 * markValidated only refreshes the validation time after a not-modified reply.
 */
package com.norvovio.core.imagecache;

import com.norvovio.core.imagecache.DiskCache.CacheEntry;
import com.norvovio.core.util.Logger;

import java.text.ParseException;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.TimeZone;

/**
 * Helper class for handling HTTP caching headers.
 */
public class CacheHeaders {

    /**
     * Parses HTTP dates in RFC1123, RFC850 and asctime formats.
     */
    private static class HttpDateParser {
        int length;
        /**
         * Cursor into the trimmed input. It is never reset, so each parser instance can parse only
         * one string, which is why applyHeaders creates a new one per header.
         */
        private int position = 0;
        long timeMillis;

        enum DateFormat {
            RFC850,
            RFC1123,
            ASCII
        }

        private DateFormat format = null;

        /**
         * The list index of a name equals the zero-based Calendar.MONTH value, so "Jan" is 0 and
         * "Dec" is 11.
         */
        private final static List<String> MONTH_NAMES;

        static {
            final List<String> montNames = new ArrayList<String>();
            montNames.add("Jan");
            montNames.add("Feb");
            montNames.add("Mar");
            montNames.add("Apr");
            montNames.add("May");
            montNames.add("Jun");
            montNames.add("Jul");
            montNames.add("Aug");
            montNames.add("Sep");
            montNames.add("Oct");
            montNames.add("Nov");
            montNames.add("Dec");

            MONTH_NAMES = Collections.unmodifiableList(montNames);
        }

        private static boolean isAsciiLetter(char c) {
            return (c >= 'A' && c <= 'Z') || (c >= 'a' && c <= 'z');
        }

        /**
         * Positive when the parsed time lies after the given time. For example, if Expires is
         * 10:10:00 and now is 10:00:00, the result is 600,000.
         */
        public long millisUntil(long time) {
            return timeMillis - time;
        }

        public long getTimeMillis() {
            return timeMillis;
        }

        /**
         * The length of the leading weekday picks the layout. In "Sun, 06 Nov 1994 08:49:37 GMT"
         * the comma is at index 3, which gives RFC1123. In "Sunday, 06-Nov-94 08:49:37 GMT" it is
         * at index 6, which gives RFC850. A string with no comma, such as "Sun Nov  6 08:49:37
         * 1994", is read as ASCII.
         */
        private void detectFormat(String input) throws ParseException {
            final int firstComma = input.indexOf(',');
            if (firstComma == -1) {
                format = DateFormat.ASCII;
            } else if (firstComma > 3) {
                format = DateFormat.RFC850;
            } else {
                format = DateFormat.RFC1123;
            }
        }
        
        /**
         * Throws ParseException when a field is missing. Anything after the seconds field, such as
         * a zone name, is ignored.
         */
        public void parse(String input) throws ParseException {
            input = input.trim();
            length = input.length();
            detectFormat(input);

            switch (format) {
                case RFC1123:
                    parseRfc1123(input);
                    break;
                case RFC850:
                    parseRfc850(input);
                    break;
                case ASCII:
                    parseAsciiDate(input);
                    break;
            }
        }

        /**
         * Tracing "Sun, 06 Nov 1994 08:49:37 GMT": the weekday is "Sun", the day is 6, the month
         * is 10, the year is 1994 and the time is 31,777 seconds. "GMT" is never read, and the
         * time is always taken as UTC.
         */
        private void parseRfc1123(String input) throws ParseException {
            String weekDay = null;
            final int start = position;
            while (position < length) {
                if (input.charAt(position) == ',') {
                    weekDay = input.substring(start, position);
                    break;
                }
                position++;
            }

            if (weekDay == null)
                throw new ParseException("weekday RFC1123", position);

            // Assumes exactly one character follows the comma. Every later single-character skip
            // likewise steps over exactly one separator, which also lets dashes in RFC850 dates
            // pass as separators.
            position += 2; // skip ', ' after weekday

            final int dayOfMonth = parseNumber(input);
            position++; // skip space

            final int month = parseMonth(input);
            position++; // skip space

            final int year = parseNumber(input);
            position++; // skip space

            final int time = parseTimeOfDay(input);

            timeMillis = toUtcMillis(time, dayOfMonth, month, year);
        }

        private void parseRfc850(String input) throws ParseException {
            String weekDay = null;
            final int start = position;
            while (position < length) {
                if (input.charAt(position) == ',') {
                    weekDay = input.substring(start, position);
                    break;
                }
                position++;
            }

            if (weekDay == null)
                throw new ParseException("weekday RFC85", position);

            position += 2; // skip ', ' after weekday

            final int dayOfMonth = parseNumber(input);
            position++; // skip space

            final int month = parseMonth(input);
            position++; // skip space

            final int year = parseNumber(input);
            position++; // skip space

            final int time = parseTimeOfDay(input);

            // The two-digit year is taken as 20YY below 70 and as 19YY from 70, so 15 becomes 2015
            // and 70 becomes 1970.
            timeMillis = toUtcMillis(time, dayOfMonth, month, year < 70 ? year + 2000 : year + 1900);

        }

        /**
         * In this layout the month comes before the day and the year comes last, so the fields are
         * read in that order.
         */
        private void parseAsciiDate(String input) throws ParseException {
            String weekDay = null;
            final int start = position;
            while (position < length) {
                if (input.charAt(position) == ' ') {
                    weekDay = input.substring(start, position);
                    break;
                }
                position++;
            }

            if (weekDay == null)
                throw new ParseException("weekday ASCII", position);

            position++; // skip space
            final int month = parseMonth(input);

            position++; // skip space
            if (position < length && input.charAt(position) == ' ')
                position++; // a one-digit day is padded with a space

            final int dayOfMonth = parseNumber(input);
            position++; // skip space

            final int time = parseTimeOfDay(input);
            position++; // skip space

            final int year = parseNumber(input);

            timeMillis = toUtcMillis(time, dayOfMonth, month, year);

        }

        private int parseTimeOfDay(String input) throws ParseException {
            int hour = parseNumber(input);
            position++; // skip ':'

            final int minute = parseNumber(input);
            position++; // skip ':'

            final int seconds = parseNumber(input);

            // For example, 08:49:37 gives 8*3600 + 49*60 + 37 = 31,777 seconds.
            return (hour * 60 * 60) + (minute * 60) + seconds;
        }

        private long toUtcMillis(int timeOfDaySeconds, int dayOfMonth,
                int month, int year) {
            // clear zeroes every field, so the date set below is midnight UTC, and the time of day
            // is added afterwards.
            final Calendar utc = Calendar.getInstance(TimeZone
                    .getTimeZone("UTC"));
            utc.clear();
            utc.set(Calendar.DAY_OF_MONTH, dayOfMonth);
            utc.set(Calendar.MONTH, month);
            utc.set(Calendar.YEAR, year);

            final Date date = utc.getTime();
            // The int product stays in range because a day has at most 86,399 seconds, which is
            // 86,399,000 ms.
            final Date dateWithHours = new Date(date.getTime() + timeOfDaySeconds * 1000);

            return dateWithHours.getTime();
        }

        /**
         * Reads a run of digits and leaves position on the first non-digit. Throws ParseException
         * when no digits are found.
         */
        private int parseNumber(String input) throws ParseException {
            final int start = position;

            while (position < length) {
                final char c = input.charAt(position);

                if (Character.isDigit(c))
                    position++;
                else
                    break;
            }

            if (position == start)
                throw new ParseException("number", position);

            return Integer.parseInt(input.substring(start, position));
        }

        /**
         * Reads a run of ASCII letters and matches it case-sensitively against MONTH_NAMES.
         */
        private int parseMonth(String input) throws ParseException {
            final int start = position;

            while (position < length) {
                final char c = input.charAt(position);

                if (isAsciiLetter(c))
                    position++;
                else
                    break;
            }

            // A month name must be followed by at least one more character; a month at the very
            // end of the input throws ParseException.
            if (position < length) {
                final String month = input.substring(start, position);
                final int monthIndex = MONTH_NAMES.indexOf(month);
                if (monthIndex > -1)
                    return monthIndex;
            }

            throw new ParseException("month", position);
        }
    }

    private static class CacheControl {
        private boolean cacheable = true;
        /**
         * -1 means no max age was found.
         */
        private int maxAge = -1;

        @SuppressWarnings("unused")
        private boolean noCache = false;

        @SuppressWarnings("unused")
        private void parse(String input) {

        }

        public int getMaxAge() {
            return maxAge;
        }
    }

    /**
     * @param key
     *            Find the value of the first header with this name
     */
    private static String firstHeaderValue(String key, Map<String, List<String>> headers) {
        // Returns null for an empty value list.
        final List<String> values = headers.get(key);
        return values.size() > 0 ? values.get(0) : null;
    }

    /**
     * Applies the response headers to the cache entry. After this call,
     * the entry's etag, last modified, validation time and max age fields
     * will be filled.
     * 
     * @param entry
     *            the entry
     * @param headers
     *            the response headers to examine
     */
    public static void applyHeaders(CacheEntry entry, Map<String, List<String>> headers) {
        String dateString = null;
        String expiresString = null;
        String cacheControlString = null;
        String lastModifiedString = null;
        String etagString = null;

        // Names are compared in lower case, so "ETag" and "etag" both match.
        // The status line comes under a null name and is skipped; values are looked up under the
        // name as sent.
        for (String name : headers.keySet()) {
            if (name == null)
                continue;
            final String key = name.toLowerCase();
            if (key.equals("cache-control"))
                cacheControlString = firstHeaderValue(name, headers);
            else if (key.equals("expires"))
                expiresString = firstHeaderValue(name, headers);
            else if (key.equals("etag"))
                etagString = firstHeaderValue(name, headers);
            else if (key.equals("last-modified"))
                lastModifiedString = firstHeaderValue(name, headers);
            else if (key.equals("date"))
                dateString = firstHeaderValue(name, headers);
        }

        // -1 marks that no max age is known yet, so Expires is consulted only when Cache-Control
        // gives none.
        int maxAge = -1;
        if (cacheControlString != null) {
            try {
                final CacheControl cacheControl = new CacheControl();
                cacheControl.parse(cacheControlString);
                maxAge = cacheControl.getMaxAge();
            } catch (Exception e) {
                Logger.logWarning("Failed to parse Cache-Control header", e);
            }
        }

        if (maxAge == -1 && expiresString != null) {
            final HttpDateParser parser = new HttpDateParser();

            try {
                parser.parse(expiresString);

                // 0 means the Date header was absent or unreadable, and then the local clock is
                // used. A readable Date makes the span depend only on server times and not on the
                // device clock.
                long serverTime = 0;
                if (dateString != null) {
                    try {
                        final HttpDateParser serverDateParser = new HttpDateParser();
                        serverDateParser.parse(dateString);
                        serverTime = serverDateParser.getTimeMillis();
                    } catch (Exception e) {
                        Logger.logWarning("Failed to parse Date header", e);
                    }
                }

                final long now = serverTime == 0 ? System.currentTimeMillis() : serverTime;
                final long expires = parser.millisUntil(now);

                // An Expires at or before the reference time leaves maxAge at -1, so the default
                // below applies.
                if (expires > 0) {
                    maxAge = (int) (expires / 1000);
                }
            } catch (Exception e) {
                Logger.logWarning("Failed to parse Expires header", e);
            }
        }

        // A missing, past or unreadable expiry still gives 600 seconds.
        if (maxAge <= 0) {
            maxAge = 600; // 10 minutes in secs
        }

        if (etagString != null)
            etagString = etagString.trim();
        if (lastModifiedString != null)
            lastModifiedString = lastModifiedString.trim();

        entry.etag = etagString;
        entry.lastModified = lastModifiedString;
        entry.lastValidated = System.currentTimeMillis();
        // The long literal keeps the product from overflowing int. For example, 3,000,000 seconds
        // times 1000 exceeds the int range.
        entry.maxAgeMillis = maxAge * 1000L;
    }

    public static void markValidated(CacheEntry entry) {
        entry.lastValidated = System.currentTimeMillis();
    }
}
