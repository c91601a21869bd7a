package app.config

import app.connection.AppPrefs

/**
 * Defaults the SDK starts from before a server list was fetched.
 */
object ConfigDefaults {
    /**
     * A getter returning the object itself, for callers that go through instance.
     */
    val instance: ConfigDefaults
        get() = this

    // The bundled server list, in the same encrypted form as a fetched one. None is bundled:
    // the fetched list serves.
    const val keyForPackage: String = ""

    // Regions (SIM mcc, locale country) the region check looks for; none are listed.
    val mccCodes: List<String> = emptyList()
    /**
     * Both lists are empty, so a region check against them finds no match.
     */
    val countryCodes: List<String> = emptyList()

    // mcc -> city ids, as the last fetched server list gave it.
    val categoryMap: Map<String, List<Int>>
        get() = AppPrefs.getLastMccList() ?: emptyMap()
}
