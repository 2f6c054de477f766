// Part of the SALESmanago SDK stand-in (see Salesmanago.kt): the values the app passes.
package com.salesmanago.library.model

enum class EventType { LOGIN }

enum class OptInOption { GRANTED }
