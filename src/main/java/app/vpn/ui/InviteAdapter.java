/*
 * Shows InviteInfo items in RecyclerView rows and fills each InviteViewHolder with the name, the
 * code and a used or active status. Rows for used invites get a disabled, dimmed copy button, and
 * active rows get an enabled, opaque one. Every row gets a CopyClickListener bound to its invite.
 */
package app.vpn.ui;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.recyclerview.widget.DiffUtil;
import androidx.recyclerview.widget.ListAdapter;
import androidx.recyclerview.widget.RecyclerView;

import kotlin.jvm.internal.Intrinsics;

import org.amnezia.awg.api.InviteInfo;

import ru.podzamkom.android.R;

public final class InviteAdapter extends ListAdapter<Object, RecyclerView.ViewHolder> {
    /**
     * Type 0 makes it compare invites by id and by equals, and callers pass it to the constructor.
     */
    public static final ItemDiffCallback diffCallback = new ItemDiffCallback(0);

    public InviteAdapter(DiffUtil.ItemCallback<Object> callback) {
        super(callback);
    }

    @Override // androidx.recyclerview.widget.RecyclerView.Adapter
    public final void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        // The casts assume every item is an InviteInfo and every holder came from
        // onCreateViewHolder.
        InviteViewHolder inviteHolder = (InviteViewHolder) holder;
        InviteInfo invite = (InviteInfo) getItem(position);
        Context ctx = inviteHolder.itemView.getContext();

        String name = invite.getCreatedForName();
        if (name == null) {
            // An invite with no recipient name shows a dash instead of blank text.
            name = "—";
        }
        inviteHolder.nameText.setText(name);
        String code = invite.getCode();
        inviteHolder.codeText.setText(code);

        // Both branches set text, color, enabled state and alpha, so a recycled holder keeps none
        // of these values from an earlier invite.
        if (invite.getUsed()) {
            inviteHolder.statusText.setText(ctx.getString(R.string.invite_status_used));
            inviteHolder.statusText.setTextColor(-7824982);
            inviteHolder.copyButton.setEnabled(false);
            inviteHolder.copyButton.setAlpha(0.3f);
        } else {
            inviteHolder.statusText.setText(ctx.getString(R.string.invite_status_active));
            inviteHolder.statusText.setTextColor(-11751600);
            inviteHolder.copyButton.setEnabled(true);
            inviteHolder.copyButton.setAlpha(1.0f);
        }

        inviteHolder.copyButton.setOnClickListener(new CopyClickListener(ctx, 0, invite));
    }

    @Override // androidx.recyclerview.widget.RecyclerView.Adapter
    public final RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        Intrinsics.checkNotNullParameter(parent, "parent");
        // attachToRoot is false because RecyclerView attaches the row itself, while the parent
        // still supplies the layout params.
        View viewInflate = LayoutInflater.from(parent.getContext()).inflate(R.layout.item_invite, parent, false);
        Intrinsics.checkNotNullExpressionValue(viewInflate, "inflate(...)");
        return new InviteViewHolder(viewInflate);
    }
}
