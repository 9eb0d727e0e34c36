/*
 * Stand-in for the AppMetrica (Yandex Metrica) client. The served client throws on the key that
 * App.kt gives, so the app could not start with it: this accepts the calls and sends nothing.
 */
package com.yandex.metrica

import android.app.Application
import android.content.Context

class YandexMetrica {
    companion object {
        @JvmStatic
        fun activate(context: Context, config: YandexMetricaConfig) {
        }

        @JvmStatic
        fun enableActivityAutoTracking(application: Application) {
        }
    }
}
