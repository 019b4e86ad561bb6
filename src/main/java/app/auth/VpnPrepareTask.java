package app.auth;

import android.content.Intent;
import android.net.VpnService;

import app.tunnel.PeerStats;

import kotlin.ResultKt;
import kotlin.Unit;
import kotlin.coroutines.Continuation;
import kotlin.coroutines.intrinsics.IntrinsicsKt;
import kotlin.coroutines.jvm.internal.SuspendLambda;
import kotlin.jvm.functions.Function2;

import kotlinx.coroutines.CoroutineScope;

import org.amnezia.awg.Application;
import org.amnezia.awg.activity.TunnelToggleActivity;

/**
 * The quick settings tile's fallback: asks for VPN consent when the system has none yet, then
 * toggles the last-used tunnel (ToggleTunnel shows ErrorMessages' text for a failure and closes the
 * activity). Without a last-used tunnel there is nothing to toggle and the activity closes.
 */
public final class VpnPrepareTask extends SuspendLambda implements Function2<Object, Object, Object> {
    public final TunnelToggleActivity activity;
    public PeerStats tunnel;
    public int label;

    public VpnPrepareTask(TunnelToggleActivity activity, Continuation continuation) {
        super(2, continuation);
        this.activity = activity;
    }

    @Override
    public final Continuation create(Object value, Continuation continuation) {
        return new VpnPrepareTask(this.activity, continuation);
    }

    @Override
    public final Object invoke(Object scope, Object argument) {
        return ((VpnPrepareTask) create((CoroutineScope) scope, (Continuation) argument)).invokeSuspend(Unit.INSTANCE);
    }

    @Override
    public final Object invokeSuspend(Object result) {
        Object suspended = IntrinsicsKt.getCOROUTINE_SUSPENDED();
        while (true) {
            ResultKt.throwOnFailure(result);
            switch (this.label) {
                case 0:
                    // The manager's tunnels are loaded before its last-used one is read.
                    this.label = 1;
                    result = Application.Companion.getTunnelManager().getTunnels(this);
                    break;
                case 1:
                    this.tunnel = Application.Companion.getTunnelManager().getActiveTunnel();
                    if (this.tunnel == null) {
                        this.activity.finishAffinity();
                        return Unit.INSTANCE;
                    }
                    this.label = 2;
                    Intent consent = VpnService.prepare(this.activity);
                    if (consent == null) {
                        result = Unit.INSTANCE;
                    } else {
                        // The result callback completes consentResult; a refusal still goes on to
                        // the toggle, whose failure text tells the user.
                        this.activity.resultLauncher.launch(consent);
                        result = this.activity.consentResult.await(this);
                    }
                    break;
                case 2:
                    this.label = 3;
                    result = new ToggleTunnel(this.tunnel, this.activity).toggle(this);
                    break;
                case 3:
                    return Unit.INSTANCE;
                default:
                    throw new IllegalStateException("call to 'resume' before 'invoke' with coroutine");
            }
            if (result == suspended) {
                return suspended;
            }
        }
    }
}
