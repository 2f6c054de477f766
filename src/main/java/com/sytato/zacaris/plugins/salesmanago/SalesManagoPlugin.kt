/*
 * Bridges the app's WebView to the SalesManago SDK: init registers for EventBus, starts the SDK
 * and exposes this object to page scripts as "SytatoHandlerSalesManago"; destroy unregisters.
 */
package com.sytato.zacaris.plugins.salesmanago

import android.content.Context
import android.webkit.JavascriptInterface
import android.webkit.WebView
import com.sytato.zacaris.MainActivity
import com.sytato.zacaris.R
import com.sytato.zacaris.events.TokenEvent
import com.sytato.zacaris.plugins.PluginInterface
import com.salesmanago.library.Salesmanago
import com.salesmanago.library.model.EventType
import com.salesmanago.library.model.OptInOption
import org.greenrobot.eventbus.EventBus
import org.greenrobot.eventbus.Subscribe

class SalesManagoPlugin : PluginInterface {
    override fun init(context: Context?) {
        EventBus.getDefault().register(this)
        // A null context fails at the !! and a non-MainActivity context fails at the cast, both
        // after EventBus registration.
        Salesmanago.init(
            context!!,
            "YOUR_SALESMANAGO_API_KEY"
        )

        (context as MainActivity).findViewById<WebView>(R.id.webview)
            .addJavascriptInterface(this, "SytatoHandlerSalesManago")
    }

    override fun destroy(context: Context?) {
        EventBus.getDefault().unregister(this)
    }

    @JavascriptInterface
    fun addTag(tagName: String) {
        // Each script call wraps its single tag in a one-element list.
        Salesmanago.addTags(listOf(tagName))
    }

    @JavascriptInterface
    fun removeTag(tagName: String) {
        Salesmanago.removeTags(listOf(tagName))
    }

    @JavascriptInterface
    fun setContactKey(contactKey: String) {
        Salesmanago.updateContactData(null, contactKey, null, null)
    }

    @JavascriptInterface
    fun loginEvent() {
        Salesmanago.addEvent(EventType.LOGIN)
    }

    @Subscribe
    fun onEvent(event: TokenEvent) {

        // The token is unused; every refresh marks push opt-in granted and resyncs system
        // permission state.
        Salesmanago.updateMobilePushOptIn(OptInOption.GRANTED)
        Salesmanago.updatePushNotificationSystemPermissions()

    }
}
