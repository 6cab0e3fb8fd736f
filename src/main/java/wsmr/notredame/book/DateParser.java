package wsmr.notredame.book;

import java.text.ParsePosition;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

/** Reads an episode's date: RFC 822 as in feeds, ISO 8601 or a bare year. */
public final class DateParser {
    private static final String[] FORMATS = { "EEE, d MMM yyyy HH:mm:ss z", "d MMM yyyy HH:mm:ss z",
            "EEE, d MMM yyyy HH:mm z", "yyyy-MM-dd'T'HH:mm:ss.SSSXXX", "yyyy-MM-dd'T'HH:mm:ssXXX",
            "yyyy-MM-dd'T'HH:mm:ss", "yyyy-MM-dd", "yyyy" };

    private DateParser() {
    }

    /** The date, or null when no format reads the whole text. */
    public static Date parse(String text) {
        if (text == null) {
            return null;
        }
        text = text.trim();
        for (String format : FORMATS) {
            SimpleDateFormat parser = new SimpleDateFormat(format, Locale.US);
            parser.setLenient(false);
            ParsePosition position = new ParsePosition(0);
            Date date = parser.parse(text, position);
            if (date != null && position.getIndex() == text.length()) {
                return date;
            }
        }
        return null;
    }
}
