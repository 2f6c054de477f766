/*
 * Checks the codegen naming helpers. Every JVM primitive descriptor, nested arrays and a nested
 * class go through javaTypeName and are compared with their reflection names. utilClassName must
 * point at Moshi's internal Util.
 */
package com.squareup.moshi.kotlin.codegen.api

import org.junit.Assert.assertEquals
import org.junit.Test
import org.objectweb.asm.Type

class AdapterGeneratorTest {
    @Test
    fun javaTypeNameUsesReflectionForm() {
        val names = mapOf(
            "V" to "void", "Z" to "boolean", "C" to "char", "B" to "byte", "S" to "short",
            "I" to "int", "F" to "float", "J" to "long", "D" to "double",
            "[I" to "int[]", "[[Ljava/lang/String;" to "java.lang.String[][]", "Ljava/util/Map\$Entry;" to "java.util.Map\$Entry",
        )
        names.forEach { (descriptor, name) -> assertEquals(name, javaTypeName(Type.getType(descriptor))) }
    }

    @Test
    fun utilClassNameNamesMoshiUtil() {
        assertEquals("com.squareup.moshi.internal.Util", utilClassName.canonicalName)
    }
}
