/*
 * Shows ServerUiState items as server rows. onCreateViewHolder inflates each row from item_server,
 * and onBindViewHolder fills in a flag built from the two-letter country code, the name and the
 * country. The status text and the connect button follow the state's flags, with connecting taking
 * precedence over connected. Each bind attaches a ServerAdapterClickListener of kind 0. On a click
 * it calls onDisconnect for a connected state and onConnect otherwise, passing the row's
 * ServerInfo.
 */
package org.amnezia.awg.adapter;

import android.view.LayoutInflater;
import android.view.View;
import android.widget.TextView;

import androidx.recyclerview.widget.ListAdapter;
import androidx.recyclerview.widget.RecyclerView;
import androidx.recyclerview.widget.RecyclerView$ViewHolder;

import com.google.android.material.button.MaterialButton;

import java.util.Locale;

import kotlin.ResultKt;
import kotlin.jvm.functions.Function1;

import org.amnezia.awg.api.ServerInfo;
import org.amnezia.awg.fragment.ServerListFragment$onViewCreated$1;

import ru.podzamkom.android.R;

public final class ServerAdapter extends ListAdapter {
    /**
     * One item callback instance is shared by every adapter and handed to ListAdapter in the
     * constructor; the differ uses it to compare successive lists.
     */
    public static final InviteAdapter$Companion$DIFF$1 DIFF = new InviteAdapter$Companion$DIFF$1(1);
    public final Function1 onConnect;
    public final Function1 onDisconnect;

    public ServerAdapter(ServerListFragment$onViewCreated$1 onConnect, ServerListFragment$onViewCreated$1 onDisconnect) {
        super(DIFF);
        this.onConnect = onConnect;
        this.onDisconnect = onDisconnect;
    }

    @Override
    public final void onBindViewHolder(RecyclerView$ViewHolder viewHolder, int position) {
        ServerAdapterViewHolder serverViewHolder = (ServerAdapterViewHolder) viewHolder;
        // Items are read from the differ's current read-only list, so position indexes the list
        // most recently submitted.
        ServerUiState serverUiState = (ServerUiState) this.mDiffer.mReadOnlyList.get(position);
        ServerInfo serverInfo = serverUiState.server;
        String countryCode = serverInfo.getCountryCode();
        String flagText;
        // Any code whose length is not exactly 2, including an empty one, shows the globe symbol
        // instead of a flag.
        if (countryCode.length() != 2) {
            flagText = "🌐";
        } else {
            // Shift each letter into the regional indicator range to build the flag emoji
            String upperCode = countryCode.toUpperCase(Locale.ROOT);
            ResultKt.checkNotNullExpressionValue(upperCode, "toUpperCase(...)");
            // 127397 is the distance from 'A' (65) to REGIONAL INDICATOR A (U+1F1E6). For "US",
            // 'U' 85 becomes 127482 and 'S' 83 becomes 127480, and that pair renders as one flag.
            // Only A–Z land inside the indicator block.
            int firstSymbol = Character.codePointAt(upperCode, 0) + 127397;
            int secondSymbol = Character.codePointAt(upperCode, 1) + 127397;
            flagText = new String(Character.toChars(firstSymbol)).concat(new String(Character.toChars(secondSymbol)));
        }
        serverViewHolder.flag.setText(flagText);
        serverViewHolder.name.setText(serverInfo.getName());
        serverViewHolder.country.setText(serverInfo.getCountry());
        boolean isConnecting = serverUiState.isConnecting;
        View view = serverViewHolder.itemView;
        TextView textView = serverViewHolder.status;
        MaterialButton materialButton = serverViewHolder.connectButton;
        // The connecting branch disables the button and shows an ellipsis. It sets neither the
        // button background nor the button text colour, so a recycled row keeps those from its
        // previous binding.
        if (isConnecting) {
            textView.setText(view.getContext().getString(R.string.server_connecting));
            textView.setTextColor(-2840509);
            // 0 is View.VISIBLE; the not-connected branch uses 8, View.GONE, which hides the
            // status line and releases its space.
            textView.setVisibility(0);
            materialButton.setEnabled(false);
            materialButton.setText("…");
        } else {
            // The connected branch keeps this colour; the not-connected branch replaces it before
            // it is applied below.
            int buttonTextColor = -38037;
            if (serverUiState.isConnected) {
                textView.setText(view.getContext().getString(R.string.server_connected));
                textView.setTextColor(-11751600);
                textView.setVisibility(0);
                materialButton.setEnabled(true);
                materialButton.setText(view.getContext().getString(R.string.server_disconnect));
                materialButton.setBackgroundColor(-13417387);
            } else {
                textView.setVisibility(8);
                materialButton.setEnabled(true);
                materialButton.setText(view.getContext().getString(R.string.server_connect));
                materialButton.setBackgroundColor(-2840509);
                buttonTextColor = -15918294;
            }
            materialButton.setTextColor(buttonTextColor);
        }
        // A new listener is created on every bind and captures this state, so a click acts on the
        // state the row was last bound with.
        materialButton.setOnClickListener(new ServerAdapterClickListener(0, serverUiState, this, serverInfo));
    }

    @Override
    public final RecyclerView$ViewHolder onCreateViewHolder(RecyclerView recyclerView) {
        ResultKt.checkNotNullParameter(recyclerView, "parent");
        // attachToRoot is false because RecyclerView attaches the row itself; passing the parent
        // still lets the layout params be resolved.
        View viewInflate = LayoutInflater.from(recyclerView.getContext()).inflate(R.layout.item_server, recyclerView, false);
        ResultKt.checkNotNull(viewInflate);
        return new ServerAdapterViewHolder(viewInflate);
    }
}
