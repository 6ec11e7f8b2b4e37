/*
 * Tries a fixed list of date patterns in order after dropping a leading day name, and returns the
 * first date that uses up the whole trimmed text.
 */
package net.mivorio.dev459376.app636508;

import java.text.ParsePosition;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

/**
 * Reads feed dates: RFC 822 and its common variants, ISO 8601, and a bare year. The day name of
 * an RFC 822 date is passed over, as feeds often get it wrong.
 */
public final class DateParser {
    private static final String[] PATTERNS = {
            "d MMM yyyy HH:mm:ss Z",
            "d MMM yyyy HH:mm:ss zzz",
            "d MMM yyyy HH:mm Z",
            "d MMM yyyy HH:mm zzz",
            "d MMM yyyy",
            "yyyy-MM-dd'T'HH:mm:ssXXX",
            "yyyy-MM-dd'T'HH:mm:ss",
            "yyyy-MM-dd",
            "yyyy",
    };

    private DateParser() {
    }

    /** The date, or null for what it can't read. */
    public static Date parse(String text) {
        if (text == null) {
            return null;
        }
        // Drops a leading word and the comma after it, so "Tue, 10 Jun 2008 04:00:00 GMT" becomes
        // "10 Jun 2008 04:00:00 GMT".
        text = text.trim().replaceFirst("^[A-Za-z]+,\\s*", "");
        for (String pattern : PATTERNS) {
            SimpleDateFormat format = new SimpleDateFormat(pattern, Locale.US);
            // Strict parsing rejects out-of-range fields such as day 32 instead of rolling them
            // into the next month.
            format.setLenient(false);
            ParsePosition position = new ParsePosition(0);
            Date date = format.parse(text, position);
            // A pattern that reads only a prefix is rejected here, as "d MMM yyyy" is on "10 Jun
            // 2008 12:00 foo".
            if (date != null && position.getIndex() == text.length()) {
                return date;
            }
        }
        return null;
    }
}
