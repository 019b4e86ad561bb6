package app.remotelog;

import a.ResultUtils;

import c5.Function2;

import d1.b_2;

import q4.Unit;

import u4.Continuation;

import w4.SuspendLambda;

/**
 * Stores msg under ERROR_MESSAGE_KEY, or removes the key when msg is null.
 */
public final class ErrorMessageEmitter extends SuspendLambda implements Function2 {
    public Object scope;
    public final String msg;

    @Override
    public final Object invoke(Object p1, Object p2) {
        return ((ErrorMessageEmitter) create((b_2) p1, (Continuation) p2)).invokeSuspend(Unit.INSTANCE);
    }

    public ErrorMessageEmitter(String str, Continuation continuation) {
        super(2, continuation);
        this.msg = str;
    }

    @Override
    public final Continuation create(Object p1, Continuation continuation) {
        ErrorMessageEmitter latestInternal = new ErrorMessageEmitter(this.msg,
                continuation);
        latestInternal.scope = p1;
        return latestInternal;
    }

    @Override
    public final Object invokeSuspend(Object obj) {
        ResultUtils.throwOnFailure(obj);
        b_2 preferences = (b_2) this.scope;
        // A null message clears the stored value instead of writing null.
        if (this.msg == null) {
            preferences.c(LogRepository.ERROR_MESSAGE_KEY);
            return Unit.INSTANCE;
        }
        preferences.d(LogRepository.ERROR_MESSAGE_KEY, this.msg);
        return Unit.INSTANCE;
    }
}
