package com.sytato.zacaris.plugins.salesmanago

// Messages meant for SalesManago are handed by reflection to the library's messaging service,
// whose onMessageReceived is called when it is found.
