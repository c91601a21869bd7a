/*
 * Builds an ordered, grouped server list for the app from the VPN API response, and looks up a
 * flag image for each server. getServerGroup drives the work: toServerItems turns raw servers into
 * rated, tiered items, and createLimitServerGroups splits the normal and the premium list into
 * per-country groups capped by ServerConfig. mergeGroups then joins the two sets into one ordered
 * list, and takeFirstServers picks the servers for a leading recommend group.
 * ServerConfig.isServerSortDefault decides, both in the merge and in the recommend list, whether
 * premium or normal servers come first.
 */
package app.packages

import androidx.annotation.DrawableRes
import app.log2.VpnManager
import com.free.fast.swift.vpn.status.R
import com.free.vpn.norderel.VpnApplication
import com.miderex.sdk.exposed.model.Server
import app.common.safeSubList
import app.log2.Logger
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import java.util.Locale

object ServerUtils : Logger {
    override val TAG: String = "server-list"

    // Flag drawable by lowercase country code
    val COUNTRY_FLAGS: Map<String, Int> = mapOf(
        "us" to R.drawable.flag_united_states,
        "ad" to R.drawable.flag_andorra,
        "au" to R.drawable.flag_australia,
        "at" to R.drawable.flag_austria,
        "be" to R.drawable.flag_belgium,
        "br" to R.drawable.flag_brazil,
        "ca" to R.drawable.flag_canada,
        "dk" to R.drawable.flag_denmark,
        "ee" to R.drawable.flag_estonia,
        "fi" to R.drawable.flag_finland,
        "fr" to R.drawable.flag_france,
        "de" to R.drawable.flag_germany,
        "hu" to R.drawable.flag_hungary,
        "is" to R.drawable.flag_iceland,
        "in" to R.drawable.flag_india,
        "ie" to R.drawable.flag_ireland,
        "il" to R.drawable.flag_israel,
        "it" to R.drawable.flag_italy,
        "jp" to R.drawable.flag_japan,
        "nl" to R.drawable.flag_netherlands,
        "no" to R.drawable.flag_norway,
        "pl" to R.drawable.flag_poland,
        "pt" to R.drawable.flag_portugal,
        "ru" to R.drawable.flag_russia,
        "sg" to R.drawable.flag_singapore,
        "za" to R.drawable.flag_south_africa,
        "es" to R.drawable.flag_spain,
        "se" to R.drawable.flag_sweden,
        "tr" to R.drawable.flag_turkey,
        "gb" to R.drawable.flag_united_kingdom,
        "uk" to R.drawable.flag_united_kingdom,
        "ua" to R.drawable.flag_ukraine
    )

    /**
     * Runs on Dispatchers.IO and returns an empty list when apiGetServers yields null; otherwise
     * the result is the recommend group, if any, followed by the merged country groups.
     */
    suspend fun getServerGroup(): List<ServerGroup> {
        return withContext(Dispatchers.IO) {
            logMessage("start get servers")
            val servers = VpnManager.apiGetServers() ?: return@withContext emptyList<ServerGroup>()
            val normalServers = toServerItems(
                servers.normalServers
                    ?: emptyList()
            )
            val premiumServers = toServerItems(
                servers.premiumServers
                    ?: emptyList()
            )

            // Each call yields the capped country groups and, separately, the recommend groups
            // drawn from the same countries.
            val (normalLimitGroup, normalRecommendGroups) = createLimitServerGroups(normalServers, premium = false)
            val (premiumLimitGroup, premiumRecommendGroups) = createLimitServerGroups(premiumServers, premium = true)

            val prioritySortedGroup = mergeGroups(normalLimitGroup, premiumLimitGroup)
            val groups = prioritySortedGroup.toMutableList()
            val recommendNormalServers = takeFirstServers(normalRecommendGroups, ServerConfig.recommendNormalTotal)
            val recommendPremiumServers = takeFirstServers(premiumRecommendGroups, ServerConfig.recommendPremiumTotal)
            val recommendServers = ArrayList<ServerItem>()
            // When isServerSortDefault is true, premium picks lead the recommend list, just as
            // mergeGroups puts a country's premium servers first under the same flag.
            if (ServerConfig.isServerSortDefault()) {
                recommendServers.addAll(recommendPremiumServers)
                recommendServers.addAll(recommendNormalServers)
            } else {
                recommendServers.addAll(recommendNormalServers)
                recommendServers.addAll(recommendPremiumServers)
            }

            // The recommend group goes in at index 0, with level 0 and id "recommend", only when
            // at least one server was picked, so it always heads the list and is never empty.
            if (recommendServers.isNotEmpty()) {
                groups.add(
                    0,
                    ServerGroup(
                        VpnApplication.getApplication().getString(R.string.recommend),
                        "recommend",
                        0,
                        recommendServers
                    )
                )
            }
            return@withContext groups
        }
    }

    /**
     * groupBy keeps first-seen order, and the input arrives sorted by rating, so each country's
     * servers are best-rated first and slicing from index 0 keeps the top ones.
     */
    suspend fun createLimitServerGroups(
        servers: List<ServerItem>,
        premium: Boolean
    ): Pair<List<ServerGroup>, List<ServerGroup>> {
        val groupedByCountry = servers
            .groupBy { it.countryCode }


        val limitGroups = ArrayList<ServerGroup>()
        val recommendGroups = ArrayList<ServerGroup>()
        groupedByCountry
            .forEach {
                val countryCode = it.key
                val items = it
                    .value
                if (countryCode.isEmpty() || items.isEmpty()) return@forEach
                // The per-country config supplies the caps and the level used for sorting.
                val item = ServerConfig.loadCountryConfig(countryCode)

                val max = if (premium) {
                    item.premiumMax
                } else {
                    item.normalMax
                }
                // A cap of zero or less drops the country from both the capped and the recommend
                // groups.
                if (max > 0) {
                    // finalItems[0] below needs this slice to be non-empty; items is known to be
                    // non-empty here.
                    val finalItems =
                        items.safeSubList(0, max)
                    limitGroups.add(
                        ServerGroup(
                            finalItems[0].country,
                            countryCode,
                            item.level,
                            finalItems
                        )
                    )
                    val recommendMax = if (premium) {
                        item.recommendPremiumMax
                    } else {
                        item.recommendNormalMax
                    }
                    if (recommendMax > 0) {
                        // This slices the full country list rather than finalItems, so
                        // recommendMax is not bounded by max.
                        val recommendItems = items.safeSubList(0, recommendMax)
                        recommendGroups.add(
                            ServerGroup(
                                finalItems[0].country,
                                countryCode,
                                item.level,
                                recommendItems
                            )
                        )
                    }
                }
            }
        // Both sorts are stable, so groups of equal level keep the groupBy order, in which a
        // country whose best server ranks earlier comes first.
        if (limitGroups.size > 1) {
            limitGroups.sortWith(GroupLevelComparator())
        }

        if (recommendGroups.size > 1) {
            recommendGroups.sortWith(GroupLevelSortComparator())
        }
        return limitGroups to recommendGroups
    }

    /**
     * Premium groups are added before normal ones and then sorted with GroupOrderComparator, which
     * places a country's two groups side by side when their levels are equal; the loop then folds
     * each such pair into one group.
     */
    fun mergeGroups(
        normalGroups: List<ServerGroup>,
        premiumGroups: List<ServerGroup>
    ): List<ServerGroup> {
        val mergedServerGroup = ArrayList<ServerGroup>()
        val vip = ServerConfig.isServerSortDefault()
        mergedServerGroup.addAll(premiumGroups)
        mergedServerGroup.addAll(normalGroups)
        if (mergedServerGroup.size > 1) {
            mergedServerGroup.sortWith(GroupOrderComparator(vip))
        }
        val finalServerGroup = ArrayList<ServerGroup>()
        var i = 0
        while (i < mergedServerGroup.size) {
            val g1 = mergedServerGroup[i]
            val items = ArrayList(g1.servers)
            val g2 = mergedServerGroup.getOrNull(i + 1)
            // Only the next group is checked, which is enough because each input list holds at
            // most one group per country. Example: [de premium, de normal, fr normal] with vip
            // true becomes [de with premium then normal servers, fr]. The merged group keeps the
            // first group's name and level.
            if (g2 != null && g2.groupId == g1.groupId) {
                items.addAll(g2.servers)
                // Skips the absorbed group so it is not emitted a second time.
                i++
            }
            finalServerGroup.add(g1.copy(servers = items))
            i++
        }
        return finalServerGroup
    }

    /**
     * Walks the groups in order and their servers in order, returning as soon as limit items are
     * collected. Example: groups of 3 and 4 servers with limit 5 give all 3 from the first and the
     * first 2 of the second; fewer servers than limit are all returned.
     */
    fun takeFirstServers(group: List<ServerGroup>, limit: Int): List<ServerItem> {
        if (limit <= 0) {
            return emptyList()
        }
        val result = ArrayList<ServerItem>()
        group.forEach {
            it.servers.forEach { item ->
                result.add(item)
                if (result.size >= limit) {
                    return result
                }
            }
        }
        return result
    }

    /**
     * vip is the isServerSortDefault value passed in by mergeGroups.
     */
    class GroupOrderComparator(private val vip: Boolean) : Comparator<ServerGroup> {
        override fun compare(set1: ServerGroup, set2: ServerGroup): Int {
            // Groups are ordered by level descending, then by country id, so a country's groups
            // stay adjacent, then groups whose first server's premium flag equals vip come first.
            // This reads servers[0], so every group must be non-empty, which
            // createLimitServerGroups guarantees.
            val premium1: Int = if (set1.servers[0].premium == vip) 1 else 0
            val premium2: Int = if (set2.servers[0].premium == vip) 1 else 0
            // Arguments are swapped to sort level and premium in descending order.
            return compareValues(set2.groupLevel, set1.groupLevel).takeIf { it != 0 }
                ?: compareValues(set1.groupId, set2.groupId).takeIf { it != 0 }
                ?: compareValues(premium2, premium1)
        }
    }

    /**
     * Orders groups by level, highest first; used for the capped country groups.
     */
    class GroupLevelComparator : Comparator<ServerGroup> {
        override fun compare(set1: ServerGroup, set2: ServerGroup): Int {
            return compareValues(set2.groupLevel, set1.groupLevel)
        }
    }

    /**
     * Same level ordering, highest first, applied to the recommend groups.
     */
    class GroupLevelSortComparator : Comparator<ServerGroup> {
        override fun compare(set1: ServerGroup, set2: ServerGroup): Int {
            return compareValues(set2.groupLevel, set1.groupLevel)
        }
    }

    /**
     * Orders items by rating, highest first; toServerItems sorts with it before assigning tiers.
     */
    class ServerRankComparator : Comparator<ServerItem> {
        override fun compare(set1: ServerItem, set2: ServerItem): Int {
            return compareValues(set2.rating, set1.rating)
        }
    }

    /**
     * groupId holds the lowercase country code, or "recommend" for the leading group; being a data
     * class lets mergeGroups copy a group with a new server list.
     */
    data class ServerGroup(
        val group: String,
        val groupId: String,
        val groupLevel: Int,
        val servers: List<ServerItem>
    )

    class ServerItem(
        val name: String,
        val countryCode: String,
        val country: String,
        val rating: Int,
        val premium: Boolean,
        val data: Server
    ) {
        /**
         * Rank band assigned once by toServerItems, from 0 for the best-rated servers to 3 for the
         * lowest.
         */
        var tier: Int = 0

        @DrawableRes
        fun getFlagResource(): Int = ServerUtils.getFlagResource(data)
    }

    /**
     * Lowercases the abbreviation and looks it up in COUNTRY_FLAGS; a null or unknown code falls
     * back to flag_us.
     */
    @DrawableRes
    fun getFlagResource(server: Server): Int {
        val countryCode = server.abbreviation?.lowercase(Locale.getDefault()) ?: ""
        return COUNTRY_FLAGS[countryCode] ?: R.drawable.flag_us
    }

    private fun toServerItems(args: List<Server>): List<ServerItem> {
        val items = ArrayList<ServerItem>()
        args.forEach {
            // A missing rating, or one whose conversion throws, keeps the default of 50.
            var rating = 50
            try {
                rating = it.rating?.toInt()?: 50
            } catch (ignored: Throwable) {
                // unparsable rating keeps the default
            }
            // Null city, code or nation become empty strings; the code is lowercased so that it
            // matches the COUNTRY_FLAGS keys and groups consistently.
            items.add(ServerItem(
                it.cityName?: "",
                it.abbreviation?.lowercase(Locale.getDefault()) ?: "",
                 it.nation ?: "",
                rating,
                it.isPremium,
                it
            ))
        }
        // Servers without a country code are dropped here, and the return inside also exits
        // toServerItems with the sorted list, so items itself is never returned.
        items.filter {
            it.countryCode.isNotEmpty()
        }.also {
            val list = it.sortedWith(ServerRankComparator())
            val length = list.size
            list.forEachIndexed { index, server ->
                val realRank = index + 1
                val total = length.toDouble()
                // Tiers split the rating order by rank: with 10 servers, ranks 1 to 5 are at or
                // below 5.1 and get tier 0, ranks 6 and 7 get 1, ranks 8 and 9 get 2, and rank 10
                // gets 3. An empty list skips the loop.
                server.tier = when {
                    realRank <= 0.51 * total -> 0
                    realRank <= 0.71 * total -> 1
                    realRank <= 0.91 * total -> 2
                    else -> 3
                }
            }
            return list
        }
    }
}
