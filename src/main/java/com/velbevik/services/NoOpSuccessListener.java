/*
 * Success listener whose onSuccess ignores its result; NO_OP is a shared instance.
 */
package com.velbevik.services;

import com.google.android.gms.tasks.OnSuccessListener;

final class NoOpSuccessListener implements OnSuccessListener {
    public static final NoOpSuccessListener NO_OP = new NoOpSuccessListener();

    public NoOpSuccessListener() {
    }

    @Override
    public final void onSuccess(Object o) {
    }
}
