// Stand-in for Fresco's GenericDraweeHierarchy (see Fresco.java): how a SimpleDraweeView shows its image.
package com.facebook.drawee.generic;

import com.facebook.drawee.drawable.ScalingUtils;

public class GenericDraweeHierarchy {

    public final ScalingUtils.ScaleType actualImageScaleType;
    public final int fadeDuration;

    GenericDraweeHierarchy(ScalingUtils.ScaleType actualImageScaleType, int fadeDuration) {
        this.actualImageScaleType = actualImageScaleType;
        this.fadeDuration = fadeDuration;
    }
}
