package com.miderex.core.model

import android.content.Intent
import com.google.gson.Gson
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class ProxyTest {

    @Test
    fun serverConfigJsonBecomesAProxyThatSurvivesTheServiceIntent() {
        val proxy = Gson().fromJson("""{"server":"127.0.0.1","server_port":8388,"password":"secret",
            "method":"chacha20-ietf-poly1305","cityId":7,"obfs":true,"obfsParam":"obfs=http","mtu":1400}""",
            Proxy::class.java)
        proxy.cityFlag = Pair("us", 3)

        val intent = Intent().putParcelableArrayListExtra("proxies", arrayListOf(proxy))
        val parcel = android.os.Parcel.obtain()
        intent.writeToParcel(parcel, 0)
        parcel.setDataPosition(0)
        val received = Intent.CREATOR.createFromParcel(parcel).apply { setExtrasClassLoader(Proxy::class.java.classLoader) }
            .getParcelableArrayListExtra<Proxy>("proxies")!!.single()
        parcel.recycle()

        assertEquals(proxy, received)
        assertEquals("secret", received.pass)
        assertEquals(8388, received.port)
        assertEquals(1400, received.configMtu)
    }

    @Test
    fun smallOrMissingMtuFallsBackTo1500() {
        assertEquals(1500, Proxy(mtu = 1300).configMtu)
        assertEquals(1500, Proxy(mtu = 0).configMtu)
        assertEquals(1301, Proxy(mtu = 1301).configMtu)
    }
}
