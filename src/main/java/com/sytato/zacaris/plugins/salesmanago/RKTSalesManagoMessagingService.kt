/*
 * Receives Firebase pushes and token refreshes. A message whose data has a non-empty "type" is
 * passed to the SalesManago library through a reflective lookup on libraryService, and is never
 * shown locally, even if that hand-off fails. Any other message with a notification payload
 * becomes a local notification that opens MainActivity, with an optional downloaded picture. A
 * refreshed token is posted on the default EventBus as a TokenEvent.
 */
package com.sytato.zacaris.plugins.salesmanago

import android.app.NotificationManager
import android.app.PendingIntent
import android.content.Context
import android.content.Intent
import android.graphics.BitmapFactory
import android.util.Log
import androidx.core.app.NotificationCompat
import com.google.firebase.messaging.FirebaseMessagingService
import com.google.firebase.messaging.RemoteMessage
import com.salesmanago.library.MessagingService
import com.sytato.zacaris.Constants
import com.sytato.zacaris.MainActivity
import com.sytato.zacaris.R
import com.sytato.zacaris.events.TokenEvent
import java.lang.reflect.Method
import java.net.HttpURLConnection
import java.net.URL
import org.greenrobot.eventbus.EventBus

// Messages meant for SalesManago are handed by reflection to the library's messaging service,
// whose onMessageReceived is called when it is found.
class RKTSalesManagoMessagingService : FirebaseMessagingService() {

    /**
     * Hands the message to the library's MessagingService, and is the object the reflective lookup
     * below runs against.
     */
    private val libraryService: Service? by lazy {
        // Built once, on first access; the bound reference creates one MessagingService then, and
        // every later SalesManago message reuses it.
        Service(MessagingService()::onMessageReceived)
    }

    override fun onMessageReceived(remoteMessage: RemoteMessage) {
        Log.d(TAG, "From: ${remoteMessage.from}")

        // Delegate SalesManago messages to the library service
        val type = remoteMessage.data["type"]
        // A missing or empty "type" falls through to the local notification path; any other value,
        // e.g. "x", takes this branch and always returns from it.
        if (!type.isNullOrEmpty()) {
            try {
                val service = libraryService
                if (service != null) {
                    // The lookup runs on the runtime class of the Service wrapper, not on
                    // MessagingService itself.
                    val serviceClass = service::class.java
                    val method = findLibraryMethod(arrayOf(remoteMessage), serviceClass)
                    if (method != null) {
                        // Declared methods may be non-public, so access is opened before invoking.
                        method.isAccessible = true
                        method.invoke(service, remoteMessage)
                        return
                    }
                    Log.d(TAG, "Method onMessageReceived not found in library MessagingService")
                }
            } catch (e: Exception) {
                Log.e(TAG, "Failed to call library method onMessageReceived: ${e.message}", e)
            }
            // Reached when the service is null, no method matched, or the call threw; the message
            // is dropped with no notification.
            Log.e(TAG, "Error calling salesmanago onreceive")
            return
        }

        Log.d(TAG, "Message data payload: ${remoteMessage.data}")

        // Visible Notification (notification payload)
        remoteMessage.notification?.let {
            Log.d(TAG, "Message Notification Body: ${it.body}")
        }

        remoteMessage.notification?.let { notification ->
            val title = notification.title ?: ""
            val body = notification.body ?: ""
            // Image source order: the notification's image URL, then the data key "imageUrl", else
            // empty, which skips the download.
            val imageUrlStr = notification.imageUrl?.toString() ?: remoteMessage.data["imageUrl"] ?: ""

            // Create intent to open app when notification clicked
            val intent = Intent(this, MainActivity::class.java).apply {
                addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP)
                // Pass data payload to intent if needed
                remoteMessage.data.forEach { entry ->
                    putExtra(entry.key, entry.value)
                }
            }

            // Truncated to the clock's low 32 bits, possibly negative; used as both request code
            // and id, so each post gets its own PendingIntent, while two posts in the same
            // millisecond replace each other.
            val notificationId = System.currentTimeMillis().toInt()
            // Android 12 and later require a mutability flag; immutable means the system cannot
            // alter the intent.
            val pendingIntent = PendingIntent.getActivity(
                this, notificationId, intent,
                PendingIntent.FLAG_IMMUTABLE
            )

            val channelId = getString(R.string.default_channel_id)

            val notificationBuilder = NotificationCompat.Builder(this, channelId)
                .setSmallIcon(R.drawable.small_icon) // Ensure this drawable exists
                .setContentTitle(title)
                .setContentText(body)
                .setAutoCancel(true)
                .setContentIntent(pendingIntent)

            // Rich Media: Download image if URL exists
            if (imageUrlStr.isNotEmpty()) {
                try {
                    // The download blocks the thread running onMessageReceived; finally releases
                    // the connection even if decoding throws.
                    val connection = URL(imageUrlStr).openConnection() as HttpURLConnection
                    connection.doInput = true
                    connection.connect()
                    val myBitmap = try {
                        BitmapFactory.decodeStream(connection.inputStream)
                    } finally {
                        connection.disconnect()
                    }

                    // decodeStream gives null for undecodable data, and the notification is then
                    // posted without the big picture.
                    if (myBitmap != null) {
                        notificationBuilder
                            .setStyle(
                                NotificationCompat.BigPictureStyle()
                                    .bigPicture(myBitmap)
                                    .setBigContentTitle(title)
                                    .setSummaryText(body)
                            )
                    }
                } catch (e: Exception) {
                    // Any failure here only loses the picture; the plain notification below is
                    // still posted.
                    Log.e(TAG, "Error fetching image: ${e.message}")
                }
            }

            val notificationManager = getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager

            notificationManager.notify(notificationId, notificationBuilder.build())
        }
    }

    override fun onNewToken(token: String) {
        Log.d(Constants.LOG, "Refreshed token: $token")
        // SalesManagoPlugin subscribes to this event while it is registered.
        EventBus.getDefault().post(TokenEvent(token))
    }

    /**
     * Single-method interface, so the bound library method reference can be stored as a Service.
     */
    private fun interface Service {
        fun onMessageReceived(remoteMessage: RemoteMessage)
    }

    companion object {
        private const val TAG = "RKTSalesManagoMessagingService"

        /**
         * Tries an exact lookup with the arguments' runtime classes, then any same-named method of
         * equal arity whose parameter types accept those classes; both search only methods
         * declared on serviceClass, not inherited ones. Example: with one RemoteMessage argument,
         * onMessageReceived(Object) fails the first lookup but matches the fallback.
         */
        private fun findLibraryMethod(args: Array<out Any?>, serviceClass: Class<*>): Method? {
            // A null argument is matched as Object
            val argTypes = args.map { it?.javaClass ?: Any::class.java }.toTypedArray()

            // Try exact match first
            try {
                return serviceClass.getDeclaredMethod("onMessageReceived", *argTypes)
            } catch (e: NoSuchMethodException) {
                // Not found, try to find by iterating
            }

            // Fallback to finding by matching name and parameter types (looser)
            return serviceClass.declaredMethods
                .filter { it.name == "onMessageReceived" }
                .find { method ->
                    val params = method.parameterTypes
                    if (params.size != args.size) return@find false
                    args.indices.all { i ->
                        val argType = args[i]?.javaClass ?: Any::class.java
                        params[i].isAssignableFrom(argType)
                    }
                }
        }
    }
}
