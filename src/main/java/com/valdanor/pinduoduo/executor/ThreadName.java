/*
 * Names each kind of thread the pool hands out and binds it to a ThreadBiz domain plus a short
 * label. ThreadPoolManager's type-keyed calls (obtainTypeThread, newTypeThread, startTypeThread,
 * postTypeTask, execute, getTypeSubExecutor) take one of these constants to pick the thread or
 * executor. The domain comes only from the first constructor argument, so the section headers
 * between constants do not decide it. The label is kept in a private field with no getter in this
 * enum.
 */
package com.valdanor.pinduoduo.executor;

public enum ThreadName {
    /// ----------------------- 公共服务（CS）-------------------------
    DZQC(ThreadBiz.CS, "DZQC"),
    PowerStats(ThreadBiz.CS, "PwSt"),
    Rubick(ThreadBiz.CS, "Rubick"),
    LauncherDt(ThreadBiz.CS, "LauncherDT"),
    /**
     * These three sit under the CS header but pass HX, so getGroup returns HX for them.
     */
    Location(ThreadBiz.HX, "Location"),
    RequestImei(ThreadBiz.HX, "RequestImei"),
    AutoCleaner(ThreadBiz.HX, "AtClnr"),
    Event(ThreadBiz.CS, "Event"),
    EventDB(ThreadBiz.CS, "EventDB"),

    // ------------------------直播（Live）-----------------------------------
    CellularNetwork(ThreadBiz.AVSDK, "CelluNW"),
    AudioEngine(ThreadBiz.AVSDK, "AudioEngine"),
    RTC(ThreadBiz.AVSDK, "RTC"),
    RTCAudio(ThreadBiz.AVSDK, "RTCAdo"),

    // -------------------------播放(avsdk)------------------------------------
    PlayerSdk(ThreadBiz.AVSDK, "PlySDK"),
    PlayerRelease(ThreadBiz.AVSDK, "PlyRelease"),
    Paphos(ThreadBiz.AVSDK, "Paphos"),
    VideoFilterLoader(ThreadBiz.AVSDK, "VFL"),
    AVCpu(ThreadBiz.AVSDK, "cpu"),
    CameraContext(ThreadBiz.AVSDK, "CameCtx"),
    AudioEncoderAndMuxerProcessor(ThreadBiz.AVSDK, "AEMP"),
    VideoEncodePreprocessor(ThreadBiz.AVSDK, "VEPP"),
    SoftVideoEncoder(ThreadBiz.AVSDK, "SVEncoder"),
    /**
     * Later entries GiftMediaCodecVDecode and GiftMediaCodecADecode join this one in AVSDK, with
     * the distinct labels GMCVDecode and GMCADecode next to GMCDecode.
     */
    GiftMediaCodecDecode(ThreadBiz.AVSDK, "GMCDecode"),
    Rdnotify(ThreadBiz.AVSDK, "Rdnotify"),
    BackGroundController(ThreadBiz.AVSDK, "BGController"),
    AACRecorderImpl(ThreadBiz.AVSDK, "AACRecorder"),
    ReportManager(ThreadBiz.AVSDK, "RepManager"),
    VideoSoftEncoder(ThreadBiz.AVSDK, "VSEncoder"),
    PlayerVideoRender(ThreadBiz.AVSDK, "PlayerVideo"),
    BaseMediaEncoder(ThreadBiz.AVSDK, "BMEncdr"),
    RecoderGLRender(ThreadBiz.AVSDK, "RGLRdr"),
    MediaCodecAudioEncoder(ThreadBiz.AVSDK, "MCAEdr"),
    MediaAudioEncoder(ThreadBiz.AVSDK, "MAEdr"),
    GLTextureView(ThreadBiz.AVSDK, "GLTV"),
    SystemAudioCapture(ThreadBiz.AVSDK, "SACptr"),
    AudioPlay(ThreadBiz.AVSDK, "APly"),
    LivePushHeartbeat(ThreadBiz.AVSDK, "LPHb"),
    LivePushHWEncoder(ThreadBiz.AVSDK, "LPHWE"),
    LivePushSoftEncoder(ThreadBiz.AVSDK, "LPSE"),
    LivePushEncoderGLRender(ThreadBiz.AVSDK, "LPEGLR"),
    PlayerPreloader(ThreadBiz.AVSDK, "PlyPrl"),
    CameraReporter(ThreadBiz.AVSDK, "CameRep"),  // 录制服务器上报

    // -------------------------sagera------------------------------------
    SageraEdit(ThreadBiz.Sagera, "SgEdit"),

    //-------------------------- startup ---------------------------------------
    StartUpComponentComplete(ThreadBiz.Startup, "CompComplet"),
    StartUpSingle(ThreadBiz.Startup, "StartUpSingle"),
    RocketTaskDispatcher(ThreadBiz.Startup, "RTDispatcher"), //任务管理器，系统预留线程
    RocketCheckMainThreadDispatcher(ThreadBiz.Startup, "RCMTDispatcher"), //任务管理器,系统预留线程

    ////-------------------------- effect ---------------------------------------
    Base(ThreadBiz.Effect, "Base"),
    Face(ThreadBiz.Effect, "Face"),
    Segment(ThreadBiz.Effect, "Segment"),
    Gesture(ThreadBiz.Effect, "Gesture"),
    PhotoTag(ThreadBiz.Effect, "PhotoTag"),
    FaceSwap(ThreadBiz.Effect, "FaceSwap"),
    SegmentHead(ThreadBiz.Effect, "SgHead"),
    SegmentBody(ThreadBiz.Effect, "SgBody"),
    EffectDownload(ThreadBiz.Effect, "EfDld"),
    EffectNativeMonitor(ThreadBiz.Effect, "EfNM"),
    ////-------------------------- network ---------------------------------------
    IrisCall(ThreadBiz.Network, "IrisCall"),
    IrisChain(ThreadBiz.Network, "IrisChain"),
    IrisDispatcher(ThreadBiz.Network, "IrisDisp"),
    IrisMultiPointOutputStream(ThreadBiz.Network, "IrisMPOS"),
    IrisRemit(ThreadBiz.Network, "IrisRemit"),
    IrisWorker(ThreadBiz.Network, "IrisWorker"),
    SimpleHTTPD(ThreadBiz.Network, "SimpleHTTPD"),
    AsyncRunner(ThreadBiz.Network, "AsyncRunner"),
    NetBase(ThreadBiz.Network, "NetBase"),
    ////-------------------------- uno ---------------------------------------
    HybridCallNative(ThreadBiz.Uno, "HybridCN"),
    V8Runtime(ThreadBiz.Uno, "V8Runtime"),
    JsApiWorker(ThreadBiz.Uno, "JsApi"),
    ////-------------------------- meco ---------------------------------------
    MecoDexOptimizer(ThreadBiz.Meco, "DexOptimizer"),
    MecoCompUpdate(ThreadBiz.Meco, "CompUpdate"),
    InitMeco(ThreadBiz.Meco, "InitMeco"),

    /**
     * FloatWindow and HideStateChecker follow the Meco block but belong to CS.
     */
    FloatWindow(ThreadBiz.CS, "FloatWindow"),
    HideStateChecker(ThreadBiz.CS, "HSC"),
    ////-------------------------- vita ---------------------------------------
    VitaManager(ThreadBiz.BS, "VitaManager"),
    VitaFetcher(ThreadBiz.BS, "VitaFetcher"),
    MangoFetcher(ThreadBiz.BS, "MangoFetcher"),
    VitaFsOperation(ThreadBiz.BS, "VitaFsOpera"),

    /**
     * The two Galerie entries come after the vita block, which uses BS, yet are bound to Network.
     */
    GalerieUpload(ThreadBiz.Network, "GlrUpload"),
    GaleriePartTask(ThreadBiz.Network, "GlrPartTask"),
    ///--------------------------ipcv1 -------------------------------------
    IPCInvokerS(ThreadBiz.BS, "IPCIvS"),
    IPCInvokerC(ThreadBiz.BS, "IPCIvC"),
    IPCInvokerBindService(ThreadBiz.BS, "IPCBSr"),
    ////--------------------------papm -------------------------------------
    PapmWorker(ThreadBiz.Papm, "Worker"),
    PapmCaton(ThreadBiz.Papm, "Caton"),
    PapmLeak(ThreadBiz.Papm, "Leak"),

    Pquic(ThreadBiz.Network, "Pquic"),
    LiveAPM(ThreadBiz.Live, "LiveAPM"),
    CsPush(ThreadBiz.CS, "Push"),
    MarketPush(ThreadBiz.CS, "MPush"),

    //OkspPhoneiStorageChecker
    Oksp(ThreadBiz.STG, "Oksp"),

    QuickCall(ThreadBiz.Network,"QuickCall"),

    //SearchCaptureExecutor
    ImageSearchCapture(ThreadBiz.Search,"capture"),

    /**
     * VideoDecoder belongs to Sagera, not AVSDK, although the GiftMediaCodec decoders above are
     * AVSDK.
     */
    VideoDecoder(ThreadBiz.Sagera, "VideoDecoder"),

    //消息同步组件
    ChatTriggerSync(ThreadBiz.Chat, "TSync"),
    ChatSyncTask(ThreadBiz.Chat, "SyncTask"),
    ChatMSQueue(ThreadBiz.Chat, "MSQ"),
    ChatOperateDB(ThreadBiz.Chat, "OpDB"),

    ///----------------- popup
    PopupDetector(ThreadBiz.Popup, "Detect"),
    PopupOperation(ThreadBiz.Popup, "Opera"),

    ///--------------------------secure -------------------------------------
    MediaDrm(ThreadBiz.SECURE, "MediaDrm"),

    /// ----------------------- test -------------------------
    Test(ThreadBiz.Test, "Test"),

    /**
     * Au and Pnet have no section header of their own; their domains are CS and Network.
     */
    Au(ThreadBiz.CS, "Au"),
    Pnet(ThreadBiz.Network, "Pnet"),

    ///---------------------pxq-------------------------------------------
    PxqCommon(ThreadBiz.PXQ, "PxqC"),

    ///---------------------moore-------------------------------------------
    MooreCommon(ThreadBiz.Moore, "MorC"),
    /**
     * LivePref sits under Moore and is bound to Moore, not to ThreadBiz.Live.
     */
    LivePref(ThreadBiz.Moore, "LivePref"),


    ////------------------------image------------------------------------
    ImageDiskCache(ThreadBiz.Image, "ImgDkC"),
    ImageSource(ThreadBiz.Image, "ImgSrc"),
    ImageLocalDns(ThreadBiz.Image, "ImgDns"),

    ////----------------------- android 输入法 ---------------------------
    SKIN(ThreadBiz.IME, "SKIN"),

    //---------------- Meuris ---------------------
    Reserved( ThreadBiz.Reserved, "SubReserved"),
    /**
     * With Reserved above, these make four entries in the Reserved domain, whose ThreadBiz tag is
     * "RV"; the constant named Reserved carries the label "SubReserved".
     */
    ReservedIo( ThreadBiz.Reserved, "Io"),
    ReservedCompute( ThreadBiz.Reserved, "Compute"),
    ReservedSched( ThreadBiz.Reserved, "Sched"),

    //---------------Almighty 公共SDK --------------
    AlmightySingleEvent(ThreadBiz.Almighty,"AlmightySE"),

    DynamicWP(ThreadBiz.CS, "DynamicWP"),
    /**
     * These late additions each set their group explicitly: ImageQualityDetector and the two
     * GiftMediaCodec decoders go to AVSDK, LiveVideoPublish to Sagera.
     */
    ImageQualityDetector(ThreadBiz.AVSDK, "IQDtr"), // 图片检测
    LiveVideoPublish(ThreadBiz.Sagera, "LiveVideoPublish"),
    GiftMediaCodecVDecode(ThreadBiz.AVSDK, "GMCVDecode"),
    GiftMediaCodecADecode(ThreadBiz.AVSDK, "GMCADecode"),

    //------------------Lego------------------------
    LegoCallNative(ThreadBiz.Lego, "LegoCN"),
    LegoLoad(ThreadBiz.Lego, "LegoLoad"),
    /**
     * The semicolon closes the constant list; a new entry goes above it and needs both a ThreadBiz
     * and a label.
     */
    ;

    private final String label;  // 标识符，用于描述名字的缩写。比如AudioEncoderAndMuxerProcessor->AEMP等等
    /**
     * Never null for the constants listed, since each passes a ThreadBiz constant.
     */
    private final ThreadBiz group; // 线程功能域

    ThreadName(ThreadBiz group, String label)
    {
        this.group = group;
        this.label = label;
    }

    /**
     * Returns the domain fixed at construction; this is how a ThreadName is mapped to its
     * ThreadBiz.
     */
    public ThreadBiz getGroup()
    {
        return group;
    }
}
