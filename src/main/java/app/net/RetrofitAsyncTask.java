/*
 * Coroutine body that returns the shared Retrofit, building it on first use. It combines
 * RetrofitHolder's OkHttp client, the Gson from AppConfigStore and the base URL from ApiUrls.
 * RetrofitHolder.createRetrofitAsync starts it on the IO dispatcher, so building does not block
 * the caller. Creation is double-checked under a lock on Retrofit.class, so concurrent first calls
 * produce one instance and later calls skip the lock.
 */
package app.net;

import app.config2.ApiUrls;
import app.connection.AppConfigStore;

import kotlin.ResultKt;
import kotlin.Unit;
import kotlin.coroutines.Continuation;
import kotlin.coroutines.jvm.internal.SuspendLambda;
import kotlin.jvm.functions.Function2;
import kotlin.jvm.internal.Intrinsics;

import kotlinx.coroutines.CoroutineScope;

import retrofit2.Retrofit;
import retrofit2.converter.gson.GsonConverterFactory;

public final class RetrofitAsyncTask extends SuspendLambda
        implements Function2<CoroutineScope, Continuation<? super Retrofit>, Object> {

    public RetrofitAsyncTask(Continuation<Object> completion) {
        super(2, completion);
    }

    @Override
    public final Object invokeSuspend(Object result) {
        ResultKt.throwOnFailure(result);
        if (RetrofitHolder.retrofit == null) {
            synchronized (Retrofit.class) {
                if (RetrofitHolder.retrofit == null) {
                    // Retrofit rejects a base URL whose path lacks a trailing '/'.
                    // ApiUrls.getBaseUrl appends one when it is missing.
                    RetrofitHolder.retrofit = new Retrofit.Builder()
                            .client(RetrofitHolder.INSTANCE.getOkHttpClient())
                            .addConverterFactory(GsonConverterFactory.create(AppConfigStore.INSTANCE.getGson()))
                            .baseUrl(ApiUrls.INSTANCE.getBaseUrl())
                            .build();
                }
            }
        }
        Retrofit retrofit = RetrofitHolder.retrofit;
        Intrinsics.checkNotNull(retrofit);
        return retrofit;
    }

    @SuppressWarnings({"unchecked", "rawtypes"})
    @Override
    public final Continuation<Unit> create(Object value, Continuation<?> completion) {
        // Each start gets a new task bound to its own completion, because a suspend lambda
        // instance carries per-run state.
        return (Continuation<Unit>) (Continuation) new RetrofitAsyncTask((Continuation<Object>) completion);
    }

    @Override
    public final Object invoke(CoroutineScope scope, Continuation<? super Retrofit> continuation) {
        // Runs the fresh instance from create, passing Unit as the initial result.
        return ((RetrofitAsyncTask) (Object) create(scope, continuation)).invokeSuspend(Unit.INSTANCE);
    }
}
