/*
 * Supplies the initial value for AppRecommendManager's lazy downloading list. It returns a new,
 * empty, mutable list of app names when the lazy value is first read.
 */
package app.packages;

import kotlin.collections.CollectionsKt;
import kotlin.jvm.functions.Function0;
import kotlin.jvm.internal.Lambda;

import java.util.Collection;
import java.util.List;

public final class DownloadingAppsFactory extends Lambda<List<String>> implements Function0<List<String>> {
    public static final DownloadingAppsFactory INSTANCE = new DownloadingAppsFactory();

    public DownloadingAppsFactory() {
        super(0);
    }

    @Override
    public final List<String> invoke() {
        return CollectionsKt.toMutableList((Collection) CollectionsKt.emptyList());
    }
}
