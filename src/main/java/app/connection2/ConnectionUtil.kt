package app.connection2

import android.content.Context
import com.miderex.core.model.Proxy
import com.miderex.core.util.NoLog
import com.miderex.sdk.VpnRepository
import com.miderex.sdk.connection.model.CityWithOneServerVo
import com.miderex.sdk.connection.model.ServersList
import com.miderex.sdk.exposed.model.Server
import app.connection.AppConfigStore
import app.connection.ConnectionRepository
import app.log2.VpnConnector

class ConnectionUtil { // 静态类
    companion object {

        @JvmStatic
        suspend fun getSingleAvailableProxy(vo: CityWithOneServerVo, context: Context): Triple<Proxy?, CityWithOneServerVo, ServersList.Server>? {
            // An empty or null server list only logs and returns null. Only the first server of
            // the city is ever used.
            if (vo.serversList?.firstOrNull() == null) {
                NoLog.e(ConnectionRepository.getTag()) {
                    "服务器不可以用 unavailable=${vo.serversList?.firstOrNull()?.unavailable}"
                }
            } else {
                val server = vo.serversList?.first()!!
                // Decodes the first server's config and parses it into a Proxy. If parsing throws,
                // the decode and parse are retried once. If both attempts fail, the result still
                // holds a null Proxy rather than returning null.
                var jsonProxy = AppConfigStore.AesHelper.decodeAsync(context, server.config?.trim(), null).await()
                NoLog.e(ConnectionRepository.getTag()) { "$jsonProxy" }
                var _proxy: Proxy? = null
                try {
                    _proxy = AppConfigStore.gson.fromJson(jsonProxy, Proxy::class.java)
                } catch (e: Exception) {
                    NoLog.e(ConnectionRepository.getTag(), e)
                    try {
                        // second attempt: decode the config again and re-parse
                        jsonProxy = AppConfigStore.AesHelper.decodeAsync(context, server.config?.trim(), null).await()
                        _proxy = AppConfigStore.gson.fromJson(jsonProxy, Proxy::class.java)
                    } catch (e: Exception) {
                        NoLog.e(VpnRepository.getTag(), e)
                    }
                }
                // The city fields and server id are copied onto the Proxy only when parsing
                // succeeded, because every assignment is a safe call.
                _proxy?.abbreviation = vo.abbreviation
                _proxy?.premium = vo.isPremium
                _proxy?.cityId = vo.cityId
                _proxy?.vpsId = server.serverId
                // The Triple still carries vo and server, so callers can log or rank a city whose
                // proxy is null.
                return Triple(_proxy, vo, server)
            }
            return null
        }

        @JvmStatic
        private fun VpnConnector?.logServerError(result: Triple<Proxy?, CityWithOneServerVo, ServersList.Server>) {
            // This does nothing when the receiver is null. The Server is built from the city
            // fields and the first server's id, config and rating, and the three rates are passed
            // separately.
            this?.connect(Server(result.second.cityId, result.second.cityName, result.second.nation,
                result.second.abbreviation,
                result.second.isPremium,
                result.third.serverId,
                result.third.config,
                result.third.rating,
            ),
                result.second.dropRate,
                result.second.errorRate,
                result.second.tcpFailRate,
            )
        }

        data object ServerTableHeader : () -> String {
            override fun invoke(): String {
                // The column order must match ServerRowFormatter. It prints drop rate,
                // tcpFailRate, error rate, ping, status, then rating. Note that the header labels
                // its fourth column with the 204 check and its fifth with the UDP error rate.
                return "| premium |  地区   | udp丢包率(38个来回)  |  google_204失败率(19个请求) | udp错误率(防火墙) | ping值 | status.json | 评分 |"
            }
        }
        private data object ServerRowFormatter : (Triple<Proxy?, CityWithOneServerVo?, ServersList.Server?>?) -> String {
            /**
             * A null row or null field prints as "null" rather than failing. The cell shows
             * host:port followed by (abbreviation:cityId:cityName).
             */
            override fun invoke(row: Triple<Proxy?, CityWithOneServerVo?, ServersList.Server?>?): String {
                return buildString {
                    append('|')
                    append(row?.second?.isPremium)
                    append('|')
                    append(row?.first?.host)
                    append(':')
                    append(row?.first?.port)
                    append(" (")
                    append(row?.second?.abbreviation)
                    append(':')
                    append(row?.second?.cityId)
                    append(':')
                    append(row?.second?.cityName)
                    append(")|")
                    append(row?.second?.dropRate)
                    append('|')
                    append(row?.second?.tcpFailRate)
                    append('|')
                    append(row?.second?.errorRate)
                    append('|')
                    append(row?.second?.testPing)
                    append('|')
                    append(row?.second?.status)
                    append('|')
                    append(row?.second?.tempRating)
                    append('|')
                }
            }
        }

        internal class ServerRowSummary(
            private val row: Triple<Proxy?, CityWithOneServerVo?, ServersList.Server?>?,
        ) : () -> String {
            /**
             * The row is formatted when the summary is invoked, not when it is built. This lets a
             * lazy logger skip the work.
             */
            override fun invoke() = ServerRowFormatter(row).toString()
        }

        private data object ServerLoadStartLog : () -> String {
            override fun invoke() = "start loading servers"
        }

        private data object AllServersStartLog : () -> String {
            override fun invoke(): String = "AllServers get start"
        }

        private class ServerTableFormatter(

            private val rows: List<Triple<Proxy?, CityWithOneServerVo?, ServersList.Server?>?>,
        ) : () -> String {
            override fun invoke(): String {
                // Produces one line per row, joined by newlines, with a trailing space. An empty
                // list yields just " ".
                return rows.joinToString(
                    separator = "\n",
                    transform = ServerRowFormatter,
                ) + " "
            }
        }

        private class ConfigLogMessage(
            delayMax: Int,
            dropRateMax: Float,
            tcpFailRateMax: Float,
        ) : () -> String {
            /**
             * The constructor arguments are ignored here. The message always shows the fixed
             * values 2000, 1.0 and 1.0, whatever was passed in.
             */
            override fun invoke() = buildString {
                append("delayMax: ")
                append(2000)
                append(", dropRateMax: ")
                append(1.0f)
                append(", tcpFailRateMax: ")
                append(1.0f)
            }
        }

        @JvmField
        val ServerRatingComparator =
            Comparator<Triple<Proxy?, CityWithOneServerVo?, ServersList.Server?>?> { o1, o2 ->
                val v1 = o1?.second?.tempRating ?: 0
                val v2 = o2?.second?.tempRating ?: 0
                when {
                    v1 > v2 -> {
                        -1
                    }

                    v1 < v2 -> {
                        1
                    }

                    else -> {
                        val error1 = o1?.second?.errorRate ?: 1f
                        val error2 = o2?.second?.errorRate ?: 1f
                        when {
                            error1 > error2 -> {
                                1
                            }

                            error1 < error2 -> {
                                -1
                            }

                            else -> {
                                val drop1 = o1?.second?.dropRate ?: 1f
                                val drop2 = o2?.second?.dropRate ?: 1f
                                when {
                                    drop1 > drop2 -> {
                                        1
                                    }

                                    drop1 < drop2 -> {
                                        -1
                                    }

                                    else -> {
                                        // The tcpFailRate values are read inline with the same
                                        // default of 1 as the earlier rates. Rows equal on every
                                        // key compare as 0, so their order depends on the sort
                                        // that is used.
                                        when {
                                            (o1?.second?.tcpFailRate ?: 1f) > (o2?.second?.tcpFailRate ?: 1f) -> {
                                                1
                                            }

                                            (o1?.second?.tcpFailRate ?: 1f) < (o2?.second?.tcpFailRate ?: 1f) -> {
                                                -1
                                            }

                                            else -> {
                                                // A missing status becomes 2, which is not 1, so it
                                                // ranks the same as any other status that is not 1.
                                                when {
                                                    (o1?.second?.status ?: 2) == 1 && (o2?.second?.status ?: 2) != 1 -> {
                                                        -1
                                                    }

                                                    (o1?.second?.status ?: 2) != 1 && (o2?.second?.status ?: 2) == 1 -> {
                                                        1
                                                    }

                                                    else -> 0
                                                }
                                            }
                                        }
                                    }
                                }
                            }
                        }
                    }
                }
            }
    }
}
