package org.amnezia.awg.activity;

import android.os.Bundle;

import androidx.lifecycle.r0_2;

import app.auth.VpnPrepareTask;

import d.e_2;

import e.b_2;

import f2.o_2;

import g.j_2;

import m5.c0_2;

public final class TunnelToggleActivity extends j_2 {
    public static final int DEFAULT_VALUE = 0;
    public final e_2 resultLauncher;

    public TunnelToggleActivity() {
        // Registered in the constructor because a result launcher must be registered before the
        // activity reaches STARTED. The counter keeps each key unique.
        b_2 contract = new b_2(1);
        o_2 callback = new o_2(3, this);
        this.resultLauncher = l.c("activity_rq#" + k.getAndIncrement(), this, contract, callback);
    }

    @Override
    public final void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        c0_2.m(r0_2.e(this), null, new VpnPrepareTask(this, null), 3);
    }
}
