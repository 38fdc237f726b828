package com.valdanor.pdd_av_foundation.pdd_media_core.PDDMCBase;

/** 用于加载内部依赖的库 */
public interface LibraryLoader {
  /**
   * Loads the library with the given {@code libName}. Voids silently in case of success.
   *
   * @param libName the name of the library to load
   * @throws UnsatisfiedLinkError if the library could not be loaded.
   * @throws SecurityException if loading the library is not permitted.
   */
  void loadLibrary(String libName) throws UnsatisfiedLinkError, SecurityException;
}
