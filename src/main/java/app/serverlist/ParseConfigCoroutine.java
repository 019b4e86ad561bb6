package app.serverlist;

import java.io.BufferedReader;
import java.io.StringReader;

/**
 * Coroutine that parses a config string. The text is wrapped in a reader so the parser can read it
 * as a stream.
 */
public final class ParseConfigCoroutine extends w4.g_2 implements c5.p_2 {
    public final String config;

    public ParseConfigCoroutine(String config, u4.d_2 completion) {
        super(2, completion);
        this.config = config;
    }

    @Override
    public final u4.d_2 create(Object value, u4.d_2 completion) {
        return new ParseConfigCoroutine(this.config, completion);
    }

    @Override
    public final Object invoke(Object p1, Object continuation) {
        return ((ParseConfigCoroutine) create((m5.a0_2) p1, (u4.d_2) continuation)).invokeSuspend(q4.g_2.a);
    }

    @Override
    public final Object invokeSuspend(Object result) {
        a.a_2.Z(result);
        return r6.d_2.a(new BufferedReader(new StringReader(this.config)));
    }
}
