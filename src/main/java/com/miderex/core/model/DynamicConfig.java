package com.miderex.core.model;

import android.content.Context;

import com.miderex.core.util.Utils;

import h.a0.d.Intrinsics;
import h.d0.c;

import java.io.File;

/**
 * 动态配置：对于那些会重复变更的配置，统一放到这个类中
 */
public final class DynamicConfig {

    public static final DynamicConfig INSTANCE = new DynamicConfig();
    /**
     * Each port is a fixed base plus a random offset from c.b_3.b(700), so every process start
     * picks new ports; a socks5 port falls in 1300 plus that offset, for example 1300 + 250 =
     * 1550. Read ports through the getters, never cache them across a restart.
     */
    public static Config currentConfig = new Config(
        "127.0.0.1",
        1300 + c.b_3.b(700),
        "127.0.0.1",
        5300 + c.b_3.b(700),
        "10.20.233.1",
        "172.19.0.1",
        "10.20.211.1",
        "127.0.0.1",
        1893 + c.b_3.b(700)
    );
    /**
     * These four files are created lazily on first request and then reused; once set, later calls
     * ignore the context passed in.
     */
    public static File protectFile = null;
    public static File analyseFile = null;
    public static File fdFetchFile = null;
    public static File googleAdsFile = null;

    /**
     * Every file below lives in this directory, so it must be the same for all callers in the
     * process.
     */
    public final File getProcessWorkingDir(final Context context) {
        Intrinsics.c(context, "context");
        return Utils.INSTANCE.dir(context);
    }

    public final int getLocalDnsPort() {
        return currentConfig.getLocalDnsPort();
    }

    public final String getLocalDnsAddress() {
        return currentConfig.getLocalDnsAddress();
    }

    public final int getLocalSocks5Port() {
        return currentConfig.getLocalSocks5Port();
    }

    public final String getLocalSocks5Address() {
        return currentConfig.getLocalSocks5Address();
    }

    public final int getLocalUSSocks5Port() {
        return currentConfig.getLocalUSSocks5Port();
    }

    public final String getLocalUSSocks5Address() {
        return currentConfig.getLocalUSSocks5Address();
    }

    public final String getVpnDnsAddress() {
        return currentConfig.getVpnDnsAddress();
    }

    public final String getVpnNormalAddress() {
        return currentConfig.getVpnNormalAddress();
    }

    public final String getTun2SocksAddress() {
        return currentConfig.getTunAddress();
    }

    public final File getProtectFile(final Context context) {
        Intrinsics.c(context, "context");
        // Double-checked creation under the class lock; the fields are not volatile, so a thread
        // may still see null and enter the lock, which only costs a second check.
        if (INSTANCE.protectFile == null) {
            synchronized (DynamicConfig.class) {
                if (INSTANCE.protectFile == null) {
                    INSTANCE.protectFile = new File(Utils.INSTANCE.dir(context), "protect_path");
                }
            }
        }
        return INSTANCE.protectFile;
    }

    public final String getProtectPath(final Context context) {
        Intrinsics.c(context, "context");
        return INSTANCE.getProtectFile(context).getAbsolutePath();
    }

    public final File getAnalyseFile(final Context context) {
        Intrinsics.c(context, "context");
        if (INSTANCE.analyseFile == null) {
            synchronized (DynamicConfig.class) {
                if (INSTANCE.analyseFile == null) {
                    INSTANCE.analyseFile = new File(Utils.INSTANCE.dir(context), "analyse");
                }
            }
        }
        return INSTANCE.analyseFile;
    }

    public final String getAnalysePath(final Context context) {
        Intrinsics.c(context, "context");
        return INSTANCE.getAnalyseFile(context).getAbsolutePath();
    }

    /**
     * Unlike the public getters, this one does not check the context for null itself; getFdPath
     * checks it first.
     */
    private File getFdFile(final Context context) {
        if (INSTANCE.fdFetchFile == null) {
            synchronized (DynamicConfig.class) {
                if (INSTANCE.fdFetchFile == null) {
                    INSTANCE.fdFetchFile = new File(Utils.INSTANCE.dir(context), "sock_path");
                }
            }
        }
        return INSTANCE.fdFetchFile;
    }

    public final String getFdPath(final Context context) {
        Intrinsics.c(context, "context");
        return INSTANCE.getFdFile(context).getAbsolutePath();
    }

    /**
     * Stored as "app_packet_path" in the working directory despite the method name.
     */
    public final File getGoogleAdsFile(final Context context) {
        Intrinsics.c(context, "context");
        if (INSTANCE.googleAdsFile == null) {
            synchronized (DynamicConfig.class) {
                if (INSTANCE.googleAdsFile == null) {
                    INSTANCE.googleAdsFile = new File(Utils.INSTANCE.dir(context), "app_packet_path");
                }
            }
        }
        return INSTANCE.googleAdsFile;
    }

    public final String getGoogleAdsPath(final Context context) {
        Intrinsics.c(context, "context");
        return INSTANCE.getGoogleAdsFile(context).getAbsolutePath();
    }

}
