package com.pellelio.mplugin.testmodule;

import android.util.Log;

import io.reactivex.rxjava3.core.Completable;
import io.reactivex.rxjava3.disposables.Disposable;
import io.reactivex.rxjava3.functions.Action;
import io.reactivex.rxjava3.schedulers.Schedulers;

public class RxUtils {
    /**
     * Runs the block on RxJava's IO threads. A failure is logged there and does not reach the
     * caller.
     */
    public static Disposable launchIO(Action block) {
        return Completable.fromAction(block)
                .subscribeOn(Schedulers.io())
                .subscribe(() -> {
                }, error -> Log.e("RxUtils", "IO block failed", error));
    }
}
