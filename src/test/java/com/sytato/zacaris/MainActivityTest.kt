/*
 * Runs MainActivity under Robolectric and checks the SALESmanago plugin end to end: startup
 * wiring, the JavaScript bridge, token handling and how RKTSalesManagoMessagingService turns
 * pushes into notifications. JUnit builds a fresh test instance per test, so each test gets a
 * newly set-up activity and service from the fields. The Salesmanago object is a singleton these
 * tests never clear, so they check the last recorded entry or reset a field first.
 */
package com.sytato.zacaris

import android.app.Notification
import android.app.NotificationManager
import android.os.Bundle
import android.util.Log
import android.webkit.WebView
import com.google.firebase.messaging.RemoteMessage
import com.salesmanago.library.Salesmanago
import com.salesmanago.library.model.EventType
import com.salesmanago.library.model.OptInOption
import com.sun.net.httpserver.HttpServer
import com.sytato.zacaris.plugins.salesmanago.RKTSalesManagoMessagingService
import com.sytato.zacaris.plugins.salesmanago.SalesManagoPlugin
import java.io.File
import java.net.InetSocketAddress
import org.greenrobot.eventbus.EventBus
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowLog

@RunWith(RobolectricTestRunner::class)
class MainActivityTest {
    /**
     * Field order matters: setup() runs onCreate, so the WebView and its interfaces exist when the
     * next two fields read them.
     */
    private val controller = Robolectric.buildActivity(MainActivity::class.java).setup()
    private val webView = controller.get().findViewById<WebView>(R.id.webview)
    /**
     * The plugin is taken from the WebView's registered JavaScript interfaces, so tests call the
     * same object the page reaches under this name.
     */
    private val bridge = shadowOf(webView).getJavascriptInterface("SytatoHandlerSalesManago") as SalesManagoPlugin
    private val service = Robolectric.buildService(RKTSalesManagoMessagingService::class.java).create().get()
    private val notificationManager =
        RuntimeEnvironment.getApplication().getSystemService(NotificationManager::class.java)

    /**
     * Each pair becomes a string extra of the message bundle; Firebase exposes keys without its
     * own prefixes as the message's data map.
     */
    private fun receive(vararg entries: Pair<String, String>) =
        service.onMessageReceived(RemoteMessage(Bundle().apply { entries.forEach { putString(it.first, it.second) } }))

    /**
     * "gcm.n.e" set to "1" marks a notification payload, so getNotification() is non-null with
     * title "Hello" and body "World"; the extra pairs stay data.
     */
    private fun receiveNotification(vararg data: Pair<String, String>) =
        receive("gcm.n.e" to "1", "gcm.n.title" to "Hello", "gcm.n.body" to "World", *data)

    /**
     * EXTRA_TEMPLATE names the Style class applied, or is null when no style was set.
     */
    private fun template(notification: Notification) = notification.extras.getString(Notification.EXTRA_TEMPLATE)

    @Test
    fun startOpensPageWithBridgeAndChannel() {
        assertTrue(webView.settings.javaScriptEnabled)
        assertEquals(controller.get().getString(R.string.start_url), shadowOf(webView).lastLoadedUrl)
        assertEquals("YOUR_SALESMANAGO_API_KEY", Salesmanago.apiKey)
        assertTrue(EventBus.getDefault().isRegistered(bridge))
        assertEquals(1, notificationManager.notificationChannels.count { it.id == "default" })
    }

    @Test
    fun bridgeUpdatesContact() {
        bridge.addTag("first")
        bridge.addTag("second")
        bridge.removeTag("first")
        bridge.setContactKey("key-1")
        bridge.loginEvent()
        // Adding "first" and "second" then removing "first" leaves only "second".
        assertEquals(setOf("second"), Salesmanago.tags)
        assertEquals("key-1", Salesmanago.contact["contactKey"])
        assertEquals(EventType.LOGIN, Salesmanago.events.last())
    }

    @Test
    fun newTokenGrantsPushOptIn() {
        // Cleared first so the assertion proves onNewToken set it, not an earlier test.
        Salesmanago.pushOptIn = null
        service.onNewToken("token")
        assertEquals(OptInOption.GRANTED, Salesmanago.pushOptIn)
        assertEquals(true, Salesmanago.notificationsAllowed)
    }

    @Test
    fun pushWithNotificationIsShownAndOpensApp() {
        // Data without a notification payload must post nothing.
        receive("key" to "value")
        assertTrue(shadowOf(notificationManager).allNotifications.isEmpty())

        receiveNotification("key" to "value")
        val notification = shadowOf(notificationManager).allNotifications.single()
        assertEquals("Hello", notification.extras.getString(Notification.EXTRA_TITLE))
        assertEquals("World", notification.extras.getString(Notification.EXTRA_TEXT))
        assertEquals(R.drawable.small_icon, notification.smallIcon.resId)
        assertEquals("default", notification.channelId)
        assertTrue(notification.flags and Notification.FLAG_AUTO_CANCEL != 0)
        assertNull(template(notification))
        // The tap intent must open MainActivity and carry the data pairs as extras.
        val tap = shadowOf(notification.contentIntent).savedIntent
        assertEquals(MainActivity::class.java.name, tap.component!!.className)
        assertEquals("value", tap.getStringExtra("key"))
    }

    @Test
    fun pushImageIsShownAsBigPicture() {
        // The path is relative to the module directory that Gradle runs tests from.
        val png = File("src/main/res/drawable/small_icon.png").readBytes()
        // Port 0 lets the system pick a free port, read back from server.address.
        val server = HttpServer.create(InetSocketAddress("127.0.0.1", 0), 0)
        server.createContext("/image.png") { it.sendResponseHeaders(200, png.size.toLong()); it.responseBody.use { body -> body.write(png) } }
        server.start()
        val base = "http://127.0.0.1:${server.address.port}"
        try {
            receiveNotification("imageUrl" to "$base/image.png")
            assertEquals("android.app.Notification\$BigPictureStyle", template(shadowOf(notificationManager).allNotifications.single()))

            // Cleared so single() sees only the next notification.
            notificationManager.cancelAll()
            // No context matches this path, so the server answers 404 and the notification must
            // fall back to no style.
            receiveNotification("imageUrl" to "$base/missing.png")
            assertNull(template(shadowOf(notificationManager).allNotifications.single()))
        } finally {
            // Stopped in finally so the port is freed even when an assertion fails.
            server.stop(0)
        }
    }

    @Test
    fun salesManagoPushIsHandedToLibrary() {
        // A push whose data type is "salesmanago" goes to the library instead of being shown, and
        // must log no error.
        receiveNotification("type" to "salesmanago")
        assertEquals("salesmanago", Salesmanago.pushMessages.last()["type"])
        assertTrue(shadowOf(notificationManager).allNotifications.isEmpty())
        assertTrue(ShadowLog.getLogs().none { it.type == Log.ERROR })
    }

    @Test
    fun destroyUnregistersPlugin() {
        // destroy() runs onDestroy, which calls each plugin's destroy and so unregisters the
        // bridge from EventBus.
        controller.destroy()
        assertFalse(EventBus.getDefault().isRegistered(bridge))
    }
}
