package com.squareup.moshi.kotlin.codegen.api

/** A property of the generated adapter: its local variable name and its name in JSON. */
internal class PropertyGenerator(val localName: String, val jsonName: String)
