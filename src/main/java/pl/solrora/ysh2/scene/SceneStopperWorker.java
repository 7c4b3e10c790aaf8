/*
 * Runs the delayed stop of one scene in the background. SceneHelper enqueues it tagged with the
 * scene code. startWork picks that tag, calls SceneHelper.stopScene and returns a future that the
 * stop callbacks complete. The stop request's observable is kept so onStopped can dispose it.
 */
package pl.solrora.ysh2.scene;

import android.content.Context;

import androidx.work.ListenableWorker;
import androidx.work.WorkerParameters;
import androidx.work.impl.utils.futures.SettableFuture;

import com.solmeno.id3.sdk.service.ApiObservable;
import com.google.common.util.concurrent.ListenableFuture;

import java.util.Set;

public class SceneStopperWorker extends ListenableWorker {
  protected ApiObservable observable;
  /** Set by SceneHelper.stopScene when the stop command has succeeded or failed. */
  final SettableFuture<Result> result = SettableFuture.create();
  private Context context;

  public SceneStopperWorker(Context context, WorkerParameters workerParams) {
    super(context, workerParams);
    this.context = context;
  }

  @Override
  public ListenableFuture<Result> startWork() {
    // WorkManager also tags work with the worker class name, which starts with "pl.". The last tag
    // that does not start with it is taken as the scene code; the first tag is used only if every
    // tag starts with it.
    Set<String> tags = getTags();
    String tag = getTags().iterator().next();
    for (String currTag : tags) {
      if (!currTag.startsWith("pl.")) {
        tag = currTag;
      }
    }
    SceneHelper.stopScene(this, tag);
    return result;
  }

  /**
   * Subscribing here starts the request; only the most recent observable is kept for disposal.
   */
  public ApiObservable addObservable(ApiObservable observable) {
    this.observable = observable;
    observable.subscribe();
    return observable;
  }

  @Override
  public void onStopped() {
    if (observable != null) {
      observable.dispose();
    }

    super.onStopped();
  }
}
