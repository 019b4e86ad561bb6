/*
 * A value type holding an interface name, its config text and a list of port numbers, with equals,
 * hashCode and toString over all three. The constructor rejects null for each field, which is why
 * hashCode can call hashCode on them without checks.
 */
package app.serverlist;

import java.util.List;

import kotlin.jvm.internal.Intrinsics;

public final class InterfaceAttempt {
    public final String interfaceName;
    public final String configText;
    public final List<Integer> ports;

    public boolean equals(Object other) {
        if (this == other) {
            return true;
        }
        if (!(other instanceof InterfaceAttempt)) {
            return false;
        }
        InterfaceAttempt interfaceAttempt = (InterfaceAttempt) other;
        return Intrinsics.areEqual(this.interfaceName, interfaceAttempt.interfaceName) && Intrinsics.areEqual(this.configText, interfaceAttempt.configText) && Intrinsics.areEqual(this.ports, interfaceAttempt.ports);
    }

    public int hashCode() {
        // Combines the three hashes as (name * 31 + config) * 31 + ports. For hashes 1, 2 and 3
        // that gives (31 + 2) * 31 + 3 = 1026. Equal attempts get equal hashes because equals
        // compares the same three fields.
        return this.ports.hashCode() + (this.interfaceName.hashCode() * 31 + this.configText.hashCode()) * 31;
    }

    public String toString() {
        return "InterfaceAttempt(interfaceName=" + this.interfaceName + ", configText=" + this.configText + ", ports=" + this.ports + ')';
    }

    public InterfaceAttempt(String interfaceName, String configText, List<Integer> ports) {
        Intrinsics.checkNotNullParameter(interfaceName, "interfaceName");
        Intrinsics.checkNotNullParameter(configText, "configText");
        Intrinsics.checkNotNullParameter(ports, "ports");
        this.interfaceName = interfaceName;
        this.configText = configText;
        this.ports = ports;
    }

    public final String getConfigText() {
        return this.configText;
    }

    public final String getInterfaceName() {
        return this.interfaceName;
    }

    public final List<Integer> getPorts() {
        return this.ports;
    }
}
