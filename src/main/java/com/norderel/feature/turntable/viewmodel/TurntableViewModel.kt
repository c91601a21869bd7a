/*
 * Runs a prize wheel and its rewards: it picks where each spin stops, turns that into rotation
 * angles, and tracks daily spins, bonus spins, a sign-in streak, credits and invite rewards. The
 * first spins stop at scripted positions from rewardConfig; after that the stop is a weighted
 * random pick from wheelConfig. Counters are kept in `credit` and Prefs and pushed to the UI
 * through the LiveData fields. The lifetime "total_rotate_count" drives both the scripted stops
 * and the lucky-bag cadence, so recordRotate must run after each spin for later spins to advance.
 */
package com.norderel.feature.turntable.viewmodel

import androidx.lifecycle.MutableLiveData
import androidx.lifecycle.ViewModel
import androidx.lifecycle.liveData
import app.core.common.util.json.toJson
import app.core.module.account.local.Prefs
import app.core.module.account.local.RemoteConfig
import app.core.module.account.local.RewardState
import app.core.module.account.local.credit
import app.core.module.account.local.isAfterTime
import app.core.module.account.remote.InviteRepository
import app.core.module.util.log.printer.Logger
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/**
 * 控制转盘的逻辑
 */
open class TurntableViewModel : ViewModel() {

    // 转盘转动时长, 默认持续10s
    val rotateDuration by lazy {
        // Milliseconds; getRotationInfo divides it by 1000 as a Long, so the default 10000 gives
        // 10 full turns plus 2.
        RemoteConfig("rotate_info").getLong("rotate_duration", 10000L)
    }
    // 转盘每个位置对应的奖励
    private val rewardInfo = listOf(500, 10, 100, 30, 200, 50, 0, 20)

    /**
     * Each entry is a wheel index used for one of the first spins, so the default makes the first
     * spin stop on index 2 (reward 100). Entries that don't parse become 1.
     */
    private val rewardConfig by lazy {
        // 前几次旋转固定停留的位置
        RemoteConfig("switch").getString("new_user_coins", "2,5,7,2,3")
            .split(",").map {
                it.toIntOrNull() ?: 1
            }.also {
                Logger.log("TurntableViewModel", "rewardConfig = $it")
            }
    }

    // 转盘每个位置的概率(百分比)
    private val wheelConfig by lazy {
        // Weights should add up to about 100. Any list that doesn't have exactly 8 values falls
        // back to the built-in weights, and entries that don't parse count as 0.
        val prize = RemoteConfig("probability").getString("probability_value")
            .split(",").map {
                it.toFloatOrNull() ?: 0f
            }
        (if (prize.isEmpty() || prize.size != 8) listOf(1f, 10f, 17f, 31f, 1f, 30f, 0f, 10f) else prize).also {
            Logger.log("TurntableViewModel", "wheelConfig = $it")
        }
    }

    // 幸运袋配置
    private val luckyBagConfig by lazy {
        // The pair is (offset, interval): with 3,4 spins 3, 7, 11… stop on the lucky bag. A part
        // that doesn't parse becomes 5, and a missing part becomes 3 or 4.
        RemoteConfig("rotate_info").getString("lucky_bag", "3,4")
            .split(",").map {
                it.toIntOrNull() ?: 5
            }.also {
                Logger.log("TurntableViewModel", "rewardConfig = $it")
            }.let {
                val first = it.getOrNull(0) ?: 3
                val second = it.getOrNull(1) ?: 4
                first to second
            }
    }

    // 获取服务器时间: kept as its offset from the local clock, which stands in until a server answers
    var serverTime: Long = 0L
        get() = System.currentTimeMillis() + field
        set(value) {
            // Stores only the gap from the local clock, so the getter keeps moving. If it is set
            // to 1000 when the local time is 900, it later reads 1050 at local 950. Until it is
            // set, it reads the local time.
            field = value - System.currentTimeMillis()
        }

    /**
     * liveData{} returns a MediatorLiveData, so this cast succeeds and lets other methods push
     * values. The block runs once, when the LiveData first becomes active.
     */
    var rotateCountLiveData = liveData<Int> {
        emit(getTodayRotateCount())
    } as MutableLiveData<Int>

    var totalCountLiveData = liveData<Int> {
        emit(getMaxRotateCount())
    } as MutableLiveData<Int>
    var creditsLiveData = liveData<Int> {
        emit(credit.credits)
    } as MutableLiveData<Int>

    /**
     * Emits the stored count first, then asks the server. A null answer ends the work and changes
     * nothing.
     */
    var inviteCountLiveData = liveData<Int> {
        // 获取本地记录
        val lastInvite = credit.inviteCount
        emit(lastInvite)

        withContext<Any?>(Dispatchers.IO) {
            val inviteList = InviteRepository.getInviteList() ?: return@withContext null

            serverTime = inviteList.timestamp
            // 邀请的好友数量有增加
            val lastInvite = credit.inviteCount
            val newInvite = inviteList.invites?.size ?: 0
            Logger.log("TurntableViewModel", "last: $lastInvite, current: $newInvite")
            // Only an increase pays out: a stored 2 and a server count of 5 adds 3000 credits. A
            // lower server count is ignored.
            if (newInvite > lastInvite) {
                withContext(Dispatchers.Main) {
                    // 每有一个好友奖励 1000 和积分
                    addCredits((newInvite - lastInvite) * 1000)
                }
                // 邀请数量设置为服务器记录
                credit.inviteCount = newInvite

                emit(newInvite)
            }

            Logger.log("TurntableViewModel", "getInviteList: ${inviteList.toJson()}")
            return@withContext inviteList
        }
    }

    // 今日签到的天数
    fun getSignDays(): Int {
        val signTime = credit.lastSignTime
        val yesterday = System.currentTimeMillis() - 24 * 60 * 60 * 1000
        // The stored streak counts only if the last sign-in passes isAfterTime with no argument or
        // against the moment 24 hours ago; otherwise the streak reads as 0.
        return if (signTime.isAfterTime() || signTime.isAfterTime(yesterday)) credit.signDays else 0
    }

    // 是否签到完毕
    fun getSignStatus() = credit.lastSignTime.isAfterTime()
    fun signIn() {
        // Builds on getSignDays, so after a broken streak this writes 1.
        credit.signDays = getSignDays() + 1
        credit.lastSignTime = System.currentTimeMillis()
    }

    // 总共的和积分
    fun addCredits(add: Int) {
        credit.credits += add
        // postValue lets this be called from any thread, including the invite coroutine.
        creditsLiveData.postValue(credit.credits)
    }

    // 额外加的旋转次数, 有就拿来满足需求
    private fun getRotateCountExtra() =
        if (Prefs.getLong("extra_rotate_add_time").isAfterTime()) {
            Prefs.getInt("extra_rotate_count", 0)
        } else {
            0
        }

    // 获取今日已旋转的次数
    fun getTodayRotateCount(): Int {
        // The count is never cleared. It reads as 0 once the last spin time stops passing
        // isAfterTime.
        return if (credit.lastRotateTime.isAfterTime()) {
            credit.rotateCount
        } else {
            0
        }
    }

    // 每天最大旋转次数 = 配置的次数 + 额外的旋转次数
    fun getMaxRotateCount(): Int {
        return RemoteConfig("rotate_info").getInt("rotate_max", 15) + getRotateCountExtra()
    }

    // 转盘角度 0 90 180 270 360(0)
    // 不同index 对应 选中的位置 0 1 2 3 4 5 6 7
    // 每相差一个index 角度差45度
    fun getRotationInfo(): Triple<Float, Int, Int> {
        // Returns (total rotation, stop angle, reward). With the defaults, index 2 gives 360*12-90
        // = 4230, 90 and 100.
        val configRotation = getConfigRotation()
        // A scripted value outside 0..7 falls back to the random pick.
        val index = if (configRotation >= 0 && configRotation < wheelConfig.size) {
            // 转盘的index
            configRotation
        } else {
            // 按概率随机选择
            val probability = Math.random() * 100
            var index = 0
            var totalProbability = wheelConfig[0]
            // Adds weights until they exceed the roll. A roll of 25 passes 1 and 11 and stops at
            // 28, which is index 2. If the weights add up to less than the roll, the loop ends on
            // index 7.
            while (totalProbability < probability && index < wheelConfig.size - 1) {
                totalProbability += wheelConfig[++index]
            }
            index
        }
        return Triple(
            360 * (rotateDuration / 1000 + 2) - (index * 45f),
            index * 45,
            rewardInfo[index]
        )
    }

    // 从初始转盘配置的值或者-1
    private fun getConfigRotation(): Int {
        val totalRotate = Prefs.getInt("total_rotate_count", 0)
        // Reads the lifetime count, so the scripted stops run once, not once per day.
        return if (totalRotate < rewardConfig.size) {
            rewardConfig[totalRotate]
        } else {
            -1
        }
    }

    /**
     * 根据转盘旋转角度
     * 不要停在固定角度上
     * 保证下次的起始角度不会因为取余为0, 如果是, 则额外的多加个角度
     * 返回所需要增加的角度, 以及对应的奖励
     * @param currentRotation 需要延长的角度
     */
    fun getTargetAddRotation(currentRotation: Int): Pair<Int, Int> {
        // Returns (extra angle, reward code). The lucky-bag check comes first and applies even
        // during scripted spins.
        val totalRotate = Prefs.getInt("total_rotate_count", 0)
        val tmpTotalRotate = totalRotate + 1

        Logger.log("TurntableViewModel", "totalRotate: $tmpTotalRotate, luckyBagConfig: $luckyBagConfig")
        // 按幸运袋配置的间隔停在幸运袋上
        if ((tmpTotalRotate - luckyBagConfig.first) % luckyBagConfig.second == 0 && RewardState.isLuckyBagEnabled()) {
            return (getActAddRotate(currentRotation + 90)) to 0
        }
        if (totalRotate < rewardConfig.size) {
            return 360 to -1
        } else {
            // 下一轮的角度 % 360 = 0
            return if ((currentRotation + 90) % 360 == 0 && !RewardState.isLuckyBagEnabled()) {
                // For example, 270+90 = 360 hits a multiple of 360, so 270+135 = 405 becomes 45
                // with code 30.
                getActAddRotate(currentRotation + 135) to 30
            } else if (RewardState.shouldSkipReward()) {
                360 to -1
            } else {
                // 90 gives 135; 200 gives 245, which becomes -115.
                getActAddRotate(currentRotation + 45) to 20
            }
        }
    }

    // 将 >180 的角度, 减去360度
    private fun getActAddRotate(currentRotation: Int): Int {
        // Subtracts 360 only once, so inputs up to 540 come out at 180 or below.
        return if (currentRotation > 180) {
            currentRotation - 360
        } else {
            currentRotation
        }
    }

    // 第 X 次旋转
    fun recordRotate() {
        // 每日记录旋转次数和最后一次旋转的时间
        credit.rotateCount = getTodayRotateCount() + 1
        credit.lastRotateTime = System.currentTimeMillis()

        // setValue has to run on the main thread, unlike postValue.
        rotateCountLiveData.setValue(credit.rotateCount)
        // 总共的旋转次数
        Prefs.putInt("total_rotate_count", Prefs.getInt("total_rotate_count", 0) + 1)
    }

    // 获取服务器时间, 获取失败时使用上次得到的服务器时间 (or the local clock)
    suspend fun verifyTime() = withContext(Dispatchers.IO) {
        // Does not update serverTime, so a failed fetch keeps returning the local clock plus the
        // last stored offset.
        InviteRepository.fetchServerTime()?.timestamp ?: serverTime
    }

    fun addExtraRotateCount(count: Int) {
        // Adds to the stored bonus spins only while they are still valid; otherwise the new count
        // replaces them. For example, 2 valid plus 3 gives 5. Resetting the add time extends the
        // whole total.
        var countTmp = count
        if (Prefs.getLong("extra_rotate_add_time").isAfterTime()) {
            countTmp += Prefs.getInt("extra_rotate_count", 0)
        }
        // 额外的旋转次数
        Prefs.putInt("extra_rotate_count", countTmp)
        // 本次额外旋转次数的时间
        Prefs.putLong("extra_rotate_add_time", System.currentTimeMillis())
        // 更新次数
        totalCountLiveData.postValue(getMaxRotateCount())
    }

    companion object {
        const val TAG = "TurntableViewModel"
    }
}
