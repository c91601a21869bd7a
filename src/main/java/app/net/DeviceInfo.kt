/*
 * Collects device and locale details: operator codes, phone type, screen size, locale and a
 * persistent device identifier. Values are read through AppEnvironment's context and telephony
 * manager, so the context must be attached first. The operator name and the identifier are cached
 * in fields after their first read. Operator lookups fall back to "100000" when nothing is
 * available.
 */
package app.net

import android.annotation.SuppressLint
import android.provider.Settings
import android.telephony.TelephonyManager
import android.text.TextUtils
import app.config.AppEnvironment
import app.connection.AppPrefs
import com.google.android.gms.ads.identifier.AdvertisingIdClient
import com.miderex.core.util.NoLog
import com.miderex.core.util.Utils.md5
import java.util.Locale
import java.util.UUID

@Suppress("unused")
object DeviceInfo {
    private var advertiseId: String? = null
    private var operatorName: String? = null
    /**
     * Locale.toString form, for example "en_US".
     */
    val localeTag: String
        get() = Locale.getDefault().toString()
    /**
     * Takes the first three digits of the operator code, so "310260" gives "310". It returns null
     * for the fallback code or an empty one.
     */
    val mobileCountryCode: String?
        get() {
            val operatorCode = operatorCode
            var mcc: String? = null
            if (operatorCode != "100000" && !TextUtils.isEmpty(operatorCode)) {
                mcc = operatorCode.substring(0, 3)
            }
            return mcc
        }
    /**
     * The first lookup result is cached for the life of the process. This includes the fallback
     * used when the telephony manager or its operator is null.
     */
    val operatorCode: String
        get() {
            if (operatorName == null) {
                val telephonyManager = AppEnvironment.getInstance().telephonyManager
                operatorName = telephonyManager?.networkOperator
            }
            if (operatorName == null) operatorName = "100000"
            NoLog.e("operator") { operatorName ?: "100000" }
            return operatorName ?: "100000"
        }
    val packageName: String
        get() {
            val context = AppEnvironment.getInstance().context
            return context?.applicationContext?.packageName ?: "unknown package"
        }
    val phoneTypeName: String
        get() {
            val telephonyManager = AppEnvironment.getInstance().telephonyManager
            // A null manager or an unlisted phone type maps to "unknown".
            return when (telephonyManager?.getPhoneType()) {
                TelephonyManager.PHONE_TYPE_CDMA -> "cdma"
                TelephonyManager.PHONE_TYPE_GSM -> "gsm"
                TelephonyManager.PHONE_TYPE_NONE -> "none"
                TelephonyManager.PHONE_TYPE_SIP -> "sip"
                else -> "unknown"
            }
        }
    /**
     * Read anew each time. Any Throwable and a null result both give "100000".
     */
    val simOperator: String
        get() = try {
            val telephonyManager = AppEnvironment.getInstance().telephonyManager
            telephonyManager?.simOperator
        } catch (ignore: Throwable) {
            null
        } ?: "100000"

    /**
     * Resolves the identifier in this order: memory, AppPrefs, advertising ID, android_id, then a
     * random UUID. A leading digit 0, 1 or 2 marks the source and is followed by the md5 of the
     * value. Each new result is saved to AppPrefs, so later launches reuse it.
     */
    @get:SuppressLint("HardwareIds")
    val uuid: String
        get() {
            advertiseId?.let {
                return it
            }
            val context = AppEnvironment.getInstance().context
            advertiseId = AppPrefs.getUuid()
            advertiseId?.let {
                return it
            }
            // The thread is logged because the advertising ID call must not run on the main
            // thread. Failures there, including missing Play services classes, are logged and fall
            // through to android_id.
            NoLog.e("uuid") { "thread id=" + Thread.currentThread().id }
            var advertiserId: String? = null
            try {
                val advertisingIdInfo = AdvertisingIdClient.getAdvertisingIdInfo(
                    AppEnvironment.getInstance().context
                )
                advertiserId = advertisingIdInfo?.id
            } catch (cause: NoClassDefFoundError) {
                NoLog.e("params", cause)
            } catch (cause: ClassNotFoundException) {
                NoLog.e("params", cause)
            } catch (cause: Exception) {
                NoLog.e("params", cause)
            }
            if (null != advertiserId) {
                advertiseId = "0" + advertiserId.md5()
                AppPrefs.setUuid(advertiseId!!)
                NoLog.e("uuid") { advertiseId ?: "no advertise id" }
                return advertiseId!!
            }
            val androidId = Settings.System.getString(
                context.contentResolver, "android_id"
            )
            if (null != androidId) {
                advertiseId = "1" + androidId.md5()
                AppPrefs.setUuid(advertiseId!!)
                NoLog.e("uuid") { advertiseId ?: "no advertise id" }
                return advertiseId!!
            }

            // The random fallback is persisted right away, so it stays stable across launches.
            val uuid = UUID.randomUUID().toString()
            advertiseId = "2" + uuid.md5()
            AppPrefs.setUuid(advertiseId!!)
            NoLog.e("uuid") { advertiseId ?: "no advertise id" }
            return advertiseId!!
        }
    val screenSize: String
        get() {
            val context = AppEnvironment.getInstance().context
            val widthPixels = context?.resources?.displayMetrics?.widthPixels
            val heightPixels = context?.resources?.displayMetrics?.heightPixels
            val densityDpi = context?.resources?.displayMetrics?.densityDpi
            // Formatted as width-height-densityDpi, for example "1080-2340-440". Missing values
            // print as "null".
            return "$widthPixels-$heightPixels-$densityDpi"
        }
    /**
     * The country part of the default locale, which may be empty.
     */
    val countryCode: String
        get() = Locale.getDefault().country
}
