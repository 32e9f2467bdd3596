/*
 * Lists the selectable lines: an automatic entry with an empty name, followed by each name in
 * Session.proxies. A mark is shown on the row that matches Prefs.selectedNode. Tapping a row
 * passes its name to MainActivity.selectNode. bind() builds a new adapter on each call, so the
 * list reflects the current session and preference state.
 */
package com.jalvivo.app.ui

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.fragment.app.Fragment
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.jalvivo.app.R
import com.jalvivo.app.core.Prefs
import com.jalvivo.app.core.Session
import com.jalvivo.app.databinding.FragmentLinesBinding

class LinesFragment : Fragment() {

    private var _b: FragmentLinesBinding? = null
    private val b get() = _b!!

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View {
        _b = FragmentLinesBinding.inflate(inflater, container, false)
        return b.root
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        b.list.layoutManager = LinearLayoutManager(requireContext())
        bind()
    }

    fun bind() {
        if (_b == null) return
        // 第一项固定为"自动选择"（空字符串）
        val items = mutableListOf("")
        items.addAll(Session.proxies.map { it.name })
        b.list.adapter = object : RecyclerView.Adapter<VH>() {
            override fun onCreateViewHolder(parent: ViewGroup, viewType: Int) =
                VH(layoutInflater.inflate(R.layout.item_line, parent, false))
            override fun getItemCount() = items.size
            override fun onBindViewHolder(holder: VH, position: Int) {
                val name = items[position]
                holder.name.text = name.ifBlank { getString(R.string.node_auto) }
                // The selection is read when each row binds, so the marks change only when rows
                // are bound again, for example after another bind().
                val selected = Prefs.selectedNode
                // A row is marked on an exact name match, or when both the row name and the
                // selection are blank, so a whitespace-only selection still marks the automatic
                // row.
                holder.mark.visibility = if (selected == name || (name.isBlank() && selected.isBlank())) View.VISIBLE else View.GONE
                holder.itemView.setOnClickListener {
                    (activity as MainActivity).selectNode(name)
                }
            }
        }
    }

    override fun onDestroyView() { _b = null; super.onDestroyView() }

    /**
     * Expects item_line to contain TextViews with the ids name and mark.
     */
    class VH(v: View) : RecyclerView.ViewHolder(v) {
        val name: TextView = v.findViewById(R.id.name)
        val mark: TextView = v.findViewById(R.id.mark)
    }
}
