package com.lanvitec.pricechecker.web

/**
 * Typed reads of the form fields that NanoHTTPD decoded. A missing field, or a number that does
 * not parse, reads as null, so the caller keeps its current value.
 */
class FormParams(private val parameters: Map<String, List<String>>) {
    /**
     * For a repeated field, only the first value is read.
     */
    fun getString(key: String): String? = parameters[key]?.firstOrNull()

    /**
     * The text is trimmed first, so " 8080 " reads as 8080, while "8080.0" reads as null.
     */
    fun getInt(key: String): Int? = getString(key)?.trim()?.toIntOrNull()

    fun getFloat(key: String): Float? = getString(key)?.trim()?.toFloatOrNull()

    /** Checkboxes are only posted when ticked. */
    fun hasKey(key: String): Boolean = parameters.containsKey(key)
}
