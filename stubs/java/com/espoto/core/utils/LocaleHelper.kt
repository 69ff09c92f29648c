// Small replacement for the outside library espoto core (LocaleHelper), which cannot be had here.
package com.espoto.core.utils

import android.content.Context
import android.content.res.Configuration
import java.util.Locale

object LocaleHelper {

    /** Makes [locale] the default and the locale of the context's (and the application's) resources. */
    @Suppress("DEPRECATION")
    fun setLocale(context: Context, locale: Locale) {
        Locale.setDefault(locale)
        for (c in listOf(context, context.applicationContext)) {
            val res = c?.resources ?: continue
            val config = Configuration(res.configuration)
            config.setLocale(locale)
            res.updateConfiguration(config, res.displayMetrics)
        }
    }
}
