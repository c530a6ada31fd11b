/*
 * Builds an immutable display record for one beacon announcement. The constructor picks each
 * title, subtitle, link and image from explicit, cached-translation and default candidates. It
 * then derives a period label from the start, end and reservation-limit timestamps and the current
 * time. All work happens once in the constructor, and the public final fields hold the results.
 * The shared date formatter is the only static state, and every use of it is guarded by
 * synchronizing on it.
 */
package app.bridge;

import android.text.TextUtils;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

import app.geo.Timestamp;
import jp.co.belsabex.hubea.devkit.HDKDeviceManager;

public final class AnnounceEntry
{
    /**
     * SimpleDateFormat is not thread-safe, so each format call below holds this object's lock; any
     * new caller must do the same.
     */
    public static final SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy/MM/dd", Locale.US);

    // Dates later than this are treated as having no end
    private static final double SCENARIO_EXPIRATION_DATE_MAX = 3.1525372799E10;

    public final int beaconNumber;
    public final String titleText;
    public final String subtitleText;
    public final String linkUrl;
    public final String imageUrl;
    public final int startIndex;
    public final int endIndex;
    public final String periodText;

    public AnnounceEntry(int beaconNumber,
                  String defaultTitle,
                  String title_f, boolean useTranslatedTitle,
                  String defaultSubtitle,
                  String subtitle_f, boolean useTranslatedSubtitle,
                  String generalLinkUrl,
                  String individualLinkUrl,
                  boolean isLanguageSpecific,
                  String defaultImageUrl,
                  String individualImageUrl,
                  Timestamp startAt, Timestamp endAt,
                  int startIndex, int endIndex,
                  Timestamp reservationLimit)
    {
        TranslationCache cache = TranslationCache.getInstance();
        String titleText;
        String subtitleText;

        this.beaconNumber = beaconNumber;

        // Precedence: an explicit title wins, then the cached translation under key (beaconNumber,
        // 1) when translation is enabled, then the default; subtitles follow the same order with
        // key 2.
        if (!TextUtils.isEmpty(title_f)) {
            titleText = title_f;
        }
        else {
            titleText = useTranslatedTitle ? cache.getCachedText(beaconNumber, 1) : null;

            if (TextUtils.isEmpty(titleText)) {
                titleText = defaultTitle;
            }
        }

        if (!TextUtils.isEmpty(subtitle_f)) {
            subtitleText = subtitle_f;
        }
        else {
            subtitleText = useTranslatedSubtitle ? cache.getCachedText(beaconNumber, 2) : null;

            if (TextUtils.isEmpty(subtitleText)) {
                subtitleText = defaultSubtitle;
            }
        }

        this.titleText = titleText;
        this.subtitleText = subtitleText;

        // An individual link wins. Otherwise a language-specific general link gets the device
        // language appended, so base plus language code yields base?lang=code, and a
        // non-language-specific or empty general link is used as is.
        String linkUrl = individualLinkUrl;

        if (TextUtils.isEmpty(linkUrl)) {
            if (!TextUtils.isEmpty(generalLinkUrl) && isLanguageSpecific) {
                linkUrl = String.format("%s?lang=%s", generalLinkUrl, HDKDeviceManager.getInstance().language);
            }
            else {
                linkUrl = generalLinkUrl;
            }
        }

        this.linkUrl = linkUrl;
        this.imageUrl = TextUtils.isEmpty(individualImageUrl) ? defaultImageUrl : individualImageUrl;
        this.startIndex = startIndex;
        this.endIndex = endIndex;

        Timestamp expire;

        // An end beyond the open-ended limit falls back to the reservation limit, so the label may
        // still show an end date.
        if ((expire = endAt).toAppleReferenceSeconds() > SCENARIO_EXPIRATION_DATE_MAX) {
            expire = reservationLimit;
        }

        Timestamp currentDate = new Timestamp();
        String format;

        double limitTime = reservationLimit.toAppleReferenceSeconds();
        double currentTime = currentDate.toAppleReferenceSeconds();
        double startTime = startAt.toAppleReferenceSeconds();

        long startSecs;
        long endSecs;

        // The label is empty once the reservation limit has passed, unless that limit is itself
        // open-ended. Before the start it reads start~. Between start and expire it reads start~
        // or start~end, depending on whether expire is open-ended. After expire but before the
        // limit it reads Coming soon!.
        if (limitTime > SCENARIO_EXPIRATION_DATE_MAX || currentTime < limitTime) {
            if (currentTime < startTime) {
                synchronized (dateFormat) {
                    // The cast applies to the seconds before multiplying, so fractional seconds
                    // are dropped from the millisecond value.
                    startSecs = (long) startAt.toSeconds() * 1000;
                    format = dateFormat.format(new Date(startSecs));
                }

                format = String.format("%s~", format);
            }
            else if (!(currentTime < startTime) && !(currentTime > expire.toAppleReferenceSeconds())) {
                synchronized (dateFormat) {
                    if (expire.toAppleReferenceSeconds() > SCENARIO_EXPIRATION_DATE_MAX) {
                        startSecs = (long) startAt.toSeconds() * 1000;
                        format = String.format("%s~", dateFormat.format(new Date(startSecs)));
                    }
                    else {
                        startSecs = (long) startAt.toSeconds() * 1000;
                        endSecs = (long) expire.toSeconds() * 1000;

                        format = String.format("%s~%s",
                                dateFormat.format(new Date(startSecs)),
                                dateFormat.format(new Date(endSecs)));
                    }
                }
            }
            else {
                format = "Coming soon!";
            }
        }
        else {
            format = "";
        }

        periodText = format;
    }
}
