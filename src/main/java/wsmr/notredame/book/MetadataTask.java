package wsmr.notredame.book;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Reads a live stream server's status page, the stream's /7.html, whose body is one line:
 * current listeners, status, peak, max, unique listeners, bitrate, song title (which may hold
 * commas). An unreachable or malformed page gives TrackInfo.empty().
 */
public class MetadataTask extends TrackInfoTask<String> {
    private static final Pattern BODY = Pattern.compile("<body>(.*)</body>",
            Pattern.CASE_INSENSITIVE | Pattern.DOTALL);

    public MetadataTask(TrackInfoReceiver receiver) {
        super(receiver);
    }

    @Override
    protected TrackInfo doInBackground(String... uris) {
        try {
            HttpURLConnection c = (HttpURLConnection) new URL(new URL(uris[0]), "/7.html").openConnection();
            // The server sends the audio stream itself to clients that are not browsers.
            c.setRequestProperty("User-Agent", "Mozilla/5.0");
            c.setConnectTimeout(10000);
            c.setReadTimeout(10000);
            StringBuilder page = new StringBuilder();
            try (BufferedReader in = new BufferedReader(new InputStreamReader(c.getInputStream(), "UTF-8"))) {
                for (String line; (line = in.readLine()) != null; ) {
                    page.append(line);
                }
            } finally {
                c.disconnect();
            }
            return parse(page.toString());
        } catch (Exception e) {
            return TrackInfo.empty();
        }
    }

    /** The TrackInfo of a status page, or TrackInfo.empty() when it holds no such line. */
    static TrackInfo parse(String page) {
        Matcher m = BODY.matcher(page);
        String[] f = m.find() ? m.group(1).split(",", 7) : new String[0];
        if (f.length < 7) {
            return TrackInfo.empty();
        }
        try {
            return new TrackInfo(num(f[0]), num(f[1]), num(f[2]), num(f[3]), num(f[4]), num(f[5]), f[6].trim());
        } catch (NumberFormatException e) {
            return TrackInfo.empty();
        }
    }

    private static int num(String s) {
        return Integer.parseInt(s.trim());
    }
}
