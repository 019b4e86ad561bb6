/*
 * Finds the four views of an invite row once, when the holder is built, so each bind can set them
 * without searching again.
 */
package app.vpn.ui;

import android.view.View;
import android.widget.ImageButton;
import android.widget.TextView;

import kotlin.jvm.internal.Intrinsics;

import androidx.recyclerview.widget.RecyclerView;

import ru.podzamkom.android.R;

public final class InviteViewHolder extends RecyclerView.ViewHolder {
    public final ImageButton copyButton;
    public final TextView codeText;
    public final TextView statusText;
    public final TextView nameText;

    /**
     * Each lookup throws NullPointerException if the row layout lacks that id, and each cast fails
     * if the view has another type, so the layout must match these ids and types.
     */
    public InviteViewHolder(View view) {
        super(view);
        View nameView = view.findViewById(R.id.invite_name);
        Intrinsics.checkNotNullExpressionValue(nameView, "findViewById(...)");
        this.nameText = (TextView) nameView;
        View codeView = view.findViewById(R.id.invite_code);
        Intrinsics.checkNotNullExpressionValue(codeView, "findViewById(...)");
        this.codeText = (TextView) codeView;
        View statusView = view.findViewById(R.id.invite_status);
        Intrinsics.checkNotNullExpressionValue(statusView, "findViewById(...)");
        this.statusText = (TextView) statusView;
        View copyView = view.findViewById(R.id.copy_button);
        Intrinsics.checkNotNullExpressionValue(copyView, "findViewById(...)");
        this.copyButton = (ImageButton) copyView;
    }
}
