/*
 * Implements TaskScheduler on top of a few shared pools plus caches that are filled on demand and
 * keyed by ThreadBiz or ThreadName. getTypeExecutor and getTypeSubExecutor each map a ThreadName
 * to its own PriorityThreadPool, with arguments chosen by a switch, and keep it for reuse. The
 * thread methods create, name, start and tag HandlerThreads. The handler methods bind SafeHandlers
 * to the main looper or to DispatcherRegistry's background looper. The post methods route work to
 * reservedPool, reservedWorkPool, mainHandler, singleThreadPool or scheduledPool. Locking differs
 * by cache: this object's monitor, each thread map's own monitor, or lock-free putIfAbsent.
 */
package com.valdanor.pinduoduo.executor;

import android.os.HandlerThread;
import android.os.Looper;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.Callable;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.Future;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.SynchronousQueue;
import java.util.concurrent.TimeUnit;

class ThreadManager implements TaskScheduler {

    /**
     * Shared by every group: postGroupTask sends work here, and getReservedExecutor hands out this
     * same instance.
     */
    private final PriorityThreadPool reservedPool  = new PriorityThreadPool(ThreadBiz.Reserved);
    /**
     * Kept apart from reservedPool, so postWorkTask traffic does not share that pool with
     * postGroupTask traffic.
     */
    private final PriorityThreadPool reservedWorkPool = new PriorityThreadPool(ThreadBiz.Reserved);
    /**
     * Used only by postGroupTaskDelayed, to wait out the delay before passing the task to
     * reservedPool.
     */
    private final ScheduledDispatcher singleThreadPool = new ScheduledDispatcher(ThreadBiz.Reserved, 1, "Single");
    /**
     * Runs the work for scheduleGroupRunnable, scheduleGroupCallable and scheduleGroupTask.
     */
    private final ScheduledDispatcher scheduledPool = new ScheduledDispatcher(ThreadBiz.Reserved);
    private final Map<ThreadBiz, TaskExecutor> groupExecutors = new HashMap<>();
    /**
     * Read and written only inside the synchronized getTypeExecutor, so this object's monitor
     * guards it.
     */
    private final Map<ThreadName, TaskExecutor> typeExecutors = new HashMap<>();
    /**
     * 每个{@link ThreadName}对应的{@link SubExecutor}缓存。
     */
    private final ConcurrentHashMap<ThreadName, SubExecutor> subExecutors = new ConcurrentHashMap<>();
    /**
     * 用于AsyncExecutor缓存相同池。
     */
    private final ConcurrentHashMap<ThreadBiz, AsyncExecutor> groupAsyncCache = new ConcurrentHashMap<>();
    private final ConcurrentHashMap<ThreadName, AsyncExecutor> typeAsyncCache = new ConcurrentHashMap<>();
    /**
     * groupThreads also acts as the lock for groupTags; both change only inside
     * obtainGroupThread's synchronized block.
     */
    private final Map<ThreadBiz, HandlerThread> groupThreads = new HashMap<>();
    /**
     * typeThreads is the lock for itself and for typeTags in obtainTypeThread and
     * obtainTypeThreadLazy.
     */
    private final Map<ThreadName, HandlerThread> typeThreads = new HashMap<>();
    private final Map<ThreadBiz, Set<String>> groupTags = new HashMap<>();
    private final Map<ThreadName, Set<String>> typeTags = new HashMap<>();
    private final Map<ThreadBiz, AsyncExecutor> groupAsyncMap = new HashMap<>();
    private final Map<ThreadName, AsyncExecutor> typeAsyncMap = new HashMap<>();
    /**
     * A single main-looper handler serves main-thread posts from every group, so removeMainTask
     * can cancel a runnable no matter which group posted it.
     */
    private final SafeHandler mainHandler = new SafeHandler(ThreadBiz.Reserved,
            Looper.getMainLooper());

    @Override
    public synchronized TaskExecutor getTypeExecutor(final ThreadName type) {
        // Because the method is synchronized, two callers asking for the same type cannot both
        // build a pool. The first call for a type creates and stores it, and every later call
        // returns that same instance.
        if (!typeExecutors.containsKey(type) || typeExecutors.get(type) == null) {

            TaskExecutor taskExecutor = null;
            switch (type) {
                case Base:
                case Face:
                case Segment:
                case Gesture:
                case PhotoTag:
                case FaceSwap:
                case SegmentHead:
                case RequestImei:
                case StartUpSingle:
                case InitMeco:
                case ChatSyncTask:
                case ChatMSQueue:
                case Au:
                case LiveAPM:
                case MarketPush:
                case PxqCommon:
                case MooreCommon:
                case EffectDownload:
                case IPCInvokerBindService:
                case JsApiWorker:
                case EffectNativeMonitor:
                case SegmentBody:
                    // These labels build exactly the same four-argument pool as the default branch
                    // and HybridCallNative, so any change to one of these forms should be mirrored
                    // in the others.
                    taskExecutor = new PriorityThreadPool(type.getGroup(), type, 1, 1);
                    break;
                case IrisCall:
                case IrisChain:
                case IrisDispatcher:
                case IrisMultiPointOutputStream:
                    // A SynchronousQueue stores no elements; each insertion waits for a matching
                    // removal, unlike the LinkedBlockingQueue used in the branches below.
                    taskExecutor = new PriorityThreadPool(type.getGroup(), type, 0, Integer.MAX_VALUE,
                            new SynchronousQueue<Runnable>());
                    break;
                case HybridCallNative:
                    taskExecutor = new PriorityThreadPool(type.getGroup(), type, 1, 1);
                    break;
                case FloatWindow:
                case MecoDexOptimizer:
                    // FloatWindow, MecoDexOptimizer, the Vita and Mango types and both IPCInvoker
                    // types all get identical arguments, spread over three case groups.
                    taskExecutor = new PriorityThreadPool(type.getGroup(), type, 1, 1, new LinkedBlockingQueue<Runnable>());
                    break;
                case VitaManager:
                case VitaFetcher:
                case MangoFetcher:
                    taskExecutor = new PriorityThreadPool(type.getGroup(), type, 1, 1, new LinkedBlockingQueue<Runnable>());
                    break;
                case IPCInvokerC:
                case IPCInvokerS:
                    taskExecutor = new PriorityThreadPool(type.getGroup(), type, 1, 1, new LinkedBlockingQueue<Runnable>());
                    break;
                case GalerieUpload:
                    // This branch and the four after it take the six-argument form with 30L,
                    // differing only in the two matching size arguments, for example 10 for
                    // GalerieUpload and 16 for PapmWorker.
                    taskExecutor = new PriorityThreadPool(type.getGroup(), type, 10, 10, 30L, new LinkedBlockingQueue<Runnable>());
                    break;
                case GaleriePartTask:
                    taskExecutor = new PriorityThreadPool(type.getGroup(), type, 6, 6, 30L, new LinkedBlockingQueue<Runnable>());
                    break;
                case PlayerSdk:
                    taskExecutor = new PriorityThreadPool(type.getGroup(), type, 3, 3, 30L, new LinkedBlockingQueue<Runnable>());
                    break;
                case Test:
                case PlayerRelease:
                    taskExecutor = new PriorityThreadPool(type.getGroup(), type, 8, 8, 30L, new LinkedBlockingQueue<Runnable>());
                    break;
                case PapmWorker:
                    taskExecutor = new PriorityThreadPool(type.getGroup(), type, 16, 16, 30L, new LinkedBlockingQueue<Runnable>());
                    break;
                default:
                    taskExecutor = new PriorityThreadPool(type.getGroup(), type, 1, 1);
                    break;
            }
            typeExecutors.put(type, taskExecutor);
        }
        return typeExecutors.get(type);
    }


    @Override
    public ScheduledFuture<?> scheduleGroupRunnable(ThreadBiz group, String tag, Runnable runnable,
                                                    long delay, TimeUnit unit) {
        // Forwards the caller's TimeUnit unchanged, whereas scheduleGroupTask always uses
        // milliseconds.
        return scheduledPool.scheduleRunnable(group, tag, runnable, delay, unit);
    }

    @Override
    public <V> Future<V> scheduleGroupCallable(ThreadBiz group, String tag, Callable<V> callable,
                                               long delay, TimeUnit unit) {
        return scheduledPool.scheduleCallable(group, tag, callable, delay, unit);
    }


    @Override
    public HandlerThread obtainGroupThread(ThreadBiz group, String tag) {
        // The entry is stored before start() is called, and start() runs only when the thread was
        // just created, so a thread is never started twice from here.
        synchronized (groupThreads) {
            HandlerThread thread = groupThreads.get(group);
            if (thread == null) {
                thread = new HandlerThread(group.name());
                groupThreads.put(group, thread);
                thread.start();
            }
            Set<String> tags = groupTags.get(group);
            if (tags == null) {
                tags = new HashSet<>();
                groupTags.put(group, tags);
            }
            // Tags collect in a HashSet, so asking again with the same tag adds nothing new.
            tags.add(tag);
            return thread;
        }
    }

    /**
     * 获取给定{@link ThreadName}对应的{@link HandlerThread}实例，
     * 如果该线程不存在，将创建并启动一个新的线程，否则返回已存在的线程。
     *
     * @param type {@link ThreadName}，用该名字创建线程
     * @param tag  记录到该线程的标签
     *
     * @return 该类型对应的{@link HandlerThread}
     */

    @Override
    public HandlerThread obtainTypeThread(ThreadName type, String tag) {
        // Threads are named as the group's name, then "#", then the type name; for Base that ends
        // in "#Base".
        synchronized (typeThreads) {
            HandlerThread thread = typeThreads.get(type);
            if (thread == null) {
                thread = new HandlerThread(type.getGroup().name() + "#" + type.name());
                typeThreads.put(type, thread);
            }
            // Starting an already-started Thread throws IllegalThreadStateException. Checking for
            // NEW instead also starts a thread that obtainTypeThreadLazy stored earlier without
            // starting.
            if (thread.getState() == Thread.State.NEW) {
                thread.start();
            }
            Set<String> tags = typeTags.get(type);
            if (tags == null) {
                tags = new HashSet<>();
                typeTags.put(type, tags);
            }
            tags.add(tag);
            return thread;
        }
    }

    @Deprecated
    public HandlerThread obtainTypeThreadLazy(ThreadName type, boolean start) {
        // Shares typeThreads and its lock with obtainTypeThread but records no tag.
        synchronized (typeThreads) {
            HandlerThread thread = typeThreads.get(type);
            if (thread == null) {
                thread = new HandlerThread(type.getGroup().name() + "#" + type.name());
                typeThreads.put(type, thread);
                // start matters only when the thread is created here. An existing entry comes back
                // as it is, even if it is still NEW from an earlier call with start false.
                if (start) {
                    thread.start();
                }
            }
            return thread;
        }
    }

    /**
     * 创建并启动一个{@link HandlerThread}，它将用于给定的{@link ThreadName}，
     * 每次调用都会创建并启动新的{@link HandlerThread}，创建的实例不会被保存。
     * 要重用一个已经创建的{@link HandlerThread}，使用{@link #obtainTypeThread(ThreadName, String)}。
     *
     * @param type {@link ThreadName}，用该名字创建线程
     *
     * @return newly created {@link HandlerThread}
     */
    @Override
    public HandlerThread newTypeThread(ThreadName type) {
        // Uses the same name format as obtainTypeThread, so this thread can share its name with
        // the cached one.
        HandlerThread thread = new HandlerThread(type.getGroup().name() + "#" + type.name());
        thread.start();
        return thread;
    }

    /**
     * 创建并启动一个{@link Thread}以执行给定的任务，线程以给定{@link ThreadName}命名。
     * 每次调用都会创建并启动新的{@link Thread}，创建的实例不会被保存。
     *
     * @param type {@link ThreadName}，其名称将用于新线程
     * @param task 要在新的{@link Thread}中执行的任务
     *
     * @return 新创建的{@link Thread}
     */
    @Override
    public Thread startTypeThread(ThreadName type, Runnable task) {
        Thread t = new Thread(task, type.getGroup().name() + "#" + type.name());
        t.start();
        return t;
    }

    /**
     * 得到一个{@link HandlerThread}实例，它将用于给定的{@link ThreadName}，
     * 如果该线程不存在，将创建并启动一个新的线程，否则返回已存在的线程。
     *
     * @param type {@link ThreadName}，用该名字创建线程
     *
     * @return {@link HandlerThread}
     */
    @Override
    @Deprecated
    public HandlerThread getTypeThreadAlways(ThreadName type) {
        // Routes through obtainTypeThreadLazy with start set to true, so no tag is recorded and an
        // entry that already exists is not started here.
        return obtainTypeThreadLazy(type, true);
    }

    @Override
    @Deprecated
    public SafeHandler getGroupHandler(ThreadBiz group) {
        SafeHandler safeHandler = DispatcherRegistry.backgroundDispatchers.get(group);
        // Builds a candidate only when none is registered. The read after putIfAbsent returns
        // whatever entry the map holds, so callers racing on the same group use the stored
        // instance and not necessarily the one they built.
        if (safeHandler == null) {
            safeHandler = new SafeHandler(group, DispatcherRegistry.BackgroundLooper.looper);
            DispatcherRegistry.backgroundDispatchers.putIfAbsent(group, safeHandler);
            safeHandler = DispatcherRegistry.backgroundDispatchers.get(group);
        }
        return safeHandler;
    }

    @Override
    @Deprecated
    public SafeHandler createGroupHandlerFlag(ThreadBiz group, boolean async) {
        // Creates a new handler on every call on the same background looper; unlike
        // getGroupHandler, nothing is cached.
        return new SafeHandler(group, DispatcherRegistry.BackgroundLooper.looper, async);
    }

    @Override
    @Deprecated
    public SafeHandler createGroupHandlerCallback(ThreadBiz group, final SafeHandler.MessageCallback callback) {
        // Binds to the main looper. The legacy constructor wraps callback in CallbackAdapter,
        // which returns true, so the Handler's own handleMessage is not reached for these
        // messages.
        return new SafeHandler(group, Looper.getMainLooper(), callback);
    }

    @Override
    @Deprecated
    public SafeHandler getGroupMainHandler(ThreadBiz group) {
        // Same build-then-putIfAbsent-then-reread pattern as getGroupHandler, but keyed in
        // mainDispatchers on the main looper.
        SafeHandler safeHandler = DispatcherRegistry.mainDispatchers.get(group);
        if (safeHandler == null) {
            safeHandler = new SafeHandler(group, Looper.getMainLooper());
            DispatcherRegistry.mainDispatchers.putIfAbsent(group, safeHandler);
            safeHandler = DispatcherRegistry.mainDispatchers.get(group);
        }
        return safeHandler;
    }

    @Override
    @Deprecated
    public SafeHandler createGroupMainHandler(ThreadBiz group) {
        // Creates a new handler each time; getGroupMainHandler is the cached variant.
        return new SafeHandler(group, Looper.getMainLooper());
    }

    @Override
    @Deprecated
    public SafeHandler createGroupHandlerWithCallback(ThreadBiz group, Looper looper, final SafeHandler.MessageCallback callback) {
        return new SafeHandler(group, looper, callback);
    }

    @Override
    public SafeHandler createGroupHandler(ThreadBiz group, Looper looper) {
        return new SafeHandler(group, looper);
    }

    @Override
    @Deprecated
    public SafeHandler createGroupHandlerWithFlag(ThreadBiz group, Looper looper, boolean async) {
        return new SafeHandler(group, looper, async);
    }


    @Override
    public void postGroupTask(final ThreadBiz group, final String name, final Runnable runnable) {
        // group and name travel with the task into the shared reserved pool; the pool is the same
        // for every group.
        reservedPool.postTask(group, name, runnable);
    }

    @Override
    @Deprecated
    public void postGroupTaskDelayed(final ThreadBiz group, final String name, final Runnable runnable, long delay) {
        // Works in two stages. The single-thread scheduler runs a wrapper named "ioDelay_" plus
        // name under ThreadBiz.Reserved, and that wrapper calls postGroupTask. The real work
        // therefore runs on reservedPool, never on the scheduler thread. For example, name "sync"
        // with delay 500 fires "ioDelay_sync" after 500 ms, which then queues "sync".
        singleThreadPool.scheduleRunnable(ThreadBiz.Reserved, "ioDelay_" + name, new Runnable() {
            @Override
            public void run() {
                postGroupTask(group, name, runnable);
            }
        }, delay, TimeUnit.MILLISECONDS);

    }

    @Override
    public ScheduledFuture<?> scheduleGroupTask(final ThreadBiz group, final String name,
                                                final Runnable runnable, long delay) {
        // delay is always read as milliseconds, so 200 means 200 ms on scheduledPool.
        return scheduledPool.scheduleRunnable(group, name, runnable, delay, TimeUnit.MILLISECONDS);
    }

    @Override
    public TaskExecutor getReservedExecutor() {
        return reservedPool;
    }


    @Override
    public void postMainHandlerTask(ThreadBiz group, String name, Runnable runnable) {
        mainHandler.postTask(name, runnable);
    }


    @Override
    public void postMainHandlerTaskDelayed(ThreadBiz group, String name, Runnable runnable, long delay) {
        mainHandler.postTaskDelayed(name, runnable, delay);
    }

    @Override
    public void removeMainTask(Runnable runnable) {
        mainHandler.removeTask(runnable);
    }

    @Override
    public void postWorkTask(final ThreadBiz group, final String name, final Runnable runnable) {
        // group and name are passed through to the shared work pool.
        reservedWorkPool.postTask(group, name, runnable);
    }


    @Override
    public void postTypeTask(ThreadName type, final String name, final Runnable runnable, boolean delay) {
        // May throw IllegalArgumentException through getTypeSubExecutor for types it does not
        // register. name is passed as SubExecutor's queue argument.
        getTypeSubExecutor(type).postTask(name, runnable);
    }

    @Override
    public SubExecutor getTypeSubExecutor(ThreadName type) {
        // Lock-free: read, build on a miss, putIfAbsent, then read again. Racing callers may each
        // build a pool, but all of them get the first one stored. These pools are separate from
        // getTypeExecutor's, so one ThreadName can have two distinct pools, for example IrisCall,
        // which is sized 10 and 10 here but given a SynchronousQueue there.
        SubExecutor subExecutor = subExecutors.get(type);
        if (subExecutor == null) {
            PriorityThreadPool threadPool;
            switch (type) {
                case StartUpSingle:
                case Base:
                case Face:
                case Segment:
                case Gesture:
                case PhotoTag:
                case FaceSwap:
                case SegmentHead:
                case CsPush:
                case AutoCleaner:
                case ChatOperateDB:
                case PlayerPreloader:
                case LegoLoad:
                case SegmentBody:
                case FloatWindow:
                case MecoDexOptimizer:
                case LivePushHeartbeat:
                case AudioPlay:
                case VitaFetcher:
                case VitaManager:
                case MangoFetcher:
                case JsApiWorker:
                case RequestImei:
                case MecoCompUpdate:
                case VitaFsOperation:
                case AlmightySingleEvent:
                case DynamicWP:
                case MarketPush:
                case InitMeco:
                case ChatMSQueue:
                case Au:
                case PxqCommon:
                case MooreCommon:
                case LiveAPM:
                case LivePref:
                case EffectNativeMonitor:
                case IPCInvokerBindService:
                case EffectDownload:
                case ChatSyncTask:
                case LivePushSoftEncoder:
                case LivePushHWEncoder:
                case SKIN:
                    threadPool = new PriorityThreadPool(type.getGroup(), type, 1, 1);
                    break;
                case ImageDiskCache:
                    threadPool = new PriorityThreadPool(type.getGroup(), type, 2, 2);
                    break;
                case PlayerSdk:
                case IPCInvokerC:
                case IPCInvokerS:
                    threadPool = new PriorityThreadPool(type.getGroup(), type, 3, 3);
                    break;
                case RecoderGLRender:
                case SystemAudioCapture:
                case MediaCodecAudioEncoder:
                case LivePushEncoderGLRender:
                case GLTextureView:
                case MediaAudioEncoder:
                case ImageQualityDetector:
                case BaseMediaEncoder:
                    threadPool = new PriorityThreadPool(type.getGroup(), type, 5, 5);
                    break;
                case GaleriePartTask:
                    threadPool = new PriorityThreadPool(type.getGroup(), type, 6, 6);
                    break;
                case Test:
                case ImageLocalDns:
                case PlayerRelease:
                    threadPool = new PriorityThreadPool(type.getGroup(), type, 8, 8);
                    break;
                case IrisCall:
                case IrisChain:
                case IrisDispatcher:
                case IrisMultiPointOutputStream:
                case GalerieUpload:
                    threadPool = new PriorityThreadPool(type.getGroup(), type, 10, 10);
                    break;
                case ImageSource:
                    threadPool = new PriorityThreadPool(type.getGroup(), type, 12, 12);
                    break;
                case PapmWorker:
                    threadPool = new PriorityThreadPool(type.getGroup(), type, 16, 16);
                    break;
                case NetBase:
                    threadPool = new PriorityThreadPool(type.getGroup(), type, 0, Integer.MAX_VALUE);
                    break;
                default:
                    // Unlisted types get a default pool only when ThreadConfig.enabled is true.
                    // Otherwise the exception is thrown and nothing is cached, so a later call
                    // checks the flag again.
                    if (ThreadConfig.enabled) {
                        threadPool = new PriorityThreadPool(type.getGroup(), type, 1, 1);
                    } else {
                        throw new IllegalArgumentException(type.name() + " is not registered for obtainSubExecutor.");
                    }
                    break;
            }
            // Publishes the pool only if no other thread stored one first; the read that follows
            // returns the stored pool.
            subExecutors.putIfAbsent(type, threadPool);
            subExecutor = subExecutors.get(type);
        }
        return subExecutor;
    }
}
