/*
 * Stand-in for the AppMetrica (Yandex Metrica) client's config: it only holds the key.
 */
package com.yandex.metrica

class YandexMetricaConfig private constructor(val apiKey: String) {

    /**
     * Only build() here; the real builder also has options such as withLogs().
     */
    class Builder internal constructor(private val apiKey: String) {
        fun build(): YandexMetricaConfig = YandexMetricaConfig(apiKey)
    }

    companion object {
        @JvmStatic
        fun newConfigBuilder(apiKey: String): Builder = Builder(apiKey)
    }
}
