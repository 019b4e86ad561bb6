/*
 * Tells DiffUtil whether two list entries are the same item and whether their contents match, with
 * type choosing between invites and server states.
 */
package app.vpn.ui;

import androidx.recyclerview.widget.DiffUtil;

import org.amnezia.awg.api.InviteInfo;

// Type 0 compares invites, any other type compares server states.
public final class ItemDiffCallback extends DiffUtil.ItemCallback<Object> {
    public final int type;

    public ItemDiffCallback(int type) {
        this.type = type;
    }

    /**
     * DiffUtil calls this only for pairs already judged to be the same item, and false makes that
     * row rebind, for example when an invite becomes used.
     */
    @Override // androidx.recyclerview.widget.DiffUtil.ItemCallback
    public final boolean areContentsTheSame(Object oldItem, Object newItem) {
        switch (this.type) {
            case 0:
                return ((InviteInfo) oldItem).equals((InviteInfo) newItem);
            default:
                return ((ServerUiState) oldItem).equals((ServerUiState) newItem);
        }
    }

    /**
     * Identity rests on the id alone, so an entry whose other fields change is reported as changed
     * rather than removed and added again.
     */
    @Override // androidx.recyclerview.widget.DiffUtil.ItemCallback
    public final boolean areItemsTheSame(Object oldItem, Object newItem) {
        switch (this.type) {
            case 0: {
                InviteInfo oldInvite = (InviteInfo) oldItem;
                InviteInfo newInvite = (InviteInfo) newItem;
                return oldInvite.getId() == newInvite.getId();
            }
            default: {
                ServerUiState oldState = (ServerUiState) oldItem;
                ServerUiState newState = (ServerUiState) newItem;
                return oldState.serverInfo.getId() == newState.serverInfo.getId();
            }
        }
    }
}
