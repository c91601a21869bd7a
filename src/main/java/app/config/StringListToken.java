/*
 * Gson type token for reading a JSON array as a list of strings.
 */
package app.config;

import com.google.gson.reflect.TypeToken;

import java.util.List;

public final class StringListToken extends TypeToken<List<? extends String>> {
}
