/*
 * Supplies the turntable module's configuration. Each getter and setter for coins, spin counts,
 * user id and timestamps passes straight to the TurntableConfig default implementations with this
 * object. How those values are stored is therefore decided there. Only four string values are
 * fixed in this class: the app name, the server base URL, and the native and rewarded ad placement
 * keys.
 */
package app.turntable;

import sdk.turntable.TurntableConfig;

import org.jetbrains.annotations.NotNull;

/**
 * Holds no fields of its own. TurntableFeature.getConfig creates a fresh instance on each call,
 * and every instance behaves the same.
 */
public final class SpinRewardConfig implements TurntableConfig {
    @Override
    public int getCoins() {
        return TurntableConfig.DefaultImpls.getCoins(this);
    }

    @Override
    public void setLastResetTime(long time) {
        TurntableConfig.DefaultImpls.setLastResetTime(this, time);
    }

    @Override
    public int getSpinCount() {
        return TurntableConfig.DefaultImpls.getSpinCount(this);
    }

    @Override
    public long getLastSpinTime() {
        return TurntableConfig.DefaultImpls.getLastSpinTime(this);
    }

    @Override
    public int getFreeSpinCount() {
        return TurntableConfig.DefaultImpls.getFreeSpinCount(this);
    }

    @Override
    public String getUserId() {
        return TurntableConfig.DefaultImpls.getUserId(this);
    }

    @Override
    public long getLastResetTime() {
        return TurntableConfig.DefaultImpls.getLastResetTime(this);
    }

    @Override
    public int getAdSpinCount() {
        return TurntableConfig.DefaultImpls.getAdSpinCount(this);
    }

    @Override
    public long getLastRewardTime() {
        return TurntableConfig.DefaultImpls.getLastRewardTime(this);
    }

    @Override
    public void setCoins(int value) {
        TurntableConfig.DefaultImpls.setCoins(this, value);
    }

    @Override
    public void setSpinCount(int value) {
        TurntableConfig.DefaultImpls.setSpinCount(this, value);
    }

    @Override
    public void setFreeSpinCount(int value) {
        TurntableConfig.DefaultImpls.setFreeSpinCount(this, value);
    }

    @Override
    public void setAdSpinCount(int value) {
        TurntableConfig.DefaultImpls.setAdSpinCount(this, value);
    }

    @Override
    public void setLastSpinTime(long time) {
        TurntableConfig.DefaultImpls.setLastSpinTime(this, time);
    }

    @Override
    public void setLastRewardTime(long time) {
        TurntableConfig.DefaultImpls.setLastRewardTime(this, time);
    }

    @Override
    @NotNull
    public String getAppName() {
        return "norderel";
    }

    @Override
    @NotNull
    public String getBaseUrl() {
        return "https://api.vpn-test.example";
    }

    @Override
    @NotNull
    public String getNativeAdPlacement() {
        return "spin_reward_native";
    }

    @Override
    @NotNull
    public String getRewardAdPlacement() {
        // The native and rewarded ads use separate placement keys; the rewarded one is shared with
        // the premium-use reward placement.
        return "premium_use_reward";
    }
}
