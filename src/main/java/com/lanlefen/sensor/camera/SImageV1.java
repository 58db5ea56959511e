package com.lanlefen.sensor.camera;

import java.util.ArrayList;
import java.util.List;

/**
 * One frame of one camera stream: its image data, and the capture metadata beside it.
 */
public class SImageV1 {
    public int mCameraStreamType;
    public List<SImageDataV1> mImageDataList = new ArrayList<>();
    public List<SImageDataV2> mImageData2List = new ArrayList<>();
}
