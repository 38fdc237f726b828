package com.valdanor.pinduoduo.faceantispoofing.data;

import java.util.List;
import java.util.Map;

/**
 * Result of a detection: the packed file, its url and the quality lists.
 */
public class FaceAntiSpoofingEvent {
    public String savePath;
    public String url;
    public List<FlashImage> flashImages;
    public Map<String, List<List<Float>>> floatLists;
    public Map<String, List<Integer>> intLists;
    public Map<String, List<List<Float>>> qualifiedLists;
    public Map<String, List<List<Float>>> unqualifiedLists;
}
