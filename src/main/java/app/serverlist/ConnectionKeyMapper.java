package app.serverlist;

public final class ConnectionKeyMapper implements c5.l_2 {
    public final int mode;
    public final int randomPort;

    public ConnectionKeyMapper(int i, int i2) {
        this.mode = i2;
        this.randomPort = i;
    }

    @Override
    public final Object f(Object obj) {
        k5.h matchResult = (k5.h) obj;
        // Both branches do the same check, so mode does not change the output.
        switch (this.mode) {
            case 0:
                d5.i.e(matchResult, "mr");
                break;
            default:
                d5.i.e(matchResult, "mr");
                break;
        }
        // group 1 of the match, followed by the port
        return ((k5.e_2) matchResult.a()).get(1) + ":" + this.randomPort;
    }
}
