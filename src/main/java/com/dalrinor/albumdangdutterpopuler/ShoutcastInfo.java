/*
 * parse turns a fetched status page into an immutable instance whose numbers are public final
 * fields and whose song has a getter. Any page that does not yield six integers maps to the one
 * shared EMPTY instance, never null, so callers need no null check.
 */
package com.dalrinor.albumdangdutterpopuler;

import android.text.Html;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * A live stream station's status, read from its SHOUTcast status page (7.html), whose body holds
 * seven comma-separated values: current listeners, stream status (1 online, 0 offline), peak
 * listeners, maximum listeners, unique listeners, bitrate (kbps) and the song playing now.
 */
public class ShoutcastInfo {
    /**
     * Zeros and "" make an unknown status read as an offline station with no listeners and no
     * song.
     */
    private static final ShoutcastInfo EMPTY = new ShoutcastInfo(0, 0, 0, 0, 0, 0, "");
    /**
     * Non-greedy and DOTALL: captures the inside of the first body element, even across line
     * breaks, and drops the markup around it.
     */
    private static final Pattern BODY = Pattern.compile("<body[^>]*>(.*?)</body>",
            Pattern.CASE_INSENSITIVE | Pattern.DOTALL);

    public final int currentListeners;
    /** 0 while the station is offline. */
    public final int serverStatus;
    public final int peakListeners;
    public final int maxListeners;
    public final int uniqueListeners;
    public final int bitrate;
    private final String songTitle;

    ShoutcastInfo(int currentListeners, int serverStatus, int peakListeners, int maxListeners,
            int uniqueListeners, int bitrate, String songTitle) {
        this.currentListeners = currentListeners;
        this.serverStatus = serverStatus;
        this.peakListeners = peakListeners;
        this.maxListeners = maxListeners;
        this.uniqueListeners = uniqueListeners;
        this.bitrate = bitrate;
        this.songTitle = songTitle;
    }

    /** The one instance that stands for "no status known"; callers compare by identity. */
    public static ShoutcastInfo empty() {
        return EMPTY;
    }

    /** The song playing now, "" when the page names none. */
    public String getSongTitle() {
        return songTitle;
    }

    /** Reads a status page; empty() when the page is not one. */
    public static ShoutcastInfo parse(String html) {
        Matcher body = BODY.matcher(html);
        // Falls back to the whole page when there is no body tag. fromHtml strips the remaining
        // tags and decodes entities such as &amp; before the split.
        String text = Html.fromHtml(body.find() ? body.group(1) : html, Html.FROM_HTML_MODE_LEGACY)
                .toString().trim();
        // The limit of 7 keeps commas inside the song: "12,1,45,100,9,128,Song, Live" gives six
        // numbers and "Song, Live" as the seventh value.
        String[] values = text.split(",", 7);
        // Six values are enough, and the song becomes "". Five or fewer, as an error page usually
        // gives, yield EMPTY.
        if (values.length < 6) {
            return EMPTY;
        }
        try {
            int[] numbers = new int[6];
            for (int i = 0; i < 6; i++) {
                // trim allows spaces around numbers. One non-numeric value such as "N/A" makes the
                // whole result EMPTY, never a partly filled one.
                numbers[i] = Integer.parseInt(values[i].trim());
            }
            return new ShoutcastInfo(numbers[0], numbers[1], numbers[2], numbers[3], numbers[4],
                    numbers[5], values.length == 7 ? values[6].trim() : "");
        } catch (NumberFormatException e) {
            return EMPTY;
        }
    }
}
