// Stand-in for the maker's app.core.common.util.json: an object as JSON, with Gson.
package app.core.common.util.json

import com.google.gson.Gson

fun Any.toJson(): String = Gson().toJson(this)
