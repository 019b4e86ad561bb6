/*
 * Starts a VpnPrepareTask coroutine on create and exposes a result launcher and a deferred that
 * the launcher's callback completes with the returned result. The task can therefore start a
 * consent screen and suspend until it answers.
 */
package org.amnezia.awg.activity;

import android.content.Intent;
import android.os.Bundle;

import androidx.activity.result.ActivityResult;
import androidx.activity.result.ActivityResultLauncher;
import androidx.activity.result.contract.ActivityResultContracts;

import androidx.appcompat.app.AppCompatActivity;

import androidx.lifecycle.LifecycleOwnerKt;

import app.auth.VpnPrepareTask;

import kotlin.coroutines.EmptyCoroutineContext;

import kotlinx.coroutines.BuildersKt;

import kotlinx.coroutines.CompletableDeferred;
import kotlinx.coroutines.CompletableDeferredKt;
import kotlinx.coroutines.CoroutineStart;
import kotlinx.coroutines.Job;

public final class TunnelToggleActivity extends AppCompatActivity {
    public static final int DEFAULT_VALUE = 0;
    public final ActivityResultLauncher<Intent> resultLauncher;
    /** The answer to the VPN consent request, which VpnPrepareTask waits for. */
    public final CompletableDeferred<ActivityResult> consentResult = CompletableDeferredKt.CompletableDeferred((Job) null);

    public TunnelToggleActivity() {
        ActivityResultContracts.StartActivityForResult contract = new ActivityResultContracts.StartActivityForResult();
        // Registration must happen before the activity reaches STARTED, which is why it is done in
        // the constructor. The deferred completes only once, because complete returns false on an
        // already completed deferred, so later results are ignored.
        this.resultLauncher = registerForActivityResult(contract, consentResult::complete);
    }

    @Override
    public final void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        BuildersKt.launch(LifecycleOwnerKt.getLifecycleScope(this), EmptyCoroutineContext.INSTANCE, CoroutineStart.DEFAULT, new VpnPrepareTask(this, null));
    }
}
