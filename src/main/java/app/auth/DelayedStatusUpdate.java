package app.auth;

import app.tunnel.PeerConfig;

import kotlin.ResultKt;
import kotlin.Unit;
import kotlin.coroutines.Continuation;
import kotlin.coroutines.intrinsics.IntrinsicsKt;
import kotlin.coroutines.jvm.internal.SuspendLambda;
import kotlin.jvm.functions.Function2;

import kotlinx.coroutines.CoroutineScope;

import org.amnezia.awg.Application;
import org.amnezia.awg.activity.MainActivity;

/**
 * Restores the main screen's selected tunnel by name once the tunnel manager has loaded its
 * tunnels; a name no longer there selects nothing.
 */
public final class DelayedStatusUpdate extends SuspendLambda implements Function2<Object, Object, Object> {
    public final MainActivity activity;
    public final String tunnelName;
    public int label;

    public DelayedStatusUpdate(MainActivity activity, String tunnelName, Continuation continuation) {
        super(2, continuation);
        this.activity = activity;
        this.tunnelName = tunnelName;
    }

    @Override
    public final Continuation create(Object value, Continuation continuation) {
        return new DelayedStatusUpdate(this.activity, this.tunnelName, continuation);
    }

    @Override
    public final Object invoke(Object scope, Object argument) {
        return ((DelayedStatusUpdate) create((CoroutineScope) scope, (Continuation) argument)).invokeSuspend(Unit.INSTANCE);
    }

    @Override
    public final Object invokeSuspend(Object result) {
        switch (this.label) {
            case 0:
                ResultKt.throwOnFailure(result);
                this.label = 1;
                result = Application.Companion.getTunnelManager().getTunnels(this);
                if (result == IntrinsicsKt.getCOROUTINE_SUSPENDED()) {
                    return result;
                }
                break;
            case 1:
                ResultKt.throwOnFailure(result);
                break;
            default:
                throw new IllegalStateException("call to 'resume' before 'invoke' with coroutine");
        }
        this.activity.selectedTunnel = ((PeerConfig.Tunnels) result).get(this.tunnelName);
        return Unit.INSTANCE;
    }
}
