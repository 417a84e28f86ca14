package com.alvavex.svenbenny.applib.util;

import android.util.Pair;

import java.util.concurrent.TimeUnit;

import rx.Observable;
import rx.android.schedulers.AndroidSchedulers;
import rx.schedulers.Schedulers;

public class RxUtils {

    /**
     * Subscribes on the io scheduler and observes on the Android main thread.
     *
     * @param <T>  Type parameter
     * @return An Observable Transformer of the Type parameters
     * @see Observable.Transformer
     */
    @SuppressWarnings("unchecked")
    public static <T> Observable.Transformer<T, T> applySchedulers() {
        // Upstream work runs on the io scheduler so it stays off the main thread; results arrive
        // on the main thread, so subscribers may touch views.
        return observable -> observable
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread());
    }

    /**
     * Util to retry the next Transformation with a linear delay.
     * @param retries The number of the failed attempt whose error is passed on instead of retrying.
     * @param delaySeconds How many seconds to wait inbetween retries. If 0, there will be no delay.
     * @param <T> Type parameter
     * @return The Observable Transformer of the Type params.
     */
    @SuppressWarnings("unchecked")
    public static <T> Observable.Transformer<T, T> retryWithLinearDelay(final int retries, final int delaySeconds) {
        // Each error from the source is paired with its attempt number. The failure numbered
        // `retries` is passed on; earlier ones resubscribe after the delay.
        return observable -> observable.retryWhen(attempts -> {
            // For example, retries = 3 and delaySeconds = 2: failures 1 and 2 each wait 2 s and
            // retry, and the third failure is emitted. The source runs at most 3 times.
            return attempts.zipWith(Observable.range(1, retries + 2), (n, i) ->
                    new Pair<>(n, i)).flatMap(pair -> {
                if (pair.second.equals(retries)) {
                    return Observable.error(pair.first);
                }
                // The wait is the same for every attempt; it does not grow. With 0 the timer fires
                // at once.
                return Observable.timer(delaySeconds, TimeUnit.SECONDS);
            });
        });
    }

}
