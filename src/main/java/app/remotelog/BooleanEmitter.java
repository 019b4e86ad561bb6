package app.remotelog;

import a.ResultUtils;

import c5.Function2;

import d1.b_2;

import q4.Unit;

import u4.Continuation;

import w4.SuspendLambda;

/**
 * Always writes the flag under TUNNEL_KEY; false is stored, not removed.
 */
public final class BooleanEmitter extends SuspendLambda implements Function2 {
    public Object scope;
    public final boolean tunnel;

    @Override
    public final Object invoke(Object p1, Object p2) {
        return ((BooleanEmitter) create((b_2) p1, (Continuation) p2)).invokeSuspend(Unit.INSTANCE);
    }

    public BooleanEmitter(boolean z, Continuation continuation) {
        super(2, continuation);
        this.tunnel = z;
    }

    @Override
    public final Continuation create(Object p1, Continuation continuation) {
        BooleanEmitter latestInternal = new BooleanEmitter(this.tunnel, continuation);
        latestInternal.scope = p1;
        return latestInternal;
    }

    @Override
    public final Object invokeSuspend(Object obj) {
        ResultUtils.throwOnFailure(obj);
        ((b_2) this.scope).d(LogRepository.TUNNEL_KEY, Boolean.valueOf(this.tunnel));
        return Unit.INSTANCE;
    }
}
