/*
 * Shows the auth layout and starts an AuthStartupTask coroutine with the progress view, the
 * container view and the saved state; goToMain opens MainActivity and finishes this activity.
 */
package org.amnezia.awg.activity;

import android.content.Intent;
import android.os.Bundle;

import androidx.appcompat.app.AppCompatActivity;
import androidx.lifecycle.LifecycleOwnerKt;

import app.auth.AuthStartupTask;

import kotlin.coroutines.EmptyCoroutineContext;

import kotlinx.coroutines.BuildersKt;
import kotlinx.coroutines.CoroutineStart;

import ru.podzamkom.android.R;

public final class AuthActivity extends AppCompatActivity {
    public static final int DEFAULT_VALUE = 0;
    public boolean navigated;

    @Override
    public final void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_auth);
        // The task runs in the activity's lifecycle scope, so it is cancelled when the activity is
        // destroyed.
        BuildersKt.launch(LifecycleOwnerKt.getLifecycleScope(this), EmptyCoroutineContext.INSTANCE, CoroutineStart.DEFAULT, new AuthStartupTask(this, findViewById(R.id.auth_progress), findViewById(R.id.auth_container), savedInstanceState, null));
    }

    public final void goToMain() {
        startActivity(new Intent(this, MainActivity.class));
        // Finishing after the start removes this screen from the back stack, so Back does not
        // return to it.
        finish();
    }
}
