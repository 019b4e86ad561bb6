/*
 * Turns any throwable into a localized, user-facing message. Static maps link error enums and
 * parsed classes to string resource ids. describeError first walks down the cause chain to a
 * recognised exception, then builds the text from those maps. Bad-config errors get a three-part
 * message made of reason, context and optional explanation. Tunnel and root errors use a single
 * mapped string with their own format arguments. Anything else falls back to its own message or a
 * generic one.
 */
package app.remotelog;

import android.content.res.Resources;
import android.os.RemoteException;

import java.net.InetAddress;
import java.util.Map;

import org.amnezia.awg.backend.TunnelErrorCode;
import org.amnezia.awg.backend.TunnelFormattedException;
import org.amnezia.awg.config.BadConfigException;
import org.amnezia.awg.config.ConfigErrorReason;
import org.amnezia.awg.config.InetEndpointParseError;
import org.amnezia.awg.config.InetNetworkParseError;
import org.amnezia.awg.config.ParseException;
import org.amnezia.awg.crypto.KeyError;
import org.amnezia.awg.crypto.KeyException;
import org.amnezia.awg.crypto.KeyFormat;
import kotlin.Pair;
import kotlin.collections.MapsKt;
import kotlin.jvm.internal.Intrinsics;
import org.amnezia.awg.util.StringUtils;

import org.amnezia.awg.Application;
import ru.podzamkom.android.R;

public abstract class ErrorMessages {
    /**
     * Each field holds a Kotlin Map from an error key to a string resource id. Because the fields
     * are typed Object, every lookup casts to Map and reads the id as a Number.
     */
    public static final Object tunnelErrorMessages;
    public static final Object keyContentsMessages;
    public static final Object keyFormatMessages;
    public static final Object badConfigReasonMessages;
    /**
     * Keyed by the Class being parsed, including the primitive int.class. A ParseException whose
     * parsingClass is absent here falls back to parse_error_generic in describeError.
     */
    public static final Object parseErrorMessages;
    public static final Object shellErrorMessages;

    static {
        /* Mapping exceptions to error message resources */

        // configuration errors
        badConfigReasonMessages = MapsKt.mapOf(new Pair[]{
                new Pair<>(ConfigErrorReason.INVALID_KEY, R.string.bad_config_reason_invalid_key),
                new Pair<>(ConfigErrorReason.INVALID_NUMBER, R.string.bad_config_reason_invalid_number),
                new Pair<>(ConfigErrorReason.INVALID_VALUE, R.string.bad_config_reason_invalid_value),
                new Pair<>(ConfigErrorReason.MISSING_ATTRIBUTE, R.string.bad_config_reason_missing_attribute),
                new Pair<>(ConfigErrorReason.MISSING_SECTION, R.string.bad_config_reason_missing_section),
                new Pair<>(ConfigErrorReason.SYNTAX_ERROR, R.string.bad_config_reason_syntax_error),
                new Pair<>(ConfigErrorReason.UNKNOWN_ATTRIBUTE, R.string.bad_config_reason_unknown_attribute),
                new Pair<>(ConfigErrorReason.UNKNOWN_SECTION, R.string.bad_config_reason_unknown_section)
        });
        // connection errors
        tunnelErrorMessages = MapsKt.mapOf(new Pair[]{
                new Pair<>(TunnelErrorCode.UNKNOWN_KERNEL_MODULE_NAME, R.string.module_version_error),
                new Pair<>(TunnelErrorCode.AWG_QUICK_CONFIG_ERROR_CODE, R.string.tunnel_config_error),
                new Pair<>(TunnelErrorCode.TUNNEL_MISSING_CONFIG, R.string.no_config_error),
                new Pair<>(TunnelErrorCode.VPN_NOT_AUTHORIZED, R.string.vpn_not_authorized_error),
                new Pair<>(TunnelErrorCode.UNABLE_TO_START_VPN, R.string.vpn_start_error),
                new Pair<>(TunnelErrorCode.TUN_CREATION_ERROR, R.string.tun_create_error),
                new Pair<>(TunnelErrorCode.GO_ACTIVATION_ERROR_CODE, R.string.tunnel_on_error),
                new Pair<>(TunnelErrorCode.DNS_RESOLUTION_FAILURE, R.string.tunnel_dns_failure)
        });
        // key length explanations per key format
        keyFormatMessages = MapsKt.mapOf(new Pair[]{
                new Pair<>(KeyFormat.BASE64, R.string.key_length_explanation_base64),
                new Pair<>(KeyFormat.BINARY, R.string.key_length_explanation_binary),
                new Pair<>(KeyFormat.HEX, R.string.key_length_explanation_hex)
        });
        // key errors
        keyContentsMessages = MapsKt.mapOf(new Pair[]{
                new Pair<>(KeyError.CONTENTS, R.string.key_contents_error),
                new Pair<>(KeyError.LENGTH, R.string.key_length_error)
        });
        // parse errors by parsed type
        parseErrorMessages = MapsKt.mapOf(new Pair[]{
                new Pair<>(InetAddress.class, R.string.parse_error_inet_address),
                new Pair<>(InetEndpointParseError.class, R.string.parse_error_inet_endpoint),
                new Pair<>(InetNetworkParseError.class, R.string.parse_error_inet_network),
                new Pair<>(int.class, R.string.parse_error_integer)
        });
        // root shell errors
        shellErrorMessages = MapsKt.mapOf(new Pair[]{
                new Pair<>(RootError.NO_ROOT_ACCESS, R.string.error_root),
                new Pair<>(RootError.SHELL_MARKER_COUNT_ERROR, R.string.shell_marker_count_error),
                new Pair<>(RootError.SHELL_EXIT_STATUS_READ_ERROR, R.string.shell_exit_status_read_error),
                new Pair<>(RootError.SHELL_START_ERROR, R.string.shell_start_error),
                new Pair<>(RootError.CREATE_BIN_DIR_ERROR, R.string.create_bin_dir_error),
                new Pair<>(RootError.CREATE_TEMP_DIR_ERROR, R.string.create_temp_dir_error)
        });
    }
    /**
     * Describes an error and how to fix it.
     *
     * @param throwable the error to describe
     * @return the error message with an explanation
     */
    public static String describeError(Throwable throwable) {

        // Resources come from the application object rather than a passed Context, and every
        // branch below formats its text through them.
        Resources resources = Application.get().getResources();

        // unwrap causes until a known exception type is reached, stopping before a RemoteException
        while (throwable.getCause() != null
                && !(throwable instanceof BadConfigException)
                && !(throwable instanceof TunnelFormattedException)
                && !(throwable instanceof RootException)
        ) {
            Throwable cause = throwable.getCause();
            Intrinsics.checkNotNull(cause);
            // The walk stops one level above a RemoteException, so the wrapper that carried it is
            // described instead. If no known type or RemoteException appears, the walk ends at the
            // deepest cause. Example: a RuntimeException caused by a BadConfigException steps once
            // and stops at the BadConfigException.
            if (cause instanceof RemoteException) break;
            throwable = throwable.getCause();
        }

        // The message has three parts: a reason taken from the cause type or exception.reason, a
        // context naming the section or attribute, and an optional explanation.
        if (throwable instanceof BadConfigException) {
            Intrinsics.checkNotNull(resources);
            BadConfigException exception = (BadConfigException) throwable;
            String reason;
            if (exception.getCause() instanceof KeyException) {
                /* key error */
                KeyException keyException = (KeyException) exception.getCause();
                Intrinsics.checkNotNull(keyException);
                // MapsKt.getValue throws NoSuchElementException for a KeyError without an entry,
                // unlike the parse branch, which has a generic fallback.
                reason = resources.getString(((Number) MapsKt.getValue((Map) keyContentsMessages, keyException.error)).intValue());
                Intrinsics.checkNotNullExpressionValue(reason, "getString(...)");
            } else if (exception.getCause() instanceof ParseException) {
                ParseException parseException = (ParseException) exception.getCause();
                Object classMessages = parseErrorMessages;
                Object parsingClass = parseException.parsingClass;
                Integer num = R.string.parse_error_generic;
                // An unknown parsing class keeps parse_error_generic. For example, a
                // ParseException for int.class uses parse_error_integer.
                if (((Map<?, ?>) classMessages).containsKey(parsingClass)) {
                    num = ((Integer) ((Map<?, ?>) classMessages).get(parsingClass));
                }
                Intrinsics.checkNotNull(num);
                Object[] args = new Object[2];
                Intrinsics.checkNotNullExpressionValue(args[0] = resources.getString(num.intValue()), "getString(...)");
                args[1] = parseException.text;
                // parse_error_reason receives the type description first and the unparsed text
                // second.
                reason = resources.getString(R.string.parse_error_reason, args);
                Intrinsics.checkNotNullExpressionValue(reason, "getString(...)");
            } else {
                // With any other cause, the reason comes from exception.reason and is formatted
                // with exception.text. An unmapped reason throws NoSuchElementException.
                reason = resources.getString(((Number) MapsKt.getValue((Map) badConfigReasonMessages, exception.reason)).intValue(), exception.text);
                Intrinsics.checkNotNullExpressionValue(reason, "getString(...)");
            }
            String context;
            int contextInt = exception.location;
            int lineNumber = exception.section;
            // Location 1 means top level, so only the section value, rendered by
            // StringUtils.nameOf, fills the context.
            if (contextInt == 1) {
                context = resources.getString(R.string.bad_config_context_top_level, StringUtils.nameOf(lineNumber));
            } else {
                String string = StringUtils.nameOf(lineNumber);
                // Location codes 2 to 29 map to attribute names in order: 2 gives Address, 9 gives
                // MTU and 29 gives SpecialJunkI5. Any other code yields null, which the
                // checkNotNull below turns into a NullPointerException.
                String name = contextInt != 1 ? contextInt != 2 ? contextInt != 3 ? contextInt != 4 ? contextInt != 5 ? contextInt != 6 ? contextInt != 7 ? contextInt != 8 ? contextInt != 9 ? contextInt != 10 ? contextInt != 11 ? contextInt != 12 ? contextInt != 13 ? contextInt != 14 ? contextInt != 15 ? contextInt != 16 ? contextInt != 17 ? contextInt != 18 ? contextInt != 19 ? contextInt != 20 ? contextInt != 21 ? contextInt != 22 ? contextInt != 23 ? contextInt != 24 ? contextInt != 25 ? contextInt != 26 ? contextInt != 27 ? contextInt != 28 ? contextInt != 29 ? null : "SpecialJunkI5" : "SpecialJunkI4" : "SpecialJunkI3" : "SpecialJunkI2" : "SpecialJunkI1" : "TransportPacketMagicHeader" : "UnderloadPacketMagicHeader" : "ResponsePacketMagicHeader" : "InitPacketMagicHeader" : "TransportPacketJunkSize" : "CookieReplyPacketJunkSize" : "ResponsePacketJunkSize" : "InitPacketJunkSize" : "JunkPacketMaxSize" : "JunkPacketMinSize" : "JunkPacketCount" : "PublicKey" : "PrivateKey" : "PresharedKey" : "PersistentKeepalive" : "MTU" : "ListenPort" : "IncludedApplications" : "ExcludedApplications" : "Endpoint" : "DNS" : "AllowedIPs" : "Address" : "";
                Intrinsics.checkNotNull(name);
                context = resources.getString(R.string.bad_config_context, string, name);
            }
            Intrinsics.checkNotNull(context);
            String explanation = "";
            if (exception.getCause() instanceof KeyException) {
                /* key format explanation */
                KeyException keyException = (KeyException) exception.getCause();
                Intrinsics.checkNotNull(keyException);
                // Only length errors get an explanation, chosen by the key's format (base64,
                // binary or hex). Content errors leave it empty.
                if (keyException.error == KeyError.LENGTH) {
                    explanation = resources.getString(((Number) MapsKt.getValue((Map) keyFormatMessages, keyException.format)).intValue());
                    Intrinsics.checkNotNullExpressionValue(explanation, "getString(...)");
                }
            }
            else if (exception.getCause() instanceof ParseException) {
                ParseException cause = (ParseException) exception.getCause();
                Intrinsics.checkNotNull(cause);
                if (cause.getLocalizedMessage() != null) {
                    // The parse cause's own message is joined after ": " by StringUtils.concat. A
                    // null message leaves the explanation empty.
                    explanation = StringUtils.concat(": ", cause.getLocalizedMessage());
                }
            } else {
                /* value explanation by attribute */
                switch (contextInt) {
                    // Only locations 8, 9 and 10 get an explanation, matching ListenPort, MTU and
                    // PersistentKeepalive in the name table above. Every other location keeps the
                    // empty string.
                    case 8: // ListenPort
                        explanation = resources.getString(R.string.bad_config_explanation_udp_port);
                        Intrinsics.checkNotNullExpressionValue(explanation, "getString(...)");
                        break;
                    case 9: // MTU
                        explanation = resources.getString(R.string.bad_config_explanation_positive_number);
                        Intrinsics.checkNotNullExpressionValue(explanation, "getString(...)");
                        break;
                    case 10: // PersistentKeepalive
                        explanation = resources.getString(R.string.bad_config_explanation_pka);
                        Intrinsics.checkNotNullExpressionValue(explanation, "getString(...)");
                        break;
                }
            }
            // The reason and context fill bad_config_error, and StringUtils.append adds the
            // explanation, which may be empty. Example: reason INVALID_NUMBER at location 9 with
            // no cause yields the invalid-number reason, the MTU context and the positive-number
            // explanation.
            return StringUtils.append(resources.getString(R.string.bad_config_error, reason, context), explanation);
        } else if (throwable instanceof TunnelFormattedException) {

            /* connection error messages */
            TunnelFormattedException formattedException = (TunnelFormattedException) throwable;
            // formatArgs become the format arguments of the mapped string. An error code missing
            // from tunnelErrorMessages throws NoSuchElementException.
            String message = resources.getString(((Number) MapsKt.getValue((Map) tunnelErrorMessages, formattedException.errorCode)).intValue(), formattedException.formatArgs);
            Intrinsics.checkNotNull(message);
            return message;
        } else if (throwable instanceof RootException) {
            /* root shell messages */
            RootException rootException = (RootException) throwable;
            // Works the same way as tunnel errors: errorType picks the string and args fill it.
            String message = resources.getString(((Number) MapsKt.getValue((Map) shellErrorMessages, rootException.errorType)).intValue(), rootException.args);
            Intrinsics.checkNotNull(message);
            return message;

        } else {
            // Other throwables use their localized message when present. Otherwise generic_error
            // names the simple class, so an IOException without a message shows IOException in the
            // generic text.
            if (throwable.getLocalizedMessage() != null) {
                return throwable.getLocalizedMessage();
            } else {
                String message = resources.getString(R.string.generic_error, throwable.getClass().getSimpleName());
                Intrinsics.checkNotNull(message);
                return message;
            }
        }
    }
}
