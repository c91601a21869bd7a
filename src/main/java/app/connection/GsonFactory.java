/*
 * Builds two lazily created Gson instances, a plain one and one with custom adapters; the
 * Companion hands them out, and getGson returns the adapted one. The adapted Gson accepts booleans
 * sent as strings or numbers. It also post-processes server lists: it parses the raw JSON with the
 * plain Gson, marks premium cities, and flattens every city in the normal, premium and ads lists
 * into one entry per server. The server adapter holds the plain Gson it is given, so building the
 * adapted Gson also builds the plain one.
 */
package app.connection;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonDeserializationContext;
import com.google.gson.JsonDeserializer;
import com.google.gson.JsonElement;
import com.google.gson.reflect.TypeToken;
import com.miderex.core.util.NoLog;
import com.miderex.sdk.connection.model.AllServers2;
import com.miderex.sdk.connection.model.CityWithOneServerVo;
import com.miderex.sdk.connection.model.ServersList;

import kotlin.Lazy;
import kotlin.LazyKt;
import kotlin.collections.CollectionsKt;

import java.lang.reflect.Type;
import java.util.ArrayList;
import java.util.Collection;

public final class GsonFactory {
    public static final Companion companion = new Companion();
    public static final Lazy<Gson> plainGsonLazy = LazyKt.lazy(() -> new Gson());
    /**
     * Built on the first use of getGson; creating it also creates the plain Gson through the
     * Companion.
     */
    public static final Lazy<Gson> adaptedGsonLazy = LazyKt.lazy(() -> new GsonBuilder()
            .registerTypeAdapter(boolean.class, new BooleanDeserializer())
            .registerTypeAdapter(AllServers2.class, new AllServersDeserializer(companion.getPlainGson()))
            .create());

    // Accepts "true"/"false" as well as 1/0
    public static final class BooleanDeserializer implements JsonDeserializer<Boolean> {
        @Override
        public Boolean deserialize(JsonElement json, Type typeOfT, JsonDeserializationContext context) {
            // str stays null when the element cannot be read as a string, such as an object or an
            // array. The exception is swallowed so the numeric check below still runs.
            String str = null;
            try {
                str = json.getAsString();
            } catch (Exception ignored) {
            }
            if ("false".equals(str)) {
                return Boolean.FALSE;
            }
            if ("true".equals(str)) {
                return Boolean.TRUE;
            }
            Integer number = null;
            try {
                number = json.getAsInt();
            } catch (Exception ignored) {
            }
            // Only 0 and 1 map to FALSE and TRUE; any other number, or a value that cannot be
            // read, returns null. Example: "1" is neither "true" nor "false", then getAsInt reads
            // 1, giving TRUE. Both 2 and "yes" give null.
            if (number == null || number.intValue() != 0) {
                if (number == null || number.intValue() != 1) {
                    return null;
                }
                return Boolean.TRUE;
            }
            return Boolean.FALSE;
        }
    }

    public static final class AllServersDeserializer implements JsonDeserializer<AllServers2> {
        public final Gson gson;

        public AllServersDeserializer(Gson original) {
            this.gson = original;
        }

        @Override
        public AllServers2 deserialize(JsonElement json, Type typeOfT, JsonDeserializationContext context) {
            // Parsed with the plain Gson so this adapter is not entered again
            AllServers2 servers = this.gson.fromJson(json.toString(), new TypeToken<AllServers2>() {
            }.getType());
            // A null parse result, such as from JSON null, returns null without building anything.
            if (servers != null) {
                Iterable<CityWithOneServerVo> premiumServers = servers.getPremiumServers();
                if (premiumServers != null) {
                    // Flags are set before flattening, so every entry expanded from the premium
                    // list carries premium true. Normal and ads entries keep whatever isPremium
                    // was parsed.
                    for (CityWithOneServerVo vo : premiumServers) {
                        vo.setPremium(true);
                    }
                }
                // Each city is split into one entry per server
                Iterable<CityWithOneServerVo> normalServers = servers.getNormalServers();
                ArrayList<CityWithOneServerVo> normalList;
                // A missing list stays null in the result rather than becoming empty, while a city
                // with no servers contributes no entries. Example: city A with servers s1 and s2
                // plus city B with none yields [A/s1, A/s2].
                if (normalServers != null) {
                    normalList = new ArrayList<>();
                    for (CityWithOneServerVo vo : normalServers) {
                        Iterable<ServersList.Server> serversList = vo.getServersList();
                        Collection<CityWithOneServerVo> expanded;
                        if (serversList != null) {
                            // collectionSizeOrDefault presizes to the list size, or to 10 when the
                            // iterable is not a Collection.
                            expanded = new ArrayList<>(CollectionsKt.collectionSizeOrDefault(serversList, 10));
                            for (ServersList.Server server : serversList) {
                                CityWithOneServerVo single = new CityWithOneServerVo(vo.getCityId(),
                                        CollectionsKt.listOf(new ServersList.Server[]{server}),
                                        vo.getCityName(), vo.getNation(), vo.getAbbreviation(),
                                        vo.getSpeedTestFilePath(), vo.isPremium());
                                expanded.add(single);
                            }
                        } else {
                            expanded = CollectionsKt.emptyList();
                        }
                        CollectionsKt.addAll(normalList, expanded);
                    }
                } else {
                    normalList = null;
                }
                // Premium and ads lists are flattened the same way as the normal list, each copy
                // keeping the city fields and holding a single server.
                Iterable<CityWithOneServerVo> premiumServersAgain = servers.getPremiumServers();
                ArrayList<CityWithOneServerVo> premiumList;
                if (premiumServersAgain != null) {
                    premiumList = new ArrayList<>();
                    for (CityWithOneServerVo vo : premiumServersAgain) {
                        Iterable<ServersList.Server> serversList = vo.getServersList();
                        Collection<CityWithOneServerVo> expanded;
                        if (serversList != null) {
                            expanded = new ArrayList<>(CollectionsKt.collectionSizeOrDefault(serversList, 10));
                            for (ServersList.Server server : serversList) {
                                expanded.add(new CityWithOneServerVo(vo.getCityId(),
                                        CollectionsKt.listOf(new ServersList.Server[]{server}), vo.getCityName(),
                                        vo.getNation(), vo.getAbbreviation(), vo.getSpeedTestFilePath(),
                                        vo.isPremium()));
                            }
                        } else {
                            expanded = CollectionsKt.emptyList();
                        }
                        CollectionsKt.addAll(premiumList, expanded);
                    }
                } else {
                    premiumList = null;
                }
                Iterable<CityWithOneServerVo> adsServers = servers.getAdsServers();
                ArrayList<CityWithOneServerVo> adsList;
                if (adsServers != null) {
                    adsList = new ArrayList<>();
                    for (CityWithOneServerVo vo : adsServers) {
                        Iterable<ServersList.Server> serversList = vo.getServersList();
                        Collection<CityWithOneServerVo> expanded;
                        if (serversList != null) {
                            expanded = new ArrayList<>(CollectionsKt.collectionSizeOrDefault(serversList, 10));
                            for (ServersList.Server server : serversList) {
                                expanded.add(new CityWithOneServerVo(vo.getCityId(),
                                        CollectionsKt.listOf(new ServersList.Server[]{server}), vo.getCityName(),
                                        vo.getNation(), vo.getAbbreviation(), vo.getSpeedTestFilePath(),
                                        vo.isPremium()));
                            }
                        } else {
                            expanded = CollectionsKt.emptyList();
                        }
                        CollectionsKt.addAll(adsList, expanded);
                    }
                } else {
                    adsList = null;
                }
                // Code, port, mcc and time are copied unchanged; only the three lists are replaced
                // by the flattened ones.
                AllServers2 result = new AllServers2(servers.getCode(), servers.getPort(), normalList, premiumList,
                        adsList, servers.getMcc(), servers.getTime());
                NoLog.e("gson", () -> "infinite loop? allServers2=" + result);
                return result;
            }
            return null;
        }
    }

    /**
     * getGson and getGsonWithAdapters return the same shared adapted instance, and getPlainGson
     * returns the one without custom adapters.
     */
    public static final class Companion {
        public final Gson getGson() {
            return this.getGsonWithAdapters();
        }

        public final Gson getGsonWithAdapters() {
            return GsonFactory.adaptedGsonLazy.getValue();
        }

        public final Gson getPlainGson() {
            return GsonFactory.plainGsonLazy.getValue();
        }
    }
}
