// Stand-in for the SALESmanago Android SDK, which no reachable registry serves; its server can't be
// had either. It keeps in memory the contact state that the SDK would send to SALESmanago.
package com.salesmanago.library

import android.content.Context
import androidx.core.app.NotificationManagerCompat
import com.google.firebase.messaging.RemoteMessage
import com.salesmanago.library.model.EventType
import com.salesmanago.library.model.OptInOption

object Salesmanago {
    private lateinit var context: Context
    var apiKey: String? = null
    val tags = mutableSetOf<String>()
    val contact = mutableMapOf<String, String>()
    val events = mutableListOf<EventType>()
    var pushOptIn: OptInOption? = null
    var notificationsAllowed: Boolean? = null
    val pushMessages = mutableListOf<Map<String, String>>()

    fun init(context: Context, apiKey: String) {
        this.context = context.applicationContext
        this.apiKey = apiKey
    }

    fun addTags(tags: List<String>) {
        this.tags += tags
    }

    fun removeTags(tags: List<String>) {
        this.tags -= tags.toSet()
    }

    /** Null leaves that field as it was. */
    fun updateContactData(email: String?, contactKey: String?, name: String?, phone: String?) {
        mapOf("email" to email, "contactKey" to contactKey, "name" to name, "phone" to phone)
            .forEach { (field, value) -> if (value != null) contact[field] = value }
    }

    fun addEvent(type: EventType) {
        events += type
    }

    fun updateMobilePushOptIn(option: OptInOption) {
        pushOptIn = option
    }

    /** Whether the system lets the app post notifications now. */
    fun updatePushNotificationSystemPermissions() {
        notificationsAllowed = NotificationManagerCompat.from(context).areNotificationsEnabled()
    }
}

/** Takes SALESmanago's own pushes; this stand-in keeps their data. */
class MessagingService {
    fun onMessageReceived(remoteMessage: RemoteMessage) {
        Salesmanago.pushMessages += remoteMessage.data
    }
}
