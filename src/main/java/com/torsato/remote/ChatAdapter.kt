/*
 * Renders chat messages in a RecyclerView as bubbles: user messages are right-aligned, and bot
 * messages are left-aligned with an avatar and a sender label. add appends a message and
 * updateLast rewrites the newest one, and each notifies only the row it touched. Binding parses
 * the sender prefix out of the stored text, so the shown body and the label both come from a
 * single string.
 */
package com.torsato.remote

import android.graphics.Color
import android.view.Gravity
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.LinearLayout
import android.widget.TextView
import androidx.core.content.ContextCompat
import androidx.recyclerview.widget.RecyclerView

class ChatAdapter : RecyclerView.Adapter<ChatAdapter.VH>() {

    private val items = mutableListOf<ChatMessage>()

    fun add(msg: ChatMessage) {
        items.add(msg)
        notifyItemInserted(items.size - 1)
    }

    /**
     * Rewrites only the newest message's text and keeps its side; does nothing when the list is
     * empty.
     */
    fun updateLast(text: String) {
        if (items.isEmpty()) return
        val i = items.size - 1
        items[i] = items[i].copy(text = text)
        notifyItemChanged(i)
    }

    class VH(
        itemView: LinearLayout,
        val avatar: View,
        val label: TextView,
        val text: TextView,
    ) : RecyclerView.ViewHolder(itemView)

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): VH {
        val root = LayoutInflater.from(parent.context)
            .inflate(R.layout.item_message, parent, false) as LinearLayout
        return VH(
            root,
            root.findViewById(R.id.messageAvatar),
            root.findViewById(R.id.messageLabel),
            root.findViewById(R.id.messageText),
        )
    }

    override fun onBindViewHolder(holder: VH, position: Int) {
        val m = items[position]
        // Drops the "Sender: " prefix, so "Torsato: hi" shows "hi"; text without ": " is shown
        // whole.
        val rawText = m.text.substringAfter(": ", m.text).trim()
        // Matches either thinking marker anywhere in the text, case-insensitively; only bot rows
        // use it.
        val isThinking = m.text.contains("думает", ignoreCase = true) ||
            m.text.contains("thinking", ignoreCase = true)
        // User text drops only the "Вы: " prefix, so "Вы: hello" shows "hello".
        holder.text.text = if (m.isUser) m.text.removePrefix("Вы: ").trim() else rawText
        val row = holder.itemView as LinearLayout
        row.gravity = if (m.isUser) Gravity.END else Gravity.START
        if (m.isUser) {
            // Visibility, background and color are set in both branches because recycled holders
            // keep the previous row's state.
            holder.avatar.visibility = View.GONE
            holder.label.visibility = View.GONE
            holder.text.setBackgroundResource(R.drawable.bg_bubble_user)
            holder.text.setTextColor(Color.parseColor("#D6E4FF"))
        } else {
            holder.avatar.visibility = View.VISIBLE
            holder.label.visibility = View.VISIBLE
            // Text before the first colon, e.g. "Torsato"; with no colon the whole text is used,
            // and the fallback applies only when that is blank.
            val sender = m.text.substringBefore(":").ifBlank { "Torsato" }
            holder.label.text = sender
            holder.text.setBackgroundResource(R.drawable.bg_bubble_bot)
            // Reset first so a holder reused from a thinking row does not stay gold.
            holder.text.setTextColor(ContextCompat.getColor(holder.text.context, R.color.sol_text))
            if (isThinking) {
                holder.label.text = "$sender · thinking"
                holder.text.setTextColor(ContextCompat.getColor(holder.text.context, R.color.sol_gold))
            }
        }
        (holder.text.layoutParams as LinearLayout.LayoutParams).gravity =
            if (m.isUser) Gravity.END else Gravity.START
        // Reassigning the same params makes the view request a new layout, so the changed gravity
        // takes effect.
        holder.text.layoutParams = holder.text.layoutParams
    }

    override fun getItemCount(): Int = items.size
}
