/*
 * A suspend lambda that shows a long toast saying the reconnect failed. invoke builds a fresh
 * instance through create and runs its body immediately.
 */
package app.remotelog;

import android.content.Context;
import android.widget.Toast;

import kotlin.ResultKt;
import kotlin.Unit;
import kotlin.coroutines.Continuation;
import kotlin.coroutines.jvm.internal.SuspendLambda;
import kotlin.jvm.functions.Function2;
import kotlinx.coroutines.CoroutineScope;
import org.amnezia.awg.Application;

import ru.podzamkom.android.R;

public final class ReconnectFailedToast extends SuspendLambda implements Function2<Object, Object, Object> {
    public ReconnectFailedToast(int i, Continuation continuation) {
        super(i, continuation);
    }

    @Override
    public final Continuation create(Object obj, Continuation continuation) {
        return new ReconnectFailedToast(2, continuation);
    }

    @Override
    public final Object invoke(Object obj, Object obj2) {
        // The scope argument is only cast, because create ignores it. invokeSuspend does not
        // suspend, so invoke can return Unit straight after running it.
        ReconnectFailedToast reconnectFailedToast = (ReconnectFailedToast) create((CoroutineScope) obj, (Continuation) obj2);
        Unit unit = Unit.INSTANCE;
        reconnectFailedToast.invokeSuspend(unit);
        return unit;
    }

    @Override
    public final Object invokeSuspend(Object obj) {
        // A failed result passed in is rethrown before any toast is shown.
        ResultKt.throwOnFailure(obj);
        try {
            Context applicationContext = Application.get().getApplicationContext();
            // Duration 1 is Toast.LENGTH_LONG. An exception while getting the context or showing
            // the toast is swallowed, so it does not propagate from here.
            Toast.makeText(applicationContext, applicationContext.getString(R.string.zombie_reconnect_failed), 1).show();
        } catch (Exception ignored) {
        }
        return Unit.INSTANCE;
    }
}
