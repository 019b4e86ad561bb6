package org.amnezia.awg.activity;

import android.content.Intent;
import android.os.Bundle;

import androidx.lifecycle.r0_2;

import app.auth.AuthStartupTask;

import g.j_2;

import m5.c0_2;

import ru.podzamkom.android.R;

/**
 * Entry screen that shows a progress view and an auth container while a startup task runs in this
 * activity's lifecycle scope.
 */
public final class AuthActivity extends j_2 {
    public static final int DEFAULT_VALUE = 0;
    public boolean navigated;

    @Override
    public final void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_auth);
        c0_2.m(r0_2.e(this), null, new AuthStartupTask(this, findViewById(R.id.auth_progress), findViewById(R.id.auth_container), savedInstanceState, null), 3);
    }

    /**
     * finish() drops this activity from the back stack, so Back from the main screen does not
     * return here.
     */
    public final void goToMain() {
        startActivity(new Intent(this, MainActivity.class));
        finish();
    }
}
