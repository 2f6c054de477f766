/*
 * Holds app-wide constants; LOG is a fixed compile-time string.
 */
package com.sytato.zacaris

object Constants {
    const val LOG = "Zacaris"
}
