/*
 * Names types for generated adapter code. javaTypeName turns an ASM Type, parsed from a JVM
 * descriptor, into the name Java reflection gives it. utilClassName is a KotlinPoet class name for
 * Moshi's internal Util that generated code can reference through %T.
 */
package com.squareup.moshi.kotlin.codegen.api

import com.squareup.kotlinpoet.CodeBlock
import com.squareup.kotlinpoet.FunSpec
import com.squareup.kotlinpoet.ParameterSpec
import com.squareup.kotlinpoet.asClassName
import com.squareup.moshi.internal.Util
import org.objectweb.asm.Type

/**
 * Used as %T so generated code imports Util.
 */
val utilClassName = Util::class.asClassName()

/** Returns the name of the [type] in Java reflection form.  */
internal fun javaTypeName(type: Type): String {
    // Primitive and void types become their Java keywords, e.g. descriptor "J" gives "long". Every
    // other type falls through to the array or class case.
    return when (type) {
        Type.VOID_TYPE -> "void"
        Type.BOOLEAN_TYPE -> "boolean"
        Type.CHAR_TYPE -> "char"
        Type.BYTE_TYPE -> "byte"
        Type.SHORT_TYPE -> "short"
        Type.INT_TYPE -> "int"
        Type.FLOAT_TYPE -> "float"
        Type.LONG_TYPE -> "long"
        Type.DOUBLE_TYPE -> "double"
        else -> {
            // An array gets its element type's name plus [] per dimension, e.g. "int[][]" from [[I;
            // other classes keep ASM's dotted name.
            if (type.sort == Type.ARRAY) {
                // elementType is already the innermost non-array type, so this recursion goes only
                // one level deep.
                javaTypeName(type.elementType) + "[]".repeat(type.dimensions)
            } else {
                // className keeps $ for nested classes, so "Ljava/util/Map$Entry;" gives
                // "java.util.Map$Entry", the same form Class.getName uses.
                type.className
            }
        }
    }
}

/** Adds a throw of a missing-property error for [generator] read through [spec]. */
private fun FunSpec.Builder.addMissingPropertyCheck(generator: PropertyGenerator, spec: ParameterSpec) {
    val missingPropertyBlock = CodeBlock.of(
        "%T.missingProperty(%S, %S, %N)",
        utilClassName,
        generator.localName,
        generator.jsonName,
        spec
    )
    // The · keeps KotlinPoet from wrapping after throw; output reads like value ?: throw
    // Util.missingProperty("local", "json", reader).
    addCode(" ?: throw·%L", missingPropertyBlock)
}
