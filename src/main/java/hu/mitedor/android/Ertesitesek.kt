/*
 * Registers five Android notification channels and posts notifications on them. mutat first
 * re-registers every channel through csatornakatKeszit. It then builds a tap intent that brings
 * MainActivity forward and wraps it in an immutable PendingIntent keyed by the notification id.
 * Finally it posts an auto-cancelling big-text notification whose priority is derived from the
 * channel id. A missing notification permission is swallowed instead of crashing.
 */
package hu.mitedor.android

import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.content.Context
import android.content.Intent

import androidx.core.app.NotificationCompat
import androidx.core.app.NotificationManagerCompat

/**
 * Faluértesítések: a csatornák és a megjelenítés.
 */
object Ertesitesek {

    /**
     * The csatorna argument of mutat has to be one of these ids to land on a channel that
     * csatornakatKeszit registers.
     */
    const val CSATORNA_TAMADAS = "tamadasok"
    const val CSATORNA_JELENTES = "jelentesek"
    const val CSATORNA_EPITKEZES = "epitkezes"
    const val CSATORNA_GYOZELEM = "victory"
    const val CSATORNA_JATEKMESTER = "game-master"

    /**
     * nev and leiras are string resource ids, resolved only at registration; fontossag is a
     * NotificationManager importance level.
     */
    private data class Csatorna(val azonosito: String, val nev: Int, val leiras: Int, val fontossag: Int)

    private val CSATORNAK = listOf(
        // Bejövő seregre szól rá az ember – a leghangosabb.
        Csatorna(CSATORNA_TAMADAS, R.string.bejovo_seregek, R.string.szolunk_ha_sereg_erkezik_a_faludhoz, NotificationManager.IMPORTANCE_HIGH),
        Csatorna(CSATORNA_JELENTES, R.string.hadijelentesek, R.string.szolunk_ha_megtamadtak_vagy_ha_falut, NotificationManager.IMPORTANCE_DEFAULT),
        Csatorna(CSATORNA_EPITKEZES, R.string.epitkezes, R.string.szolunk_ha_kiurult_az_epitesi_sor, NotificationManager.IMPORTANCE_LOW),
        Csatorna(CSATORNA_GYOZELEM, R.string.gyozelem_cim, R.string.szolunk_ha_egy_klan_nyer, NotificationManager.IMPORTANCE_DEFAULT),
        Csatorna(CSATORNA_JATEKMESTER, R.string.jatekmester_uzenetei, R.string.szolunk_ha_a_jatekmester_ir, NotificationManager.IMPORTANCE_HIGH),
    )

    /** Létrehozza a csatornákat (idempotens) – minden értesítés előtt hívjuk. */
    fun csatornakatKeszit(context: Context) {
        /**
         * Without the system service no channel is created and the call returns silently.
         */
        val manager = context.getSystemService(NotificationManager::class.java) ?: return
        CSATORNAK.forEach { csatorna ->
            val rendszerCsatorna = NotificationChannel(csatorna.azonosito, context.getString(csatorna.nev), csatorna.fontossag)
            rendszerCsatorna.description = context.getString(csatorna.leiras)
            // Registering an existing id again updates its name and description from the current
            // resources, so repeated calls stay harmless.
            manager.createNotificationChannel(rendszerCsatorna)
        }
    }

    /** Egy értesítés megjelenítése; koppintásra az appot hozza előre. */
    fun mutat(context: Context, csatorna: String, azonosito: Int, cim: String, szoveg: String) {
        // Channels have to exist before a notification is posted on them, so registration runs on
        // every call.
        csatornakatKeszit(context)
        val indito = Intent(context, MainActivity::class.java).addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP)
        // azonosito is also the request code, so each notification id gets its own PendingIntent,
        // and FLAG_UPDATE_CURRENT refreshes it on reuse.
        val koppintasra = PendingIntent.getActivity(
            context, azonosito, indito,
            PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE
        )
        val ertesites = NotificationCompat.Builder(context, csatorna)
            .setSmallIcon(R.drawable.ic_launcher_foreground)
            .setContentTitle(cim)
            .setContentText(szoveg)
            .setStyle(NotificationCompat.BigTextStyle().bigText(szoveg)) // hosszú jelentés is látszik
            .setPriority(prioritas(csatorna))
            .setCategory(NotificationCompat.CATEGORY_EVENT)
            .setAutoCancel(true)
            .setContentIntent(koppintasra)
            .build()
        try {
            // Posting again with the same azonosito replaces the earlier notification that has
            // that id.
            NotificationManagerCompat.from(context).notify(azonosito, ertesites)
        } catch (e: SecurityException) {
            // Értesítési jogosultság hiányán nem omlunk el.
        }
    }

    /**
     * Maps the channel id to the pre-channel priority: CSATORNA_TAMADAS is high,
     * CSATORNA_EPITKEZES is low, and every other id is default.
     */
    private fun prioritas(csatorna: String): Int = when (csatorna) {
        CSATORNA_TAMADAS -> NotificationCompat.PRIORITY_HIGH
        CSATORNA_EPITKEZES -> NotificationCompat.PRIORITY_LOW
        else -> NotificationCompat.PRIORITY_DEFAULT
    }
}
