/*
 * Shows the user's invites in a list and lets them create new ones. After the layout is inflated,
 * onViewCreated wires up the list, loads the invites once, and sets the floating button to open a
 * name dialog. A non-blank name is sent to ApiClient.createInvite, and after success the same
 * loadInvites helper fetches the list again. Requests run in lifecycleScope coroutines, and any
 * exception shows a short network-error toast instead of reaching the caller.
 */
package org.amnezia.awg.fragment

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ProgressBar
import android.widget.TextView
import android.widget.Toast

import androidx.appcompat.app.AlertDialog
import androidx.fragment.app.Fragment
import androidx.lifecycle.lifecycleScope
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView

import com.google.android.material.floatingactionbutton.FloatingActionButton
import com.google.android.material.textfield.TextInputEditText

import kotlinx.coroutines.launch

import app.vpn.ui.InviteAdapter
import org.amnezia.awg.api.ApiClient
import org.amnezia.awg.api.CreateInviteRequest

import ru.podzamkom.android.R

/**
 * List of invite codes with a button that creates a new invite under a given name.
 */
class InvitesFragment : Fragment() {

    /**
     * Assigned in onViewCreated, and replaced each time the view is recreated; reading it earlier
     * throws UninitializedPropertyAccessException.
     */
    lateinit var adapter: InviteAdapter

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View {
        return inflater.inflate(R.layout.fragment_invites, container, false)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        val recycler = view.findViewById<RecyclerView>(R.id.invites_list)
        val bar = view.findViewById<ProgressBar>(R.id.progress)
        val emptyText = view.findViewById<TextView>(R.id.empty_text)
        val fab = view.findViewById<FloatingActionButton>(R.id.fab_create)

        // submitList compares old and new lists with the diff callback, so only the changed rows
        // are redrawn.
        adapter = InviteAdapter(InviteAdapter.diffCallback)
        recycler.layoutManager = LinearLayoutManager(requireContext())
        recycler.adapter = adapter

        // Shows the progress bar, then fetches the invites; the bar is hidden again when done
        fun loadInvites() {
            bar.visibility = View.VISIBLE
            lifecycleScope.launch {
                try {
                    val invites = ApiClient.getInvites(requireContext())
                    adapter.submitList(invites)
                    // The empty message changes only after a successful fetch, for example a
                    // result of zero invites shows it; after a failure it keeps its previous
                    // state.
                    emptyText.visibility = if (invites.isEmpty()) View.VISIBLE else View.GONE
                } catch (_: Exception) {
                    Toast.makeText(context, getString(R.string.error_network), Toast.LENGTH_SHORT).show()
                } finally {
                    // Runs on both success and failure, so the progress bar never stays on screen
                    // after the request ends.
                    bar.visibility = View.GONE
                }
            }
        }

        loadInvites()

        fab.setOnClickListener {
            val input = TextInputEditText(requireContext())
            AlertDialog.Builder(requireContext())
                .setTitle(R.string.create_invite)
                .setMessage(R.string.invite_name_hint)
                .setView(input)
                .setPositiveButton(R.string.create) { _, _ ->
                    val name = input.text?.toString()?.trim() ?: ""
                    // The name is trimmed first, so an input of only spaces becomes empty and no
                    // request is sent.
                    if (name.isNotEmpty()) {
                        lifecycleScope.launch {
                            try {
                                ApiClient.createInvite(requireContext(), CreateInviteRequest(name))
                                // Reached only when createInvite returns without throwing, so a
                                // failed creation shows the toast and does not reload the list.
                                loadInvites()
                            } catch (_: Exception) {
                                Toast.makeText(context, getString(R.string.error_network), Toast.LENGTH_SHORT).show()
                            }
                        }
                    }
                }
                .setNegativeButton(R.string.cancel, null)
                .show()
        }
    }
}
