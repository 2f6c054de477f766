/*
 * Shows the app page in a JavaScript-enabled WebView and runs a fixed list of plugins alongside
 * the activity lifecycle. onCreate sets the layout, creates the notification channel, inits every
 * plugin and only then loads the start URL. onDestroy destroys every plugin before the activity's
 * own teardown.
 */
package com.sytato.zacaris

import android.app.Activity
import android.app.NotificationChannel
import android.app.NotificationManager
import android.os.Bundle
import android.webkit.WebView
import com.sytato.zacaris.plugins.PluginInterface
import com.sytato.zacaris.plugins.salesmanago.SalesManagoPlugin

class MainActivity : Activity() {

    private val plugins: List<PluginInterface> = listOf(SalesManagoPlugin())

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_main)
        val webView = findViewById<WebView>(R.id.webview)
        webView.settings.javaScriptEnabled = true

        // The channel RKTSalesManagoMessagingService posts to.
        getSystemService(NotificationManager::class.java).createNotificationChannel(
            NotificationChannel(
                getString(R.string.default_channel_id),
                getString(R.string.app_name),
                NotificationManager.IMPORTANCE_DEFAULT
            )
        )

        // Each plugin gets the activity itself as its context, before loadUrl starts the page.
        plugins.forEach { it.init(this) }
        webView.loadUrl(getString(R.string.start_url))
    }

    override fun onDestroy() {
        // Runs before super.onDestroy, so plugins still get a live activity.
        plugins.forEach { it.destroy(this) }
        super.onDestroy()
    }
}
