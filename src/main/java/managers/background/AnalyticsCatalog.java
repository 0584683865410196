/*
 * Builds named analytics events whose parameter keys pass through sanitizeName and whose string
 * values are trimmed and capped at 100 characters. Each static factory creates an Event and chains
 * put or putLong, which insert into a LinkedHashMap so parameters keep the order they were added
 * in. Short tokens go through normalizeToken, which also lowercases and underscores them and turns
 * blanks into "unknown", while station names and triggers read through capValue keep their case
 * and spaces. sourceKindForFragment and shareChannelForIndex turn screen types and share indices
 * into the labels callers pass to these factories.
 */
package managers.background;

import java.util.LinkedHashMap;
import java.util.Locale;

import managers.ads.AdApp;

import objects.Constants;

/**
 * Builds named analytics event payloads with sanitized parameter names and values.
 */
public final class AnalyticsCatalog {

    /**
     * Cap on string parameter values, counted in UTF-16 chars.
     */
    static final int MAX_PARAM_VALUE_LENGTH = 100;
    static final String UNKNOWN = "unknown";

    private AnalyticsCatalog() {
    }

    /**
     * Trims, lowercases with the root locale and turns each space into an underscore, so " Play
     * All " becomes "play_all"; only the space character is replaced, so tabs and other characters
     * pass through. Null gives an empty string.
     */
    static String sanitizeName(String raw) {
        if (raw == null) {
            return "";
        }
        return raw.trim().toLowerCase(Locale.ROOT).replace(' ', '_');
    }

    /**
     * Trims, then cuts to 100 chars; if the 100th char is a high surrogate the cut moves to 99, so
     * a 101-char string whose emoji starts at index 99 becomes 99 chars and no surrogate pair is
     * split.
     */
    static String capValue(String raw) {
        if (raw == null) {
            return "";
        }
        String trimmed = raw.trim();
        if (trimmed.length() <= MAX_PARAM_VALUE_LENGTH) {
            return trimmed;
        }
        int cut = MAX_PARAM_VALUE_LENGTH;
        if (Character.isHighSurrogate(trimmed.charAt(cut - 1))) {
            cut--;
        }
        return trimmed.substring(0, cut);
    }

    /**
     * Sanitizing runs before the cap, so the 100-char limit applies to the lowercased, underscored
     * form; null or blank input gives "unknown".
     */
    static String normalizeToken(String raw) {
        String sanitized = sanitizeName(raw);
        if (sanitized.isEmpty()) {
            return UNKNOWN;
        }
        return capValue(sanitized);
    }

    /**
     * NaN, infinities, zero and negatives all report as "0"; other values round half up to a whole
     * number, e.g. 432.5 gives "433" and 440.2 gives "440".
     */
    static String formatHz(double hz) {
        if (Double.isNaN(hz) || Double.isInfinite(hz) || hz <= 0d) {
            return "0";
        }
        return String.valueOf(Math.round(hz));
    }

    public static Event songPlayed(double targetHz) {
        return new Event("song_played")
                .put("target_hz", formatHz(targetHz));
    }

    public static Event castSessionStarted(String protocol, boolean flowMode) {
        return new Event("cast_session_started")
                .put("protocol", normalizeToken(protocol))
                .put("flow_mode", String.valueOf(flowMode));
    }

    public static Event castSessionEnded(String protocol, boolean hadError) {
        return new Event("cast_session_ended")
                .put("protocol", normalizeToken(protocol))
                .put("had_error", String.valueOf(hadError));
    }

    /**
     * Both pitches go through formatHz, so an unset or invalid base pitch reports as "0".
     */
    public static Event pitchCommitted(double targetHz, double baseHz) {
        return new Event("pitch_changed")
                .put("target_hz", formatHz(targetHz))
                .put("base_hz", formatHz(baseHz));
    }

    /**
     * The station name keeps its case and spaces and is only trimmed and capped; an empty result
     * becomes "unknown".
     */
    public static Event radioStationPlayed(String stationName) {
        String value = capValue(stationName);
        return new Event("radio_station_played")
                .put("station_name", value.isEmpty() ? UNKNOWN : value);
    }

    public static Event playAll(String listType, boolean shuffled) {
        return new Event("play_all")
                .put("list_type", normalizeToken(listType))
                .put("shuffled", String.valueOf(shuffled));
    }

    public static Event shareRate(String channel) {
        return new Event("share_rate")
                .put("channel", normalizeToken(channel));
    }

    public static Event subscriptionViewed(String trigger) {
        String value = capValue(trigger);
        return new Event("subscription_viewed")
                .put("trigger", value.isEmpty() ? UNKNOWN : value);
    }

    /**
     * trigger and paywall_trigger are only trimmed and capped, while offer is fully normalized;
     * each falls back to "unknown" when empty.
     */
    public static Event lifetimeViewed(String trigger, String paywallTrigger, String offer) {
        String triggerValue = capValue(trigger);
        String paywallValue = capValue(paywallTrigger);
        return new Event("lifetime_viewed")
                .put("trigger", triggerValue.isEmpty() ? UNKNOWN : triggerValue)
                .put("paywall_trigger", paywallValue.isEmpty() ? UNKNOWN : paywallValue)
                .put("offer", normalizeToken(offer));
    }

    public static Event newsletterSubscribed(boolean existingAccount) {
        return new Event("newsletter_subscribed")
                .put("existing", String.valueOf(existingAccount));
    }

    public static Event emailCaptureShown(String surface) {
        return new Event("email_capture_shown")
                .put("surface", normalizeToken(surface));
    }

    public static Event emailLinked(String surface) {
        return new Event("email_linked")
                .put("surface", normalizeToken(surface));
    }

    public static Event signInPopupShown(String state) {
        return new Event("sign_in_popup_shown")
                .put("state", normalizeToken(state));
    }

    public static Event passwordResetRequested(boolean success) {
        return new Event("password_reset_requested")
                .put("success", String.valueOf(success));
    }

    /**
     * played_count goes in through putLong and is stored as a Long, not as a string like the other
     * values.
     */
    public static Event upsellNudgeShown(boolean foreground, long playedCount) {
        return new Event("upsell_nudge_shown")
                .put("foreground", String.valueOf(foreground))
                .putLong("played_count", playedCount);
    }

    public static Event upsellNudgeDismissed(String action) {
        return new Event("upsell_nudge_dismissed")
                .put("action", normalizeToken(action));
    }

    public static Event subscriptionFlowStarted(String sku, String trigger) {
        return new Event("subscription_flow_started")
                .put("sku", normalizeToken(sku))
                .put("trigger", normalizeToken(trigger));
    }

    public static Event subscriptionFlowResult(String result, String sku) {
        return new Event("subscription_flow_result")
                .put("result", normalizeToken(result))
                .put("sku", normalizeToken(sku));
    }

    public static Event houseAdShown(String variant) {
        return new Event("house_ad_shown")
                .put("variant", normalizeToken(variant));
    }

    public static Event houseAdTap(String variant) {
        return new Event("house_ad_tap")
                .put("variant", normalizeToken(variant));
    }

    /**
     * The placement value from AdApp.strip() is stored as returned, without capValue or
     * normalizeToken.
     */
    public static Event remoteCampaignShown(String campaign, String creative) {
        return new Event("remote_campaign_shown")
                .put("placement", AdApp.strip())
                .put("campaign", normalizeToken(campaign))
                .put("creative", normalizeToken(creative));
    }

    public static Event remoteCampaignTap(String campaign, String creative) {
        return new Event("remote_campaign_tap")
                .put("placement", AdApp.strip())
                .put("campaign", normalizeToken(campaign))
                .put("creative", normalizeToken(creative));
    }

    /**
     * Matches the int against each fragment constant's value; list and inner screens of the same
     * kind share one label, and any unmatched int gives "other".
     */
    public static String sourceKindForFragment(int fragmentType) {
        if (fragmentType == Constants.TYPE_FRAGMENT.FOLDERS.getValue()) {
            return "folders";
        }
        if (fragmentType == Constants.TYPE_FRAGMENT.ALBUMS.getValue()
                || fragmentType == Constants.TYPE_FRAGMENT.ALBUMS_INNER.getValue()) {
            return "albums";
        }
        if (fragmentType == Constants.TYPE_FRAGMENT.ARTISTS.getValue()
                || fragmentType == Constants.TYPE_FRAGMENT.ARTISTS_INNER.getValue()
                || fragmentType == Constants.TYPE_FRAGMENT.ARTISTS_ALBUMS_INNER.getValue()) {
            return "artists";
        }
        if (fragmentType == Constants.TYPE_FRAGMENT.GENRES.getValue()
                || fragmentType == Constants.TYPE_FRAGMENT.GENRES_INNER.getValue()) {
            return "genres";
        }
        if (fragmentType == Constants.TYPE_FRAGMENT.PLAYLISTS.getValue()
                || fragmentType == Constants.TYPE_FRAGMENT.PLAYLISTS_INNER.getValue()) {
            return "playlists";
        }
        return "other";
    }

    /**
     * Indices 0 to 4 map to fixed labels, and negatives or 5 and above give "other"; these
     * lowercase labels come through normalizeToken unchanged, for example in shareRate.
     */
    public static String shareChannelForIndex(int channelIndex) {
        switch (channelIndex) {
            case 0:
                return "facebook";
            case 1:
                return "whatsapp";
            case 2:
                return "message";
            case 3:
                return "email";
            case 4:
                return "rated";
            default:
                return "other";
        }
    }

    /**
     * The name and every key are sanitized here, but values are stored as given, so the factories
     * clean values before calling put. A repeated key replaces the earlier value and keeps its
     * original position in the map.
     */
    public static final class Event {
        public final String name;
        public final LinkedHashMap<String, Object> params;

        Event(String eventName) {
            this.name = sanitizeName(eventName);
            this.params = new LinkedHashMap<>();
        }

        /**
         * Package-private, so code outside managers.background cannot add parameters.
         */
        Event put(String key, String value) {
            params.put(sanitizeName(key), value);
            return this;
        }

        Event putLong(String key, long value) {
            params.put(sanitizeName(key), value);
            return this;
        }
    }
}
