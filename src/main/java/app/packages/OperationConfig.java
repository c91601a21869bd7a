/*
 * Holds two JSON-text settings read through BaseAdManager under the fun_operation group, keyed
 * applist_op and recommend_op. The static block builds the property references, creates INSTANCE,
 * and then creates the delegates. Each getter casts its delegate's value to String.
 */
package app.packages;

import app.base.BaseAdManager;

import kotlin.jvm.internal.PropertyReference1Impl;
import kotlin.jvm.internal.Reflection;

import kotlin.reflect.KProperty;

public final class OperationConfig extends BaseAdManager {
    public static final KProperty[] properties;
    public static final kotlin.properties.ReadOnlyProperty appListJsonStr;
    public static final OperationConfig INSTANCE;
    public static final kotlin.properties.ReadOnlyProperty recommendJsonStr;

    static {
        KProperty[] refs = new KProperty[2];
        PropertyReference1Impl appListRef = new PropertyReference1Impl(OperationConfig.class, "appListJsonStr", "getAppListJsonStr()Ljava/lang/String;", 0);
        Reflection.property1(appListRef);
        refs[0] = appListRef;
        PropertyReference1Impl recommendRef = new PropertyReference1Impl(OperationConfig.class, "recommendJsonStr", "getRecommendJsonStr()Ljava/lang/String;", 0);
        Reflection.property1(recommendRef);
        refs[1] = recommendRef;
        properties = refs;
        OperationConfig operationConfig = new OperationConfig();
        INSTANCE = operationConfig;
        // The "[]" literal is an empty JSON array. AppRecommendManager.parseAppRecommendList turns
        // such text into an empty list.
        appListJsonStr = operationConfig.configValue("applist_op", "[]");
        recommendJsonStr = INSTANCE.configValue("recommend_op", "[]");
    }

    public OperationConfig() {
        super("fun_operation", null, 2, null);
    }

    public final String getAppListJsonStr() {
        // properties[0] pairs with appListJsonStr and properties[1] with recommendJsonStr. The
        // order in the static block must match.
        return (String) appListJsonStr.getValue(this, properties[0]);
    }

    public final String getRecommendJsonStr() {
        return (String) recommendJsonStr.getValue(this, properties[1]);
    }
}
