/*
 * Renders ServerUiState entries as server rows that show a flag, name, country, a status line and
 * one button. Status and button follow a three-way choice: connecting is checked before connected,
 * and connected before idle. Each bind attaches a kind-0 ButtonClickListener that calls this
 * adapter's connectAction or disconnectAction with the row's ServerInfo. The list is diffed by the
 * shared type-1 ItemDiffCallback.
 */
package app.vpn.ui;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.google.android.material.button.MaterialButton;

import androidx.recyclerview.widget.ListAdapter;
import androidx.recyclerview.widget.RecyclerView;

import kotlin.Unit;
import kotlin.jvm.functions.Function1;
import kotlin.jvm.internal.Intrinsics;

import java.util.Locale;

import org.amnezia.awg.api.ServerInfo;

import ru.podzamkom.android.R;

import app.serverlist.ServerSelectedHandler;

public final class ServerAdapter extends ListAdapter<Object, RecyclerView.ViewHolder> {
    public static final ItemDiffCallback diffCallback = new ItemDiffCallback(1);
    /**
     * Invoked with the row's ServerInfo when its state is not connected.
     */
    public final Function1<ServerInfo, Unit> connectAction;
    /**
     * Invoked with the row's ServerInfo when its state is connected.
     */
    public final Function1<ServerInfo, Unit> disconnectAction;

    public ServerAdapter(Function1<ServerInfo, Unit> connectAction, Function1<ServerInfo, Unit> disconnectAction) {
        super(diffCallback);
        this.connectAction = connectAction;
        this.disconnectAction = disconnectAction;
    }

    @Override // androidx.recyclerview.widget.RecyclerView.Adapter
    public final void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        ServerViewHolder serverHolder = (ServerViewHolder) holder;
        ServerUiState state = (ServerUiState) getItem(position);
        ServerInfo server = state.serverInfo;
        String countryCode = server.getCountryCode();
        String flag;
        // Any country code that is not exactly two chars long, such as an empty or three-letter
        // one, gets a fixed fallback symbol.
        if (countryCode.length() != 2) {
            flag = "\ud83c\udf10";
        } else {
            // Each letter is shifted to its regional indicator symbol to form a flag
            Locale locale = Locale.ROOT;
            String upperFirst = countryCode.toUpperCase(locale);
            Intrinsics.checkNotNullExpressionValue(upperFirst, "toUpperCase(...)");
            // 127397 is the distance from 'A' (65) to the first regional indicator (127462), so
            // for "de" the 'D' (68) becomes 127465 and the 'E' (69) becomes 127466.
            int firstCodePoint = Character.codePointAt(upperFirst, 0) + 127397;
            String upperSecond = countryCode.toUpperCase(locale);
            Intrinsics.checkNotNullExpressionValue(upperSecond, "toUpperCase(...)");
            int secondCodePoint = Character.codePointAt(upperSecond, 1) + 127397;
            // The shifted values lie above U+FFFF, so toChars returns a surrogate pair for each
            // letter and the flag is four chars long.
            char[] firstChars = Character.toChars(firstCodePoint);
            Intrinsics.checkNotNullExpressionValue(firstChars, "toChars(...)");
            String firstSymbol = new String(firstChars);
            char[] secondChars = Character.toChars(secondCodePoint);
            Intrinsics.checkNotNullExpressionValue(secondChars, "toChars(...)");
            flag = firstSymbol.concat(new String(secondChars));
        }
        serverHolder.flagText.setText(flag);
        String name = server.getName();
        serverHolder.nameText.setText(name);
        String country = server.getCountry();
        serverHolder.countryText.setText(country);
        View itemView = serverHolder.itemView;
        TextView status = serverHolder.statusText;
        MaterialButton button = serverHolder.connectButton;
        // Connecting is checked first, so a state with both flags set shows as connecting and its
        // button is disabled.
        if (state.connecting) {
            status.setText(itemView.getContext().getString(R.string.server_connecting));
            status.setTextColor(-2840509);
            status.setVisibility(View.VISIBLE);
            button.setEnabled(false);
            button.setText("\u2026");
        } else if (state.connected) {
            status.setText(itemView.getContext().getString(R.string.server_connected));
            status.setTextColor(-11751600);
            status.setVisibility(View.VISIBLE);
            button.setEnabled(true);
            button.setText(itemView.getContext().getString(R.string.server_disconnect));
            button.setBackgroundColor(-13417387);
            button.setTextColor(-38037);
        } else {
            // GONE removes the status line from the layout, so an idle row keeps no space for it.
            status.setVisibility(View.GONE);
            button.setEnabled(true);
            button.setText(itemView.getContext().getString(R.string.server_connect));
            button.setBackgroundColor(-2840509);
            button.setTextColor(-15918294);
        }
        // The listener keeps this bind's state, so the row needs a rebind to act on a new state,
        // and the diff triggers one when contents differ.
        button.setOnClickListener(new ButtonClickListener(state, this, server, 0));
    }

    @Override // androidx.recyclerview.widget.RecyclerView.Adapter
    public final RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        Intrinsics.checkNotNullParameter(parent, "parent");
        View viewInflate = LayoutInflater.from(parent.getContext()).inflate(R.layout.item_server, parent, false);
        // Throws if inflation returns null.
        Intrinsics.checkNotNull(viewInflate);
        return new ServerViewHolder(viewInflate);
    }
}
