/*
 * Buffers configuration for a native networking library until that library is loaded, then
 * forwards it, and runs the library's one-time startup. The setters check
 * TitanSoManager.isSoLoadSucc and call TitanLogic directly when it is true. When it is false,
 * setForeground, updateShardInfoArray, setDefaultShardInfo and setHostFilter keep the value in
 * static fields, and the two config setters always store theirs. init loads the library if needed.
 * Under initLock it then registers logging, network-change callbacks and the native core, replays
 * the stored values through supplementaryLogic, and pushes the delegate's default shard and setup
 * config.
 */
package com.valdanor.basiccomponent.nova;

import android.os.SystemClock;
import android.text.TextUtils;

import com.valdanor.basiccomponent.titan.connectivity.ConnectionReceiver;
import com.valdanor.basiccomponent.titan.internal.TitanSoManager;
import com.valdanor.basiccomponent.titan.jni.DataStructure.StGslbConfig;
import com.valdanor.basiccomponent.titan.jni.DataStructure.StHttpDnsConfig;
import com.valdanor.basiccomponent.titan.jni.DataStructure.StNovaSetupConfig;
import com.valdanor.basiccomponent.titan.jni.DataStructure.StShardInfo;
import com.valdanor.basiccomponent.titan.jni.TitanLogic;
import com.valdanor.basiccomponent.titan.thread.ThreadRegistry;
import com.valdanor.basiccomponent.titan.util.TitanUtil;
import com.valdanor.logger.Logger2;

import java.util.Arrays;

public class NovaWrapper {

  /**
   * Fallback that getDelegate returns when no delegate can be built from delegateClass.
   */
  private static NovaDelegate defaultDelegate;
  /**
   * Filled on the first successful creation from delegateClass and reused after that.
   */
  private static NovaDelegate cachedDelegate;
  private static Class<? extends NovaDelegate> delegateClass;

  /**
   * Instantiates delegateClass through its no-arg constructor; any throwable is logged and turned
   * into null.
   */
  private static NovaDelegate createDelegate() {
      if (delegateClass != null) {
          try {
              return delegateClass.newInstance();
          } catch (Throwable e) {
              Logger2.info("NovaWrapper", "newInstance :%s", e.getMessage());
          }
      }
      return null;
  }

  /**
   * When creation yields null, nothing is cached, so each later call tries again and meanwhile
   * returns defaultDelegate, which may itself be null.
   */
  public static NovaDelegate getDelegate() {
      NovaDelegate delegate = cachedDelegate;
      if (delegate == null) {
          delegate = createDelegate();
          cachedDelegate = delegate;
      }

      if (delegate == null) {
          return defaultDelegate;
      }
      return delegate;
  }

  public static void setDefaultDelegate(NovaDelegate delegate) {
      defaultDelegate = delegate;
      Logger2.info("NovaWrapper", "setNovaDefalultDelegate");
  }

  /**
   * Serializes the startup body of init so the native setup runs once even when several threads
   * call init.
   */
  private final static Object initLock = new Object();
  private final static Object stateLock = new Object();
  /**
   * Volatile so the unlocked fast-path check in init sees the value written inside the lock.
   */
  private static volatile boolean initialized = false;
  private static boolean pending = false;
  /**
   * -1 means no foreground state is buffered; any other value is replayed by supplementaryLogic.
   */
  private static int foregroundState = -1;
  private static StShardInfo defaultShardInfo = null;
  private static StShardInfo[] shardInfoArray = null;
  /**
   * Unlike the buffered fields above, these two keep their value even after it is sent, and init
   * sends them again.
   */
  private static StGslbConfig gslbConfig = null;
  private static StHttpDnsConfig httpDnsConfig = null;

  /**
   * An empty string means no filter is buffered for that slot; supplementaryLogic skips a type
   * whose two regexes are both empty.
   */
  private static String type1WhiteRegex = "";
  private static String type2WhiteRegex = "";
  private static String type1BlackRegex = "";
  private static String type2BlackRegex = "";

  /**
   * Returns true once startup has finished or was already done. Returns false if the library fails
   * to load or no delegate is available; initialized stays false then, so a later call tries
   * again. Loading runs outside the lock, and the flag is checked again inside it so a caller that
   * waited on the lock skips the body.
   */
  public static boolean init() {
      if (initialized) {
          return true;
      }
      long beginTime = SystemClock.elapsedRealtime();
      if (!TitanSoManager.isSoLoadSucc()) {
          if (!TitanSoManager.loadLibraryFromNova()) {
              Logger2.error("NovaWrapper", "loadLibraryForNova fail return");
              return false;
          }
          Logger2.info("NovaWrapper", "NovaInit:loadso:%d", new Object[]{(SystemClock.elapsedRealtime() - beginTime)});
      }
      synchronized (initLock) {
          beginTime = SystemClock.elapsedRealtime();
          NovaDelegate delegate = getDelegate();
          if (delegate == null) {
              Logger2.error("NovaWrapper", "must setNovaDelegateImpCls before Init");
              return false;
          } else {
              if (!initialized) {
                  long beginRegisterNativeXlog = SystemClock.elapsedRealtime();
                  // xlog日志输出
                  int level = TitanUtil.isDebugBuild(delegate.getApplicationContext()) ? 0 : 2;
                  // The level passed here is 0 in debug builds and 2 otherwise.
                  TitanLogic.RegisterNativeXlog("libmarsxlog.so", level);
                  Logger2.info("NovaWrapper", "NovaInit:RegisterNativeXlog:%d", new Object[]{(SystemClock.elapsedRealtime() - beginRegisterNativeXlog)});
                  beginRegisterNativeXlog = SystemClock.elapsedRealtime();
                  TitanLogic.initAndRegisterTitanAbAndConfig();
                  Logger2.info("NovaWrapper", "NovaInit:initAndRegisterTitanAbAndConfig:%d", new Object[]{(SystemClock.elapsedRealtime() - beginRegisterNativeXlog)});
                  // From here the listener is registered, the native core is started with a
                  // handler from ThreadRegistry, and buffered values are replayed before the
                  // default shard and setup config are applied. The closing timing log measures
                  // only these steps.
                  beginRegisterNativeXlog = SystemClock.elapsedRealtime();
                  // 监听网络变化
                  ConnectionReceiver.getsIntance().registerNetworkListener(delegate.getApplicationContext(), networkChangeListener);
                  // 初始化
                  TitanLogic.init(delegate.getApplicationContext(), ThreadRegistry.attachHandler(0));
                  // 补充逻辑
                  supplementaryLogic();
                  // 初始化默认shard
                  StShardInfo shardInfo = delegate.getCurrentDefaultStShardInfo();
                  // 初始化配置
                  StNovaSetupConfig setupConfig = delegate.getNovaConfig();
                  // 调用jni设置默认shard
                  if (shardInfo != null) {
                      setDefaultShardInfo(shardInfo);
                  } else {
                      // A missing shard or setup config is only logged; init still sets
                      // initialized and returns true.
                      Logger2.error("NovaWrapper", "currentDefaultStShardInfo is null");
                  }
                  //调用jni Init
                  if (setupConfig != null) {
                      TitanLogic.Init(setupConfig);
                  } else {
                      Logger2.error("NovaWrapper", "novaConfig is null");
                  }

                  // Re-sends a config stored by an earlier setGslbConfig or setHttpDnsConfig call,
                  // including one already forwarded before init.
                  if (gslbConfig != null) {
                      setGslbConfig(gslbConfig);
                  }

                  if (httpDnsConfig != null) {
                      setHttpDnsConfig(httpDnsConfig);
                  }
                  // 初始化flag
                  initialized = true;
                  // 初始化结束
                  Logger2.info("NovaWrapper", "NovaInit Init Suc:%d", new Object[]{(SystemClock.elapsedRealtime() - beginRegisterNativeXlog)});
              }
              return true;
          }
      }
  }

  public static boolean isInitialized() {
      return initialized;
  }
  // 设置App前后台状态
  public static void setForeground(int fg) {
      // fg == 1 is passed as foreground and any other value as background. When the library is not
      // loaded, the raw value is kept and replaces an earlier one.
      if (TitanSoManager.isSoLoadSucc()) {
          TitanLogic.OnForegroundForNova(fg == 1);
      } else {
          foregroundState = fg;
          Logger2.info("NovaWrapper", "so not load! OnForegroundForNova:%s", new Object[]{fg});
      }

  }
  // 设置shard
  public static void updateShardInfoArray(StShardInfo[] array) {
      // While the library is unloaded only the latest array is kept; a null array is never
      // replayed.
      if (TitanSoManager.isSoLoadSucc()) {
          TitanLogic.UpdateShardInfoList(array);
      } else {
          shardInfoArray = array;
      }
  }
  // 设置默认shard
  public static void setDefaultShardInfo(StShardInfo shardInfo) {
      if (TitanSoManager.isSoLoadSucc()) {
          TitanLogic.OnDefaultShardInfoChange(shardInfo);
      } else {
          defaultShardInfo = shardInfo;
          Logger2.info("NovaWrapper", "so not load! OnDefaultShardInfoChange:%s", new Object[]{shardInfo});
      }
  }
  // 补充逻辑 如果有调用到但没有初始化，则补充进去
  public static void supplementaryLogic() {
      // Each replay calls the public setter again, which forwards to native if the library is
      // loaded or else stores the same value again. The buffered fields are not cleared
      // afterwards.
      if (foregroundState != -1) {
          Logger2.info("NovaWrapper", "supplementaryLogic:foreGroundRecord:%d", new Object[]{foregroundState});
          setForeground(foregroundState);
      }

      if (defaultShardInfo != null) {
          Logger2.info("NovaWrapper", "supplementaryLogic:StShardInfo:%s", new Object[]{defaultShardInfo});
          setDefaultShardInfo(defaultShardInfo);
      }

      if (shardInfoArray != null) {
          Logger2.info("NovaWrapper", "supplementaryLogic:shardInfoArray:%s", new Object[]{Arrays.toString(shardInfoArray)});
          updateShardInfoArray(shardInfoArray);
      }

      // A type is replayed when either of its regexes is non-empty.
      if (!TextUtils.isEmpty(type1WhiteRegex) || !TextUtils.isEmpty(type1BlackRegex)) {
          Logger2.info("NovaWrapper", "supplementaryLogic:type:1, whiteRegex:%s blackRegex:%s", new Object[]{type1WhiteRegex, type1BlackRegex});
          setHostFilter(1, type1WhiteRegex, type1BlackRegex);
      }

      if (!TextUtils.isEmpty(type2WhiteRegex) || !TextUtils.isEmpty(type2BlackRegex)) {
          Logger2.info("NovaWrapper", "supplementaryLogic:type:2, whiteRegex:%s, blackRegex:%s", new Object[]{type2WhiteRegex, type2BlackRegex});
          setHostFilter(2, type2WhiteRegex, type2BlackRegex);
      }

  }
  // 设置白名单和黑名单
  public static void setHostFilter(int type, String whiteRegex, String blackRegex) {
      if (TitanSoManager.isSoLoadSucc()) {
          TitanLogic.SetHostFilter(type, whiteRegex, blackRegex);
      } else {
          // Any type other than 1 is stored in the type-2 slots and is later replayed as type 2.
          if (type == 1) {
              type1WhiteRegex = whiteRegex;
              type1BlackRegex = blackRegex;
          } else {
              type2WhiteRegex = whiteRegex;
              type2BlackRegex = blackRegex;
          }
          Logger2.info("NovaWrapper", "so not load type:%d, whiteRegex:%s ,blackRegex:%s", new Object[]{type, whiteRegex, blackRegex});
      }
  }
  // 设置http dns配置
  public static void setHttpDnsConfig(StHttpDnsConfig httpDnsConfig) {
      // Stored even when forwarded, so init can send it again.
      NovaWrapper.httpDnsConfig = httpDnsConfig;
      if (TitanSoManager.isSoLoadSucc()) {
          TitanLogic.SetHttpDnsConfig(httpDnsConfig);
      } else {
          Logger2.info("NovaWrapper", "so not load SetHttpDnsConfig:%s", new Object[]{httpDnsConfig});
      }

  }
  // 设置Gslb配置
  public static void setGslbConfig(StGslbConfig gslbConfig) {
      NovaWrapper.gslbConfig = gslbConfig;
      if (TitanSoManager.isSoLoadSucc()) {
          TitanLogic.SetGslbConfig(gslbConfig);
      } else {
          Logger2.info("NovaWrapper", "so not load SetGslbConfig:%s", new Object[]{gslbConfig});
      }

  }

  private static ConnectionReceiver.OnNetworkChangeListener networkChangeListener = new ConnectionReceiver.OnNetworkChangeListener() {
      @Override
      public void onNetworkChange(boolean networkRemained) {
          // Only a change reported with networkRemained true reaches the native side.
          if (networkRemained) {
              TitanLogic.OnNetWorkChangeForNova();
          }
      }
  };
}
