/*
 * Holds one gallery entry's id, display fields, greeting and author as read-only values.
 */
package com.torsato.remote

data class GalleryCharacter(
  val id: String,
  val name: String,
  val emoji: String,
  val greeting: String,
  val author: String,
)
