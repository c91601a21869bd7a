package app.packages;

import app.config.BaseRemoteConfig;

import h.a0.d.s;
import h.a0.d.z;

import kotlin.reflect.KProperty;

public final class OperationConfig extends BaseRemoteConfig {
    public static final KProperty[] properties;
    public static final h.c0.a appListJsonStr;
    public static final OperationConfig INSTANCE;
    public static final h.c0.a recommendJsonStr;

    static {
        KProperty[] refs = new KProperty[2];
        s appListRef = new s(OperationConfig.class, "appListJsonStr", "getAppListJsonStr()Ljava/lang/String;", 0);
        z.a(appListRef);
        refs[0] = appListRef;
        s recommendRef = new s(OperationConfig.class, "recommendJsonStr", "getRecommendJsonStr()Ljava/lang/String;", 0);
        z.a(recommendRef);
        refs[1] = recommendRef;
        properties = refs;
        OperationConfig operationConfig = new OperationConfig();
        INSTANCE = operationConfig;
        appListJsonStr = operationConfig.configValue("applist_op", "[]");
        recommendJsonStr = INSTANCE.configValue("recommend_op", "[]");
    }

    public OperationConfig() {
        super("fun_operation", null, 2, null);
    }

    public final String getAppListJsonStr() {
        return (String) appListJsonStr.a(this, properties[0]);
    }

    public final String getRecommendJsonStr() {
        return (String) recommendJsonStr.a(this, properties[1]);
    }
}
