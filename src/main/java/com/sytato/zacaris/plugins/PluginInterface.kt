/*
 * Both callbacks take a nullable Context; MainActivity always passes itself.
 */
package com.sytato.zacaris.plugins

import android.content.Context

/** A plugin that MainActivity creates, inits when it starts and destroys when it closes. */
interface PluginInterface {
    fun init(context: Context?)

    fun destroy(context: Context?)
}
