/*
 * Stores the application context in a companion field at process start, then activates Yandex
 * Metrica with an API key and turns on automatic activity tracking.
 */
package com.sytavo.boomerang

import android.app.Application
import android.content.Context

import com.yandex.metrica.YandexMetrica
import com.yandex.metrica.YandexMetricaConfig

class App: Application() {

    companion object {
      /**
       * Null until onCreate runs, then set once for the process.
       */
      var sApplication: Context? = null
    }

    override fun onCreate() {
        super.onCreate()
        sApplication = this.applicationContext

        val apiKey = "YOUR_APPMETRICA_API_KEY"

        YandexMetrica.activate(applicationContext, YandexMetricaConfig.newConfigBuilder(apiKey).build())
        YandexMetrica.enableActivityAutoTracking(this)
    }
}
