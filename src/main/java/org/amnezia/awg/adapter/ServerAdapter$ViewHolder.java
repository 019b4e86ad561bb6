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
public final class ServerAdapter$ViewHolder extends RecyclerView.ViewHolder {
    public final MaterialButton connectButton;
    public final TextView country;
    public final TextView flag;
    public final TextView name;
    public final TextView status;

    /**
     * Each id must exist in the inflated layout with the cast type. A missing id fails the null
     * check, and a wrong type fails the cast, both right here at creation.
     */
    public ServerAdapter$ViewHolder(View view) {
        super(view);
        View viewFindViewById = view.findViewById(R.id.country_flag);
        Intrinsics.checkNotNullExpressionValue(viewFindViewById, "findViewById(...)");
        this.flag = (TextView) viewFindViewById;
        View viewFindViewById2 = view.findViewById(R.id.server_name);
        Intrinsics.checkNotNullExpressionValue(viewFindViewById2, "findViewById(...)");
        this.name = (TextView) viewFindViewById2;
        View viewFindViewById3 = view.findViewById(R.id.server_country);
        Intrinsics.checkNotNullExpressionValue(viewFindViewById3, "findViewById(...)");
        this.country = (TextView) viewFindViewById3;
        View viewFindViewById4 = view.findViewById(R.id.server_status);
        Intrinsics.checkNotNullExpressionValue(viewFindViewById4, "findViewById(...)");
        this.status = (TextView) viewFindViewById4;
        View viewFindViewById5 = view.findViewById(R.id.connect_button);
        Intrinsics.checkNotNullExpressionValue(viewFindViewById5, "findViewById(...)");
        this.connectButton = (MaterialButton) viewFindViewById5;
    }
}
