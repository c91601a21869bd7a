/*
 * Decides whether an interstitial ad may be shown by weighing remote config limits against
 * counters and timestamps kept in CacheStore, and records shows, frequency hits and clicks.
 * loadConfig copies the global cap and cooldown for new or old users into maxShowCount and
 * cdSeconds, and when given a placement it also clears counters left from an earlier day. canShow
 * and canShowSub call loadConfig first, so the checks that follow read current limits and reset
 * counts. canShowSub runs the global checks in checkMasterCooldown before the placement's own cap
 * and cooldown, while recordShow stamps both timestamps, bumps both counts and clears the
 * placement frequency counter. Every block is logged, and it is reported through EventReporter
 * only when a non-empty source is passed.
 */
package ad.control

import ad.control.event.EventReporter
import ad.control.util.CacheStore
import ad.control.util.Logger
import ad.control.util.TimeUtil
import ads.remoteconfig.AdConfigRegistry
import ads.remoteconfig.RemoteConfigSection

/**
 * Holds mutable state shared by all callers: maxShowCount and cdSeconds keep whatever the last
 * loadConfig call wrote, so checkMasterCooldown reads the limits of the most recent load rather
 * than loading them itself.
 */
object AdManager {

    /**
     * 最终生效的广告展示最大次数限制。
     *
     * 该值由远程配置获取的参数确定：
     * - `max_new`: 适用于新用户
     * - `max_old`: 适用于老用户
     *
     * 在调用 [loadConfig]后，该字段会被更新为当前用户的有效最大展示次数。
     *
     * 注意：该值影响 [canShow] 方法中的广告展示逻辑。
     */
    var maxShowCount = 0L
    /**
     * 最终生效的广告展示冷却时间配置
     *
     * 该值由远程配置获取的参数确定：
     * - `cd_new`: 新用户的冷却时间
     * - `cd_old`: 老用户的冷却时间
     *
     * 在调用 [loadConfig] 后，该字段会被更新为当前用户对应的配置值
     */
    var cdSeconds = 0L

    /**
     * Written at the start of each canShowSub call and used there as the current time for the
     * placement cooldown.
     */
    var lastCheckTime = 0L
    /**
     * 是否可以展示广告
     *
     * 通过对比总展示次数以及子展示位展示次数来决定是否可以展示广告
     * 总展示次数：[CacheStore]的`config_max`字段，无论主展示位还是子展示位，该字段都会 +1
     * 子展示位展示次数：[CacheStore]的`${placementId}_max`字段，每个插页广告的展示位都会维护单独的广告展示次数
     * @param placementId 广告展示位，用于判断当前展示位状态
     * @param from 广告来源
     * @return `true` 表示可以展示广告，`false` 表示不能展示
     */
    fun canShow(placementId: String, from: String?): Boolean {
        // Runs first so that counters belonging to an earlier day are zeroed before they are read
        // below.
        loadConfig(placementId)
        // 1. 检查总展示次数
        val skipMasterMax = isSkipMasterMax(placementId)
        //不跳过 才判断最大总展示次数
        if (!skipMasterMax) {
            // Total across all placements, incremented by recordShow and zeroed by resetCounters
            // on a new day.
            val currentSum = CacheStore.instance.getLong("config_max", 0)
            // Example: with maxShowCount 3, a stored total of 3 blocks and a total of 2 passes.
            if (currentSum >= maxShowCount) {
                if (!from.isNullOrEmpty()) {
                    EventReporter.instance.report(from, "block", placementId, "master_max")
                }
                Logger.instance.log("master_max block --- config:${maxShowCount}, current: $currentSum")
                return false
            }
        }

        // 2. 检查子展示位次数限制
        // 根据用户类型获取配置
        val isNewUser = isNewUser()
        val configReader = getConfig("app_ad_control", placementId)
        // A placement with no max key defaults to 1, so it allows one show until its count is
        // reset.
        val maxOneUser = configReader.getLong(if (isNewUser) "max_new" else "max_old", 1L)
        // 获取当前展示次数
        val currentOne = CacheStore.instance.getLong("${placementId}_max", 0L)
        if (currentOne >= maxOneUser) {
            if (!from.isNullOrEmpty()) {
                EventReporter.instance.report(from, "block", placementId, "sub_max")
            }
            Logger.instance.log("sub_max block --- config:${maxOneUser}, current: $currentOne")
            return false
        }
        return true
    }

    /**
     * 是否可以展示对应插页占位。
     * @param placementId 广告展示位，用于判断当前展示位状态
     * @param from 广告来源
     * @param needFrequency 是否把本次计入展示频次
     * @return `true` 表示可以展示广告，`false` 表示不能展示
     */
    fun canShowSub(placementId: String, from: String? = null, needFrequency: Boolean = false): Boolean {
        lastCheckTime = System.currentTimeMillis()
        loadConfig(placementId)

        // The global cap and cooldown are checked first, and they report their own block reason.
        if (!checkMasterCooldown(placementId, from)) return false

        val isNewUser = isNewUser()
        val configReader = getConfig("app_ad_control", placementId)
        val maxOneKey = if (isNewUser) "max_new" else "max_old"
        val freKey = if (isNewUser) "fre_new" else "fre_old"
        val cdOneKey = if (isNewUser) "cd_new" else "cd_old"

        // This local shadows the object field; a missing cd key gives 0, which turns the placement
        // cooldown off.
        val cdSeconds = configReader.getLong(cdOneKey)
        val configMaxOne = configReader.getLong(maxOneKey, 1L)
        // The default of 999 keeps the frequency bypass below effectively out of reach unless
        // configured.
        val configFreOne = configReader.getLong(freKey, 999L)

        //这里读取子插页对应的展示次数
        val currentMaxOne = CacheStore.instance.getLong("${placementId}_max", 0)
        // Holds 0 when the placement has never shown or was reset, which makes the elapsed time
        // large enough to pass.
        val lastShowTime = CacheStore.instance.getLong(placementId + "_cd", 0)
        // needFrequency adds one only for this comparison and is not saved; recordFrequency is
        // what persists the count.
        val currentFreqOne = CacheStore.instance.getLong("${placementId}_fre", 0) + if (needFrequency) 1 else 0

        if (currentMaxOne >= configMaxOne) {
            if (!from.isNullOrEmpty()) EventReporter.instance.report(from, "block", placementId, "sub_max")
            Logger.instance.log("sub_max block --- config:${configMaxOne}, current: $currentMaxOne")
            return false
        }

        // CD 检查
        val cdPassed = (lastCheckTime - lastShowTime) >= (cdSeconds * 1000)
        // The cooldown is enforced only while the frequency count is below its limit. Example: fre
        // limit 3, stored 2, needFrequency true gives 3, so 3 > 3 is false and the cooldown is
        // skipped.
        if (configFreOne > currentFreqOne && !cdPassed) {
            if (!from.isNullOrEmpty()) EventReporter.instance.report(from, "block", placementId, "sub_cd")
            Logger.instance.log("sub_cd block --- configCd:${cdSeconds}, lastShow:${TimeUtil.instance.format(lastShowTime)}")
            return false
        }
        return true
    }

    /**
     * 获取某个插页是不是默认插页
     * @param placementId 广告展示位，用于判断当前展示位状态
     * @return `true`是展示位默认插页，`false`不是展示位默认插页
     */
    fun isDefaultPlacement(placementId: String) : Boolean {
        val configReader = getConfig("app_ad_control", placementId)
        // A missing is_default key reads as false.
        return configReader.getBoolean("is_default")
    }

    /**
     * 是否跳过总展示最大次数限制
     * @param placementId 广告展示位
     * @return `true` 表示跳过总展示次数限制，`false` 则不跳过
     */
    fun isSkipMasterMax(placementId: String?): Boolean {
        val configReader = getConfig("app_ad_control", placementId)
        // Only the exact value 1 skips the cap; a missing key reads as 0.
        return configReader.getInt("skip_master_max", 0) == 1
    }

    /**
     * 获取默认展示位 id
     * @return 默认展示位id
     */
    fun getDefaultPlacement() : String {
        val configReader = getConfig("ad_placement_control", "ad_default_placement")
        // Returns an empty string when the key is missing or null.
        return configReader.getString("placement")
    }

    /**
     * 获取默认展示位的轮询顺序
     * @return 默认展示位的轮询顺序
     */
    fun getFillOrder(): List<String> {
        val configReader = getConfig("ad_placement_control", "ad_default_fillorder")
        val order =  configReader.getString("order")
        // Example: "a, b,c" gives [a, b, c], and an empty string gives an empty list.
        return if (order.isNotEmpty()) order.split(",").map { it.trim() } else emptyList()
    }

    /**
     * 增加一次广告的点击总次数
     */
    fun addClickCount() {
        val currentClick = CacheStore.instance.getInt("today_click_count")
        val latestClickTime = CacheStore.instance.getLong("final_click_time")
        // The day rollover is lazy: a count from an earlier day is treated as 0 here, and the
        // stored value is only replaced by the write below.
        val isFirstClickToday = !TimeUtil.instance.isSameDay(latestClickTime)
        val clickCount = if (isFirstClickToday) 0 else currentClick
        val newClickCount = clickCount + 1
        val currentTime = System.currentTimeMillis()
        Logger.instance.log("addClickCount --- click count: $newClickCount, time: ${TimeUtil.instance.format(currentTime)}")
        CacheStore.instance.putInt("today_click_count", newClickCount)
        CacheStore.instance.putLong("final_click_time", currentTime)
    }

    /**
     * 获取今天的总展示次数
     * @return 今天的展示次数
     */
    fun getShowCount() : Long {
        // config_cd is the last show time written by recordShow; a total whose last show was not
        // today counts as 0.
        val latestShow = CacheStore.instance.getLong("config_cd")
        val currentShow = CacheStore.instance.getLong("config_max")
        val isFirstShowToday = !TimeUtil.instance.isSameDay(latestShow)
        return if (isFirstShowToday) 0 else currentShow
    }

    /**
     * 今天的广告点击次数和点击率是否已经达到设置的阈值
     * @return `true` 表示已经到达阈值，`false` 则没有达到阈值
     */
    fun isCtrLimitReached() : Boolean {
        val configReader = getConfig("ad_ctr_control", "ad_ctr_control_value")
        val configClicks = configReader.getInt("clicks")
        // A clicks threshold of 0, including a missing key, turns this limit off.
        if (configClicks == 0) return false

        val configer = configReader.getDouble("ctr")
        val currentShow = getShowCount()
        val latestClicks = getTodayClickCount()
        // Multiplying by 1.0f forces floating-point division. Example: 3 clicks and 40 shows gives
        // 0.075. With no show today the CTR is 0 rather than infinity.
        val currentCtr = if (currentShow == 0L) 0f else (latestClicks * 1.0f) / currentShow
        // Both limits must be met. Example: clicks 5 and ctr 0.1 with 4 clicks over 20 shows gives
        // a CTR of 0.2, but 4 < 5, so the result is false.
        return if (latestClicks >= configClicks && currentCtr >= configer) {
            Logger.instance.log("showCount: $currentShow, clickCount: $latestClicks, ctr: $currentCtr, configClick: $configClicks, configCtr: $configer")
            true
        } else false
    }

    /**
     * 获取今天的广告点击次数
     * @return 今天的广告点击次数
     */
    fun getTodayClickCount() : Int {
        val currentClickCount = CacheStore.instance.getInt("today_click_count")
        val latestClicks = CacheStore.instance.getLong("final_click_time")
        // Uses the same lazy day check as addClickCount, without writing anything.
        val isFirstClickToday = !TimeUtil.instance.isSameDay(latestClicks)
        val clickCount = if (isFirstClickToday) 0 else currentClickCount
        return clickCount
    }

    /**
     * 是否应该跳过总展示冷却
     * @return 是否应该跳过总展示冷却
     */
    fun isSkipMasterCd(placementId: String?) : Boolean {
        val configReader = getConfig("app_ad_control", placementId)
        // As with skip_master_max, only the exact value 1 skips; a missing key reads as 0.
        return configReader.getInt("skip_master_cd", 0) == 1
    }
    /**
     * 增加总展示次数
     * @param placementId 广告展示位，用于统计当前展示位展示次数
     */
    fun recordShow(placementId: String) {
        val currentTime = System.currentTimeMillis()
        // Both timestamps are stored with the same time, which later drives the global and
        // placement cooldowns and the daily resets.
        CacheStore.instance.putLong("${placementId}_cd", currentTime)
        CacheStore.instance.putLong("config_cd", currentTime)
        val currentSum = CacheStore.instance.getLong("config_max", 0)
        CacheStore.instance.putLong("config_max", currentSum + 1)
        val currentMaxOne = CacheStore.instance.getLong("${placementId}_max", 0)
        CacheStore.instance.putLong("${placementId}_max", currentMaxOne + 1)
        // Clearing the frequency counter makes it count only the attempts made since the last
        // show.
        CacheStore.instance.putLong("${placementId}_fre", 0)
    }

    /**
     * 增加插页的展示频次
     * @param placementId 广告展示位，用于统计当前展示位展示次数
     */
    fun recordFrequency(placementId: String) {
        // Persists one increment; canShowSub compares this stored value, plus one if needFrequency
        // is set, against the fre limit.
        val currentFre = CacheStore.instance.getLong("${placementId}_fre", 0)
        CacheStore.instance.putLong("${placementId}_fre", currentFre + 1)
    }

    /**
     * 检查总展示次数和全局冷却
     */
    fun checkMasterCooldown(placementId : String?, from: String?): Boolean {
        // If no show has been recorded, the default is the current time, so elapsed time is about
        // 0. After resetCounters the stored value is 0L, which the check below treats as
        // passed.
        val lastShowTime = CacheStore.instance.getLong("config_cd", System.currentTimeMillis())
        val currentSum = CacheStore.instance.getLong("config_max", 0)
        val currentTime = System.currentTimeMillis()
        val cooldownMillis = cdSeconds * 1000
        // The cap uses the maxShowCount set by the latest loadConfig; a count at or above it
        // blocks unless skip_master_max is 1.
        if (currentSum >= maxShowCount && !isSkipMasterMax(placementId)) {
            if (!from.isNullOrEmpty()) {
                EventReporter.instance.report(from, "block", placementId, "master_max")
            }
            Logger.instance.log("master_max block --- config:${maxShowCount}, current: $currentSum")
            return false
        }

        // Example: cdSeconds 120 and a last show 90 s ago give 90000 < 120000, so the cooldown has
        // not passed.
        val cooldownPassed = (currentTime - lastShowTime) >= cooldownMillis || lastShowTime == 0L

        // A running cooldown blocks only when the placement has not set skip_master_cd to 1.
        if (!cooldownPassed && !isSkipMasterCd(placementId)) {
            if (!from.isNullOrEmpty()) {
                EventReporter.instance.report(from, "block", placementId, "master_cd")
            }
            Logger.instance.log("master_cd block --- configCd:${cdSeconds}, lastShow:${TimeUtil.instance.format(lastShowTime)}")
            return false
        }
        return true
    }

    /**
     * Runs daily resets. AD_CONFIG_TIME marks the day of the last global reset, while each
     * placement resets by its own last show time. The frequency counter is not touched here, and a
     * null id makes the string template build keys starting with "null".
     */
    fun resetCounters(placementId: String?) {
        // 重置总展示次数（每日重置）
        val configTime = CacheStore.instance.getLong("AD_CONFIG_TIME", 0)
        val currentTime = System.currentTimeMillis()
        if (!TimeUtil.instance.isSameDay(configTime)) {
            CacheStore.instance.putLong("AD_CONFIG_TIME", currentTime)
            CacheStore.instance.putLong("config_cd", 0L)
            CacheStore.instance.putLong("config_max", 0L)
        }

        // 重置单个广告位次数（每日重置）
        val lastSingleTime = CacheStore.instance.getLong("${placementId}_cd", 0)
        // A placement whose last show was not today, or that never showed, gets its count and
        // timestamp set to 0.
        if (!TimeUtil.instance.isSameDay(lastSingleTime)) {
            CacheStore.instance.putLong("${placementId}_max", 0L)
            CacheStore.instance.putLong("${placementId}_cd", 0L)
        }
    }

    fun isNewUser(): Boolean {
        // A missing first-use time defaults to now, so a user with no stored value counts as new.
        val createTime = CacheStore.instance.getLong("CONFIG_FIRST_TIME", System.currentTimeMillis())
        // Example: with the default day limit of 1, a user is new only while daysBetween returns
        // 0.
        return TimeUtil.instance.daysBetween(createTime) < getConfig("app_ad_control", "is_new_duration").getInt("day", 1)
    }

    /**
     * 加载广告配置
     * 该方法会根据当前用户是否为新用户选择对应的广告展示限制参数。
     *
     * 处理逻辑：
     * 1. 通过 [isNewUser] 判断用户是否为新用户。
     * 2. 选择不同的展示限制值 [maxShowCount] 和冷却时间 [cdSeconds]。
     * 3. 传入展示位时重置每日计数。
     */
    fun loadConfig(placementId: String? = null) {
        // The global limits always come from the app_interstitial section, whatever placement is
        // passed, with defaults of 3 shows and 120 s.
        val configReader = getConfig("app_ad_control", "app_interstitial")
        if (isNewUser()) {
            maxShowCount = configReader.getLong("max_new", 3L)
            cdSeconds = configReader.getLong("cd_new", 120L)
        } else {
            maxShowCount = configReader.getLong("max_old", 3L)
            cdSeconds = configReader.getLong("cd_old", 120L)
        }
        // Called without a placement, no counters are reset.
        if (placementId != null) {
            resetCounters(placementId)
        }
    }
    /**
     * 是否超过最大展示次数
     */
    fun isMoreThanMaxCount(): Boolean {
        // No placement is passed, so nothing is reset; getShowCount's day check counts an earlier
        // day's total as 0.
        loadConfig()
        val showCount = getShowCount()
        Logger.instance.log("isMoreThanMaxCount --- configMax: $maxShowCount, showCount: $showCount")
        return showCount >= maxShowCount
    }

    fun getConfig(section: String?, key: String?) : ConfigReader {
        // A null section or key is passed on as an empty string.
        return ConfigReader(AdConfigRegistry.getPreferences(section.orEmpty(), key.orEmpty()))
    }

    /**
     * Wraps one remote config section and adds a default value to each getter.
     */
    class ConfigReader(val config: RemoteConfigSection) {
        fun getBoolean(key: String, defValue: Boolean = false): Boolean {
            return config.getBoolean(key, defValue)
        }

        fun getDouble(key: String, defValue: Double = 0.0): Double {
            return config.getDouble(key, defValue)
        }

        fun getInt(key: String, defValue: Int = 0): Int {
            return config.getInt(key, defValue)
        }

        fun getLong(key: String, defValue: Long = 0): Long {
            return config.getLong(key, defValue)
        }

        fun getString(key: String, default: String = ""): String {
            // A null result from the section falls back to the default, so callers never get null.
            return config.getString(key, default) ?: default
        }
    }
}
