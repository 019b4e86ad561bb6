/*
 * Rewrites a regex match as its first capture group followed by a colon and a fixed port, for use
 * as a replacement function with Kotlin's Regex.
 */
package app.serverlist;

import kotlin.jvm.functions.Function1;
import kotlin.jvm.internal.Intrinsics;
import kotlin.text.MatchResult;

public final class ConnectionKeyMapper implements Function1<MatchResult, String> {
    public final int mode;
    public final int randomPort;

    public ConnectionKeyMapper(int randomPort, int mode) {
        this.mode = mode;
        this.randomPort = randomPort;
    }

    @Override
    public final String invoke(MatchResult matchResult) {
        switch (this.mode) {
            case 0:
                Intrinsics.checkNotNullParameter(matchResult, "mr");
                break;
            default:
                Intrinsics.checkNotNullParameter(matchResult, "mr");
                break;
        }
        // group 1 of the match, followed by the port
        return matchResult.getGroupValues().get(1) + ":" + this.randomPort;
    }
}
