package app.config;

import com.google.gson.reflect.TypeToken;

import java.util.HashMap;
import java.util.List;

// Dùng để parse Map<String, List<Int>>
public final class StringIntListMapToken extends TypeToken<HashMap<String, List<? extends Integer>>> {
}
