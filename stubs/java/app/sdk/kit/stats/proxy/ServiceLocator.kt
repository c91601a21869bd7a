// Stand-in for the maker's service locator (app.sdk.kit.stats.proxy; InitHelper names it ads.service): one instance
// per service class, made on first request; an interface or abstract service nobody provides gives null.
package app.sdk.kit.stats.proxy

import java.lang.reflect.Modifier
import java.util.concurrent.ConcurrentHashMap

object ServiceLocator {
    private val services = ConcurrentHashMap<Class<*>, Any>()

    @JvmStatic
    @Suppress("UNCHECKED_CAST")
    fun <T> get(serviceClass: Class<T>): T? {
        if (serviceClass.isInterface || Modifier.isAbstract(serviceClass.modifiers)) return null
        return services.getOrPut(serviceClass) { serviceClass.getDeclaredConstructor().newInstance() as Any } as T
    }
}
