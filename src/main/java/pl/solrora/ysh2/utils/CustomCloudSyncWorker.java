/*
 * WorkManager worker that starts a cloud timer upload and reports success at once; upload runs its
 * request on its own thread, so the work result never reflects whether the upload succeeded.
 */
package pl.solrora.ysh2.utils;

import android.content.Context;

import androidx.work.ListenableWorker;
import androidx.work.WorkerParameters;
import androidx.work.impl.utils.futures.SettableFuture;

import com.google.common.util.concurrent.ListenableFuture;

public class CustomCloudSyncWorker extends ListenableWorker {
    private Context context;

    public CustomCloudSyncWorker(Context appContext, WorkerParameters params) {
        super(appContext, params);
        this.context = appContext;
    }

    @Override
    public ListenableFuture<Result> startWork() {
        CustomCloudSync.upload(context);
        SettableFuture<Result> result = SettableFuture.create();
        result.set(Result.success());
        return result;
    }
}
