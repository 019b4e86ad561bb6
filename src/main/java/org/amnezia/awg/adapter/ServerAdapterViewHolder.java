package org.amnezia.awg.adapter;

import android.view.View;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.google.android.material.button.MaterialButton;

import kotlin.jvm.internal.Intrinsics;

import ru.podzamkom.android.R;

/**
 * Looks up the card's child views once per holder, so binding does no view searches.
 */
public final class ServerAdapterViewHolder extends RecyclerView.ViewHolder {
    public final MaterialButton connectButton;
    public final TextView country;
    public final TextView flag;
    public final TextView name;
    public final TextView status;

    /**
     * Each id must exist in the inflated layout with the cast type. A missing id fails the null
     * check, and a wrong type fails the cast, both right here at creation.
     */
    public ServerAdapterViewHolder(View view) {
        super(view);
        View flagView = view.findViewById(R.id.country_flag);
        Intrinsics.checkNotNullExpressionValue(flagView, "findViewById(...)");
        this.flag = (TextView) flagView;
        View nameView = view.findViewById(R.id.server_name);
        Intrinsics.checkNotNullExpressionValue(nameView, "findViewById(...)");
        this.name = (TextView) nameView;
        View countryView = view.findViewById(R.id.server_country);
        Intrinsics.checkNotNullExpressionValue(countryView, "findViewById(...)");
        this.country = (TextView) countryView;
        View statusView = view.findViewById(R.id.server_status);
        Intrinsics.checkNotNullExpressionValue(statusView, "findViewById(...)");
        this.status = (TextView) statusView;
        View buttonView = view.findViewById(R.id.connect_button);
        Intrinsics.checkNotNullExpressionValue(buttonView, "findViewById(...)");
        this.connectButton = (MaterialButton) buttonView;
    }
}
