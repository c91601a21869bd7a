/*
 * Copies every file in the app's "acl" asset folder into the no-backup files directory, on a
 * background coroutine that starts when the single instance is first created. Companion creates
 * that instance lazily with double-checked locking. The constructor launches CopyAclTask on
 * GlobalScope, and the task calls copyAclFiles. The copy runs only when the package's
 * lastUpdateTime differs from the value saved in AppPrefs, and that saved value is then
 * overwritten with the current one.
 */
package app.config;

import android.content.pm.PackageInfo;
import android.content.res.AssetManager;

import app.connection.AppPrefs;

import com.miderex.core.util.NoLog;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;

import kotlin.ResultKt;
import kotlin.Unit;
import kotlin.coroutines.Continuation;
import kotlin.coroutines.EmptyCoroutineContext;
import kotlin.coroutines.jvm.internal.SuspendLambda;
import kotlin.io.ByteStreamsKt;
import kotlin.jvm.functions.Function2;
import kotlin.jvm.internal.Intrinsics;

import kotlinx.coroutines.BuildersKt;
import kotlinx.coroutines.CoroutineScope;
import kotlinx.coroutines.CoroutineStart;
import kotlinx.coroutines.GlobalScope;

public final class AndroidResourceRepository {

    private static AndroidResourceRepository instance;

    public static final Companion Companion = new Companion();

    public static final String TAG = AndroidResourceRepository.class.getSimpleName();

    /**
     * The constructor returns at once while copying runs concurrently, so callers cannot assume
     * the files exist when getInstance returns.
     */
    private AndroidResourceRepository() {
        BuildersKt.launch(GlobalScope.INSTANCE, EmptyCoroutineContext.INSTANCE, CoroutineStart.DEFAULT,
                new CopyAclTask(null));
    }

    /**
     * Each file keeps its asset name, and FileOutputStream overwrites any existing file of that
     * name.
     */
    private void copyAclFiles() {
        PackageInfo packageInfo = AppEnvironment.holder.getInstance().getPackageInfo();
        long savedTime = AppPrefs.INSTANCE.getAssetUpdateTime();
        long assetUpdateTime = packageInfo.lastUpdateTime;
        // If have installed different version
        if (savedTime != assetUpdateTime) {
            AssetManager assetManager = AppEnvironment.holder.getInstance().getContext().getAssets();
            try {
                // list returns bare entry names, so the "acl/" prefix has to be added back before
                // each one can be opened.
                for (String filename : assetManager.list("acl")) {
                    try (InputStream input = assetManager.open("acl/" + filename);
                         FileOutputStream output = new FileOutputStream(new File(
                                 AppEnvironment.holder.getInstance().getContext().getNoBackupFilesDir(),
                                 filename))) {
                        // 8192 is Kotlin's default copy buffer size
                        ByteStreamsKt.copyTo(input, output, 8192);
                    }
                }
            } catch (IOException e) {
                NoLog.e(TAG, e);
            }

            AppPrefs.INSTANCE.setAssetUpdateTime(assetUpdateTime);
        }
    }

    /**
     * The task is an inner class so it can call copyAclFiles on the enclosing instance. create
     * builds a fresh task for each start, because a suspend lambda holds per-run state.
     */
    private final class CopyAclTask extends SuspendLambda
            implements Function2<CoroutineScope, Continuation<? super Unit>, Object> {

        CopyAclTask(Continuation<Object> completion) {
            super(2, completion);
        }

        @Override
        public final Object invokeSuspend(Object result) {
            // Rethrows the failure if the coroutine was resumed with one, before any copying
            // starts.
            ResultKt.throwOnFailure(result);
            copyAclFiles();
            return Unit.INSTANCE;
        }

        @SuppressWarnings({"unchecked", "rawtypes"})
        @Override
        public final Continuation<Unit> create(Object value, Continuation<?> completion) {
            return (Continuation<Unit>) (Continuation) new CopyAclTask((Continuation<Object>) completion);
        }

        @Override
        public final Object invoke(CoroutineScope scope, Continuation<? super Unit> continuation) {
            // Runs a new instance from create, passing Unit as the initial result.
            return ((CopyAclTask) (Object) create(scope, continuation)).invokeSuspend(Unit.INSTANCE);
        }
    }

    // Kotlin callers reach the instance through the class.
    public static AndroidResourceRepository getInstance() {
        return Companion.getInstanceOrCreate();
    }

    public static final class Companion {

        public Companion() {
        }

        public final AndroidResourceRepository getInstanceOrCreate() {
            // The outer check skips the lock once the instance exists. The inner check stops two
            // threads that both passed the first check from each creating an instance.
            if (instance == null) {
                synchronized (AndroidResourceRepository.class) {
                    if (instance == null) {
                        instance = new AndroidResourceRepository();
                    }
                }
            }
            AndroidResourceRepository repository = instance;
            Intrinsics.checkNotNull(repository);
            return repository;
        }
    }
}
