/*
 * Holds the parameters for one connection attempt as a Gson-serialisable bean and builds them
 * through the nested Builder. The with* methods fill one ConnectionConfig. build then stamps in
 * the strategy, checks that strategies 3 and 4 have the city or nation they need, and stores the
 * result in AppConfigStore before returning it. Fields keep their defaults unless a with* method
 * sets them.
 */
package com.miderex.sdk.connection;

import androidx.annotation.Keep;

import com.google.gson.annotations.SerializedName;
import com.miderex.sdk.connection.model.AllServers2;
import com.miderex.sdk.exposed.model.Server;

import app.connection.AppConfigStore;

import kotlin.jvm.internal.Intrinsics;

import java.util.Collection;

/**
 * 启动单次连接参数配置
 */
@Keep
public final class ConnectionConfig {
    public static final class Builder {
        /**
         * One instance per builder: every with* call and build mutate and return this same object,
         * so building twice hands back and stores the same config.
         */
        public final ConnectionConfig config = new ConnectionConfig();
        public final int strategy;

        /**
         * The strategy is fixed here and only copied into the config at build time, so the
         * config's default of 1 holds until then.
         */
        public Builder(final int strategy) {
            this.strategy = strategy;
        }

        public final Builder withPremium(boolean withPremium) {
            // Premium is recorded only when AppConfigStore has servers with a non-empty premium
            // list; otherwise the call is ignored and isPremium keeps its false default, even for
            // withPremium(true).
            AllServers2 servers = AppConfigStore.INSTANCE.getServers();
            Collection<?> premiumServers = servers == null ? null : servers.getPremiumServers();
            boolean canSupportPremium = premiumServers != null && !premiumServers.isEmpty();
            if (canSupportPremium) {
                config.setPremium(withPremium);
            }
            return this;
        }

        public final Builder withRates(float drop, float error, float tcpFail) {
            config.setDropRate(drop);
            config.setErrorRate(error);
            config.setTcpFailRate(tcpFail);
            return this;
        }

        public final Builder withCity(Server server) {
            Intrinsics.checkNotNullParameter(server, "server");
            config.setCityId(server.getCityId());
            return this;
        }

        public final Builder withNation(String nationAbbreviation) {
            Intrinsics.checkNotNullParameter(nationAbbreviation, "nationAbbreviation");
            // Only the length is checked: "US" is stored, while "USA" or "" throws
            // IllegalArgumentException and leaves the config unchanged.
            if (nationAbbreviation.length() == 2) {
                config.setNationCode(nationAbbreviation);
            } else {
                throw new IllegalArgumentException("nation abbreviation code must be 2 letters");
            }
            return this;
        }

        public final ConnectionConfig build() {
            config.setConnectStrategy(strategy);
            // Strategy 4 needs a non-empty nation code from withNation and strategy 3 needs a city
            // id from withCity; other strategies are not checked.
            if (strategy == 4) {
                String nationCode = config.getNationCode();
                boolean isEmpty = nationCode == null || nationCode.length() == 0;
                if (isEmpty) {
                    throw new IllegalArgumentException("please call Builder.country() first!");
                }
            }
            if (strategy == 3 && config.getCityId() == null) {
                throw new IllegalArgumentException("please call Builder.city() first!");
            }
            // Saving happens only after the checks pass, so a failed build never reaches
            // setConnectionConfig.
            AppConfigStore.INSTANCE.setConnectionConfig(config);
            return config;
        }
    }

    @SerializedName(value = "isPremium")
    public boolean isPremium;
    /**
     * The three rates default to 0.95, 0.15 and 0.95 and are replaced together by withRates.
     */
    @SerializedName(value = "dropRate")
    public float dropRate = 0.95f;
    @SerializedName(value = "errorRate")
    public float errorRate = 0.15f;
    @SerializedName(value = "tcpFailRate")
    public float tcpFailRate = 0.95f;
    @SerializedName(value = "cityId")
    public Integer cityId;
    @SerializedName(value = "nation")
    public String nationCode;
    @SerializedName(value = "strategy")
    public int connectStrategy = 1;

    public ConnectionConfig(){}

    public final boolean isPremium() {
        return isPremium;
    }

    public final float getDropRate() {
        return dropRate;
    }

    public final float getErrorRate() {
        return errorRate;
    }

    public final Integer getCityId() {
        return cityId;
    }

    public final float getTcpFailRate() {
        return tcpFailRate;
    }

    public final String getNationCode() {
        return nationCode;
    }

    public final int getConnectStrategy() {
        return connectStrategy;
    }

    public final void setPremium(boolean premium) {
        isPremium = premium;
    }

    public final void setCityId(Integer cityId) {
        this.cityId = cityId;
    }

    public final void setConnectStrategy(int connectStrategy) {
        this.connectStrategy = connectStrategy;
    }

    public final void setDropRate(float dropRate) {
        this.dropRate = dropRate;
    }

    public final void setErrorRate(float errorRate) {
        this.errorRate = errorRate;
    }

    public final void setNationCode(String nationCode) {
        this.nationCode = nationCode;
    }

    public final void setTcpFailRate(float tcpFailRate) {
        this.tcpFailRate = tcpFailRate;
    }


}
