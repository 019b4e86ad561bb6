// Stand-in for the absent tunnel library: why a backend failed to move a tunnel.
package org.amnezia.awg.backend;

public enum TunnelErrorCode {
    UNKNOWN_KERNEL_MODULE_NAME,
    AWG_QUICK_CONFIG_ERROR_CODE,
    TUNNEL_MISSING_CONFIG,
    VPN_NOT_AUTHORIZED,
    UNABLE_TO_START_VPN,
    TUN_CREATION_ERROR,
    GO_ACTIVATION_ERROR_CODE,
    DNS_RESOLUTION_FAILURE,
}
