/*
 * Shows GalleryCharacter entries in a RecyclerView, one row per item with its emoji, name and
 * author, and hands the tapped item to the onClick callback.
 */
package com.torsato.remote

import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView

class GalleryAdapter(
  private val onClick: (GalleryCharacter) -> Unit,
) : RecyclerView.Adapter<GalleryAdapter.VH>() {

  private val items = mutableListOf<GalleryCharacter>()

  /**
   * Copies the entries into the adapter's own list and redraws every row, so later changes to the
   * passed list are not seen.
   */
  fun setItems(list: List<GalleryCharacter>) {
    items.clear()
    items.addAll(list)
    notifyDataSetChanged()
  }

  override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): VH {
    val v = LayoutInflater.from(parent.context).inflate(R.layout.item_gallery_character, parent, false)
    return VH(v)
  }

  override fun onBindViewHolder(holder: VH, position: Int) {
    val item = items[position]
    holder.emoji.text = item.emoji
    holder.name.text = item.name
    holder.author.text = item.author
    // The listener is set again on every bind, so a recycled row reports the item it now shows.
    holder.itemView.setOnClickListener { onClick(item) }
  }

  override fun getItemCount(): Int = items.size

  class VH(v: View) : RecyclerView.ViewHolder(v) {
    val emoji: TextView = v.findViewById(R.id.galleryEmoji)
    val name: TextView = v.findViewById(R.id.galleryName)
    val author: TextView = v.findViewById(R.id.galleryAuthor)
  }
}
