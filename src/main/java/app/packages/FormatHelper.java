/*
 * Formats byte counts, transfer speeds and elapsed times as short display strings, dividing by
 * 1024 at each unit step.
 */
package app.packages;

import android.text.format.DateUtils;

import java.util.Arrays;

public final class FormatHelper {
    public static final FormatHelper INSTANCE = new FormatHelper();

    public final String formatBytes(long bytes) {
        long unit = 1024;
        if (bytes < unit) {
            return "" + bytes + "b";
        }
        // Each step truncates, so 1536 bytes gives "1Kb".
        long kb = bytes / unit;
        if (kb < unit) {
            return "" + kb + "Kb";
        }
        long mb = kb / unit;
        if (mb < unit) {
            return "" + mb + "Mb";
        }
        // Only the gigabyte case keeps a fraction, so 3072 Mb gives 3.0Gb. Formatting uses the
        // default locale, which may print a comma.
        Object[] args = {Float.valueOf(((float) mb) / 1024.0f)};
        String format = String.format("%.1f", Arrays.copyOf(args, args.length));
        return format + "Gb";
    }

    public final String formatSpeed(long bytesPerSecond) {
        long unit = 1024;
        if (bytesPerSecond < unit) {
            return "" + bytesPerSecond + "b/s";
        }
        long kb = bytesPerSecond / unit;
        if (kb < unit) {
            return "" + kb + "Kb/s";
        }
        long mb = kb / unit;
        if (mb < unit) {
            return "" + mb + "Mb/s";
        }
        // Speeds stay whole numbers at every unit, so 1.5 Gb/s shows as 1Gb/s.
        return "" + (mb / unit) + "Gb/s";
    }

    public final String formatElapsedTime(long millis) {
        String text = "00:00";
        try {
            text = DateUtils.formatElapsedTime(millis / 1000);
        } catch (Throwable ignored) {
        }
        // DateUtils gives MM:SS below one hour, and the "00:" prefix turns it into HH:MM:SS;
        // 307000 ms gives 00:05:07. If formatting fails, the result is 00:00:00 below an hour and
        // 00:00 above it.
        if (millis < 3600000) {
            return "00:" + text;
        }
        return text;
    }
}
