package com.solmeno.id3.sdk.service;

import com.orhanobut.logger.Logger;

import io.reactivex.Flowable;
import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.disposables.Disposable;
import io.reactivex.functions.Consumer;
import io.reactivex.schedulers.Schedulers;

/**
 * A request that starts only on {@link #subscribe()}. The work runs on the io scheduler; the
 * success and error callbacks run on the Android main thread. Every failure, including one thrown
 * by the success callback, reaches the error callback as an {@link ApiException}.
 */
public class ApiObservable<T> extends ApiErrorCallback {

    private Flowable<T> flowable;
    private Consumer<T> onSuccess;
    private Disposable disposable;

    public ApiObservable<T> observable(Flowable<T> flowable) {
        this.flowable = flowable;
        return this;
    }

    public ApiObservable<T> success(Consumer<T> onSuccess) {
        this.onSuccess = onSuccess;
        return this;
    }

    /**
     * The request itself, without the schedulers and callbacks.
     */
    public Flowable<T> getObservable() {
        return flowable;
    }

    /**
     * Starts the request; a second call cancels the first one and starts it again.
     */
    public ApiObservable<T> subscribe() {
        dispose();
        disposable = flowable
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(new Consumer<T>() {
                    @Override
                    public void accept(T t) throws Exception {
                        if (onSuccess != null) {
                            onSuccess.accept(t);
                        }
                    }
                }, new Consumer<Throwable>() {
                    @Override
                    public void accept(Throwable throwable) throws Exception {
                        deliverError(ApiException.error(throwable));
                    }
                });
        return this;
    }

    private void deliverError(ApiException e) throws Exception {
        if (onError != null) {
            onError.accept(e);
        } else {
            Logger.w("request failed: %s", e);
        }
    }

    /**
     * Cancels the request; no callback runs afterwards.
     */
    public void dispose() {
        if (disposable != null && !disposable.isDisposed()) {
            disposable.dispose();
        }
        disposable = null;
    }
}

/**
 * Holds the error callback. It is declared outside the generic class so that error(...) keeps its
 * Consumer&lt;ApiException&gt; type when the app holds an ApiObservable as a raw type.
 */
abstract class ApiErrorCallback {

    Consumer<ApiException> onError;

    public ApiObservable error(Consumer<ApiException> onError) {
        this.onError = onError;
        return (ApiObservable) this;
    }
}
