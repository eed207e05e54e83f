/*
 * Checks for a newer app build without blocking the caller. check starts a thread, fetch tries the
 * version sources in order, and the first acceptable result is published through available.
 * notifyOnce can then announce it, throttled through shared preferences. open and a tap on the
 * notification both view the same download link.
 */
package com.belsator.vpn

import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.content.Context
import android.content.Intent
import android.net.Uri
import android.os.Build
import androidx.core.app.NotificationCompat
import java.net.HttpURLConnection
import java.net.URL
import kotlinx.coroutines.flow.MutableStateFlow
import org.json.JSONObject

/** Проверка обновлений: тянем version.json, сравниваем с версией сборки, публикуем
 *  найденное в available и при необходимости шлём пуш-уведомление. */
object Update {
    /**
     * The name may be empty, and the url has already passed the allowed-prefix check in fetchFrom.
     */
    data class Info(val name: String, val url: String)

    /**
     * Used both as the notification channel id and as the preferences file name.
     */
    private const val CHANNEL = "update"
    private const val NOTIF_ID = 2
    private val URLS_VERSION = listOf(
        "https://mirror.example/version.json",
        "https://updates.example/version.json",
    )

    /** Найденное обновление. */
    val available = MutableStateFlow<Info?>(null)

    /**
     * A failed or empty check leaves available at its previous value, because it is never reset to
     * null here.
     */
    fun check(ctx: Context, notify: Boolean) {
        val app = ctx.applicationContext
        Thread {
            val info = fetch(app) ?: return@Thread
            available.value = info
            if (notify) notifyOnce(app, info)
        }.start()
    }

    /**
     * FLAG_ACTIVITY_NEW_TASK allows starting from a non-activity context, and a missing handler
     * for the link is silently ignored.
     */
    fun open(ctx: Context, info: Info) {
        try {
            ctx.startActivity(
                Intent(Intent.ACTION_VIEW, Uri.parse(info.url))
                    .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK),
            )
        } catch (_: Exception) {}
    }

    private fun fetch(ctx: Context): Info? {
        // A null result means either no update or an error, and in both cases the next source is
        // tried. For example, if the first source is down and the second lists code 15 over an
        // installed 14, the second source's Info is returned.
        for (u in URLS_VERSION) fetchFrom(ctx, u)?.let { return it }
        return null
    }

    /** Один источник. Возвращает null, если обновления нет или источник лёг —
     *  тогда пробуем следующий. */
    private fun fetchFrom(ctx: Context, urlVersion: String): Info? {
        var conn: HttpURLConnection? = null
        return try {
            // A missing "android" or "code" key also throws, and the catch turns that into null.
            conn = URL(urlVersion).openConnection() as HttpURLConnection
            conn.connectTimeout = 6000
            conn.readTimeout = 6000
            conn.setRequestProperty("User-Agent", "DikonVPN-Android")
            if (conn.responseCode != 200) return null
            val json = JSONObject(conn.inputStream.bufferedReader().use { it.readText() })
            val o = json.getJSONObject("android")
            // An equal code is not an update: 14 against an installed 14 gives null.
            if (o.getLong("code") <= myCode(ctx)) return null
            // Защита: качаем только с разрешённых доменов.
            val dl = o.optString("url", "https://updates.example/app.apk")
            if (!dl.startsWith("https://updates.example/") &&
                !dl.startsWith("https://mirror.example/")) return null
            Info(o.optString("name", ""), dl)
        } catch (_: Exception) { null } finally { conn?.disconnect() }
    }

    private fun myCode(ctx: Context): Long {
        val pi = ctx.packageManager.getPackageInfo(ctx.packageName, 0)
        return if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) pi.longVersionCode else @Suppress("DEPRECATION") pi.versionCode.toLong()
    }

    /** Пуш про одну и ту же версию — не чаще раза в сутки. */
    private fun notifyOnce(ctx: Context, info: Info) {
        val sp = ctx.getSharedPreferences(CHANNEL, Context.MODE_PRIVATE)
        val now = System.currentTimeMillis()
        // Repeats of the same name within 86,400,000 ms are skipped, while a different name is
        // announced at once.
        if (sp.getString("name", "") == info.name &&
            now - sp.getLong("at", 0L) < 24 * 60 * 60 * 1000L) return
        // The name and time are stored before posting, so a post that fails still counts toward
        // the throttle.
        sp.edit().putString("name", info.name).putLong("at", now).apply()
        try {
            val nm = ctx.getSystemService(NotificationManager::class.java)
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O && nm.getNotificationChannel(CHANNEL) == null) {
                nm.createNotificationChannel(NotificationChannel(CHANNEL, "Обновления", NotificationManager.IMPORTANCE_DEFAULT))
            }
            val open = PendingIntent.getActivity(
                ctx, 3, Intent(Intent.ACTION_VIEW, Uri.parse(info.url)),
                PendingIntent.FLAG_IMMUTABLE,
            )
            // The fixed NOTIF_ID makes a newer notice replace the earlier one.
            nm.notify(
                NOTIF_ID,
                NotificationCompat.Builder(ctx, CHANNEL)
                    .setSmallIcon(R.drawable.ic_stat)
                    .setContentTitle("Обновите Dikon VPN")
                    .setContentText("Вышла версия ${info.name}. Нажмите, чтобы скачать и установить поверх.")
                    .setContentIntent(open)
                    .setAutoCancel(true)
                    .build(),
            )
        } catch (_: Exception) {}
    }
}
