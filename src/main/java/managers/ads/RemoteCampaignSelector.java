/*
 * Picks one ad outcome per session from a remote manifest by up to three weighted draws: first an
 * allocation, then a campaign and a creative inside it. Every draw depends only on the session
 * seed, so the same installation seed and session ordinal give the same decision on every call.
 * Each draw sums the weights, puts a cursor in [0, total) and walks the list, subtracting weights
 * until the cursor falls inside one entry. select returns null when the manifest is off or has no
 * allocations, or when any draw finds nothing.
 */
package managers.ads;

import androidx.annotation.Nullable;

import java.util.List;

public final class RemoteCampaignSelector {

    /**
     * Result of select; type is the chosen allocation's type, and campaignId is empty with a null
     * creative when the allocation stops before campaign selection.
     */
    public static final class Decision {
        public final String type;
        @Nullable public final String campaignId;
        @Nullable public final String manifestRevision;
        @Nullable public final String statusUrl;
        @Nullable public final RemoteCampaignManifest.Creative creative;

        private Decision(String type, @Nullable String campaignId, @Nullable String manifestRevision,
                @Nullable String statusUrl, @Nullable RemoteCampaignManifest.Creative creative) {
            this.type = type;
            this.campaignId = campaignId;
            this.manifestRevision = manifestRevision;
            this.statusUrl = statusUrl;
            this.creative = creative;
        }
    }

    private RemoteCampaignSelector() {}

    @Nullable
    public static Decision select(@Nullable RemoteCampaignManifest manifest, long sessionSeed) {
        if (manifest == null || !manifest.enabled || manifest.allocations.isEmpty()) return null;
        RemoteCampaignManifest.Allocation allocation = chooseAllocation(manifest.allocations, mix(sessionSeed));
        if (allocation == null) return null;
        // Only affiliate allocations and house allocations with campaigns go on to pick a campaign and creative.
        boolean house = "house".equals(allocation.type);
        if (!"affiliate".equals(allocation.type) && (!house || allocation.campaigns.isEmpty())) {
            return new Decision(allocation.type, "", manifest.revision, manifest.statusUrl, null);
        }
        // The campaign and creative draws xor the seed with different constants before mixing, so
        // neither reuses the allocation's mixed value. An affiliate allocation with no campaigns
        // gives a null campaign here, and select returns null.
        RemoteCampaignManifest.Campaign campaign = chooseCampaign(allocation.campaigns, mix(sessionSeed ^ 0x432432L));
        if (campaign == null) return null;
        RemoteCampaignManifest.Creative creative = chooseCreative(campaign.creatives, mix(sessionSeed ^ 0x1200240L));
        if (creative == null) return null;
        return new Decision(allocation.type, campaign.id, manifest.revision, manifest.statusUrl, creative);
    }

    /**
     * Weighted pick: with weights 3, 1, 6 the total is 10, and cursor 5 fails 5<3 and becomes 2,
     * fails 2<1 and becomes 1, then 1<6 returns the third entry. A zero-weight entry is never
     * chosen, and if the weights sum to zero the result is null.
     */
    private static RemoteCampaignManifest.Allocation chooseAllocation(List<RemoteCampaignManifest.Allocation> values, long seed) {
        long total = 0L;
        for (RemoteCampaignManifest.Allocation allocation : values) total += allocation.weight;
        long cursor = positiveBucket(seed, total);
        for (RemoteCampaignManifest.Allocation allocation : values) {
            if (cursor < allocation.weight) return allocation;
            cursor -= allocation.weight;
        }
        return null;
    }

    /**
     * Same cursor walk as chooseAllocation, over campaign weights.
     */
    private static RemoteCampaignManifest.Campaign chooseCampaign(List<RemoteCampaignManifest.Campaign> values, long seed) {
        long total = 0L;
        for (RemoteCampaignManifest.Campaign campaign : values) total += campaign.weight;
        long cursor = positiveBucket(seed, total);
        for (RemoteCampaignManifest.Campaign campaign : values) {
            if (cursor < campaign.weight) return campaign;
            cursor -= campaign.weight;
        }
        return null;
    }

    /**
     * Same cursor walk over creative weights; an empty list yields null, which makes select return
     * null.
     */
    private static RemoteCampaignManifest.Creative chooseCreative(List<RemoteCampaignManifest.Creative> values, long seed) {
        long total = 0L;
        for (RemoteCampaignManifest.Creative creative : values) total += creative.weight;
        long cursor = positiveBucket(seed, total);
        for (RemoteCampaignManifest.Creative creative : values) {
            if (cursor < creative.weight) return creative;
            cursor -= creative.weight;
        }
        return null;
    }

    /**
     * Adds a constant to the ordinal and mixes it before xoring it into the installation seed, so
     * consecutive ordinals give unrelated session seeds.
     */
    public static long sessionSeed(long installationSeed, long sessionOrdinal) {
        return mix(installationSeed ^ mix(sessionOrdinal + 0x9E3779B97F4A7C15L));
    }

    /**
     * floorMod keeps the cursor in [0, total) even for a negative seed: seed -3 with total 10
     * gives 7. A total of zero or less gives 0.
     */
    private static long positiveBucket(long seed, long total) {
        return total <= 0L ? 0L : Math.floorMod(seed, total);
    }

    /**
     * Shifts, xors and multiplications that wrap modulo 2^64, as Java long arithmetic does, so
     * that nearby seeds tend to land in unrelated buckets.
     */
    private static long mix(long value) {
        value ^= (value >>> 33);
        value *= 0xFF51AFD7ED558CCDL;
        value ^= (value >>> 33);
        value *= 0xC4CEB9FE1A85EC53L;
        value ^= (value >>> 33);
        return value;
    }
}
