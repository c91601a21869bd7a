package app.config;

import com.google.gson.reflect.TypeToken;

import java.util.List;

// Dùng để parse List<Int>
public final class IntListToken extends TypeToken<List<? extends Integer>> {
}
