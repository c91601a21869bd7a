/*
 * Supplies the single Gson JsonParser that AppRecommendManager builds lazily on first use and
 * reuses for every parse.
 */
package app.packages;

import com.google.gson.JsonParser;

import kotlin.jvm.functions.Function0;
import kotlin.jvm.internal.Lambda;

public final class JsonParserFactory extends Lambda<JsonParser> implements Function0<JsonParser> {
    public static final JsonParserFactory INSTANCE = new JsonParserFactory();

    public JsonParserFactory() {
        super(0);
    }

    @Override
    public final JsonParser invoke() {
        return new JsonParser();
    }
}
