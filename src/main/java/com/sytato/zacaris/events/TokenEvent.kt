package com.sytato.zacaris.events

/** A refreshed Firebase push token, posted on EventBus by the messaging service. */
class TokenEvent(val token: String)
