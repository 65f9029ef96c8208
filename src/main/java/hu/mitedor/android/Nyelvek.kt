package hu.mitedor.android

import android.app.LocaleManager
import android.content.Context
import android.content.res.Configuration
import android.os.Build
import android.os.LocaleList
import java.util.Locale

/**
 * Az alkalmazás nyelve: 33+ alatt a rendszer-szintű per-app nyelv ([LocaleManager]), alatta a
 * preferenciafájlban tárolt kód.
 */
object Nyelvek {
    /** A támogatott nyelvek kódjai. */
    val TAMOGATOTT = listOf("hu", "en")
    /** A nyelvek neve a saját nyelvükön (a választóhoz). */
    val NEVEK = mapOf("hu" to "Magyar", "en" to "English")

    /**
     * Below 33 the choice lives in this preference file under KEY_NYELV.
     */
    private const val PREFS = "mitedor_server"
    private const val KEY_NYELV = "nyelv"

    /** A választott nyelv kódja (pl. `en`); üres, ha nincs választás, és a rendszernyelv érvényes. */
    fun valasztott(context: Context): String {
        // LocaleManager exists only from API 33.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            // Only the first app locale counts, and an unsupported language reads as no choice.
            return context.getSystemService(LocaleManager::class.java)
                ?.applicationLocales?.takeIf { !it.isEmpty }?.get(0)?.language
                ?.takeIf { it in TAMOGATOTT } ?: ""
        }
        // A stored code outside TAMOGATOTT is treated as no choice.
        return context.getSharedPreferences(PREFS, Context.MODE_PRIVATE).getString(KEY_NYELV, "")
            .orEmpty().takeIf { it in TAMOGATOTT } ?: ""
    }

    /**
     * A használt nyelv kódja: a választott, ha van; különben az alapértelmezett locale nyelve,
     * illetve `hu`, ha az üres.
     */
    fun hasznalt(context: Context): String =
        valasztott(context).ifEmpty {
            // An unsupported system language such as "de" is still returned as is. The value is
            // "hu" only when the default locale's language is empty.
            Locale.getDefault().language.takeIf { it in TAMOGATOTT }
                ?: Locale.getDefault().language.ifEmpty { "hu" }
        }

    /**
     * Beállítja az alkalmazás nyelvét: 33+-on a [LocaleManager]-rel, alatta a preferenciafájlba írva.
     * Nem támogatott vagy üres kód = a rendszer követése.
     */
    fun beallit(context: Context, kod: String) {
        // Any unsupported code becomes "", which clears the choice.
        val k = if (kod in TAMOGATOTT) kod else ""
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            // An empty LocaleList makes the app follow the system language again.
            context.getSystemService(LocaleManager::class.java)?.applicationLocales =
                if (k.isEmpty()) LocaleList.getEmptyLocaleList() else LocaleList.forLanguageTags(k)
        } else {
            // 33 alatt a [honositott] ebből a tárolt kódból erőlteti a nyelvet a kontextusra.
            context.getSharedPreferences(PREFS, Context.MODE_PRIVATE).edit().putString(KEY_NYELV, k).apply()
        }
    }

    /**
     * A választott nyelvre állított kontextust ad vissza (és az alapértelmezett locale-t is
     * átállítja); ha nincs választott nyelv, a kapott kontextust változatlanul. 33+-on a rendszer
     * is alkalmazza a per-app nyelvet; itt ugyanazt állítja be, ahol a rendszer nem teszi meg.
     */
    fun honositott(context: Context): Context {
        val valasztott = valasztott(context)
        if (valasztott.isEmpty()) return context
        val locale = Locale.forLanguageTag(valasztott)
        // Works on a copy, so the passed context's configuration stays unchanged.
        val honosodo = Configuration(context.resources.configuration)
        // This changes the process-wide default, so later Locale.getDefault() calls see the chosen
        // language.
        Locale.setDefault(locale)
        honosodo.setLocales(LocaleList(locale))
        return context.createConfigurationContext(honosodo)
    }
}
