package app.vpn.ui;

import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.view.View;
import android.widget.Toast;

import androidx.fragment.app.Fragment;

import org.amnezia.awg.api.InviteInfo;

import ru.podzamkom.android.R;

/**
 * Copy button listener. Kind 0: owner is a Context and value an invite, whose code is copied
 * (invites list). Kind 1: owner is a Fragment and value the text itself (password dialog).
 */
public final class CopyClickListener implements View.OnClickListener {
    public final Object owner;
    public final int kind;
    public final Object value;

    public CopyClickListener(Object owner, int kind, Object value) {
        this.owner = owner;
        this.kind = kind;
        this.value = value;
    }

    @Override
    public final void onClick(View v) {
        Context ctx = kind == 0 ? (Context) owner : ((Fragment) owner).requireContext();
        String text = kind == 0 ? ((InviteInfo) value).getCode() : (String) value;
        ClipboardManager clipboard = (ClipboardManager) ctx.getSystemService(Context.CLIPBOARD_SERVICE);
        clipboard.setPrimaryClip(ClipData.newPlainText(kind == 0 ? "invite code" : "password", text));
        Toast.makeText(ctx, R.string.copied, Toast.LENGTH_SHORT).show();
    }
}
