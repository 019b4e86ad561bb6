package app.remotelog;

/**
 * Preferences edit that stores the entry built from code, tag and network type.
 */
public final class WriteLogEntry extends w4.g_2 implements c5.p_2 {
    public Object L$0;
    public final int $code;
    public final String $tag;
    public final NetworkType $netType;

    public WriteLogEntry(int $code, String $tag, NetworkType $netType, u4.d_2 $super) {
        super(2, $super);
        this.$code = $code;
        this.$tag = $tag;
        this.$netType = $netType;
    }

    @Override
    public final u4.d_2 create(Object value, u4.d_2 completion) {
        WriteLogEntry action = new WriteLogEntry(this.$code, this.$tag, this.$netType, completion);
        // value is the preferences object being edited, and invokeSuspend reads it back from L$0.
        action.L$0 = value;
        return action;
    }

    @Override
    public final Object invoke(Object obj, Object obj2) {
        // The edit's result is discarded, so invoke always returns unit.
        WriteLogEntry action = (WriteLogEntry) create((d1.b_2) obj, (u4.d_2) obj2);
        q4.g_2 unit = q4.g_2.a;
        action.invokeSuspend(unit);
        return unit;
    }

    @Override
    public final Object invokeSuspend(Object obj) {
        d1.b_2 preferences = (d1.b_2) this.L$0;
        a.a_2.Z(obj);
        RootChecker repository = RootChecker.INSTANCE;
        preferences.c(RootChecker.buildEntry(this.$code, this.$tag, this.$netType));
        return q4.g_2.a;
    }
}
