/*
 * Suspend block that parses a config string into a Config, reading it line by line through a
 * BufferedReader over a StringReader. It has no suspension points, so it finishes in one call to
 * invokeSuspend. create builds a fresh instance with the same config text for each start.
 */
package app.serverlist;

import java.io.BufferedReader;
import java.io.StringReader;

import kotlin.ResultKt;
import kotlin.Unit;
import kotlin.coroutines.Continuation;
import kotlin.coroutines.jvm.internal.SuspendLambda;
import kotlin.jvm.functions.Function2;

import org.amnezia.awg.config.Config;

public final class ParseConfigCoroutine extends SuspendLambda implements Function2<Object, Object, Object> {
    public final String config;

    public ParseConfigCoroutine(String config, Continuation completion) {
        super(2, completion);
        this.config = config;
    }

    @Override
    public final Continuation create(Object value, Continuation completion) {
        return new ParseConfigCoroutine(this.config, completion);
    }

    @Override
    public final Object invoke(Object scope, Object continuation) {
        return ((ParseConfigCoroutine) create(scope, (Continuation) continuation)).invokeSuspend(Unit.INSTANCE);
    }

    @Override
    public final Object invokeSuspend(Object result) {
        // A failed result that is passed in is rethrown before parsing starts. Exceptions from
        // Config.parse propagate to whoever runs the coroutine.
        ResultKt.throwOnFailure(result);
        return Config.parse(new BufferedReader(new StringReader(this.config)));
    }
}
