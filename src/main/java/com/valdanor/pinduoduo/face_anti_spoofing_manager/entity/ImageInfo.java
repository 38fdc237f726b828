package com.valdanor.pinduoduo.face_anti_spoofing_manager.entity;

import com.valdanor.pinduoduo.faceantispoofing.data.FlashImage;

import java.util.List;

/**
 * Image quality data sent with the image upload.
 */
public class ImageInfo {
    public List<FlashImage> flashImageList;
    public List<List<Float>> brightnessList;
    public List<List<Float>> occlusionList;
    public List<List<Float>> angleList;
    public List<List<Float>> unqualifiedBrightnessList;
    public List<List<Float>> unqualifiedOcclusionList;
    public List<List<Float>> unqualifiedAngleList;
}
