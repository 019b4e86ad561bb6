package app.remotelog;

import a.ResultUtils;

import c5.Function2;

import d1.b_2;

import q4.Unit;

import u4.Continuation;

import w4.SuspendLambda;

import java.util.Set;

/**
 * Stores the error set under ERROR_SET_KEY, or removes the key when the set is empty.
 */
public final class ErrorSetEmitter extends SuspendLambda implements Function2 {
    public Object scope;
    public final Set errors;

    @Override
    public final Object invoke(Object p1, Object p2) {
        return ((ErrorSetEmitter) create((b_2) p1, (Continuation) p2)).invokeSuspend(Unit.INSTANCE);
    }

    public ErrorSetEmitter(Set set, Continuation continuation) {
        super(2, continuation);
        this.errors = set;
    }

    @Override
    public final Continuation create(Object p1, Continuation continuation) {
        ErrorSetEmitter latestInternal = new ErrorSetEmitter(this.errors, continuation);
        latestInternal.scope = p1;
        return latestInternal;
    }

    @Override
    public final Object invokeSuspend(Object obj) {
        ResultUtils.throwOnFailure(obj);
        b_2 preferences = (b_2) this.scope;
        // An empty set removes the key rather than storing an empty set; a null set throws here.
        if (this.errors.isEmpty()) {
            preferences.c(LogRepository.ERROR_SET_KEY);
            return Unit.INSTANCE;
        }
        preferences.d(LogRepository.ERROR_SET_KEY, this.errors);
        return Unit.INSTANCE;
    }
}
