/*
 * Finds and keeps the five views of a server row, once per holder, for ServerAdapter to fill on
 * each bind.
 */
package app.vpn.ui;

import android.view.View;
import android.widget.TextView;

import com.google.android.material.button.MaterialButton;

import kotlin.jvm.internal.Intrinsics;

import androidx.recyclerview.widget.RecyclerView;

import ru.podzamkom.android.R;

public final class ServerViewHolder extends RecyclerView.ViewHolder {
    public final MaterialButton connectButton;
    public final TextView statusText;
    public final TextView flagText;
    public final TextView nameText;
    public final TextView countryText;

    /**
     * Every lookup must succeed and match its cast, since a missing id throws NullPointerException
     * and a wrong view type throws ClassCastException. item_server must therefore define
     * country_flag, server_name, server_country, server_status and connect_button with these
     * types.
     */
    public ServerViewHolder(View view) {
        super(view);
        View flagView = view.findViewById(R.id.country_flag);
        Intrinsics.checkNotNullExpressionValue(flagView, "findViewById(...)");
        this.flagText = (TextView) flagView;
        View nameView = view.findViewById(R.id.server_name);
        Intrinsics.checkNotNullExpressionValue(nameView, "findViewById(...)");
        this.nameText = (TextView) nameView;
        View countryView = view.findViewById(R.id.server_country);
        Intrinsics.checkNotNullExpressionValue(countryView, "findViewById(...)");
        this.countryText = (TextView) countryView;
        View statusView = view.findViewById(R.id.server_status);
        Intrinsics.checkNotNullExpressionValue(statusView, "findViewById(...)");
        this.statusText = (TextView) statusView;
        View buttonView = view.findViewById(R.id.connect_button);
        Intrinsics.checkNotNullExpressionValue(buttonView, "findViewById(...)");
        this.connectButton = (MaterialButton) buttonView;
    }
}
