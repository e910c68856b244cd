/*
 * Immutable value holding an entry's id, title and availability flag.
 */
package com.torsato.remote

data class ModelItem(
    val id: String,
    val title: String,
    val available: Boolean,
)
