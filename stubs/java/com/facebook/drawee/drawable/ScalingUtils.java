// Stand-in for Fresco's ScalingUtils (see Fresco.java): the two scale types the app uses.
package com.facebook.drawee.drawable;

import android.widget.ImageView;

public class ScalingUtils {

    /**
     * Only two scale types here; Fresco's ScaleType interface offers many more.
     */
    public static class ScaleType {
        public static final ScaleType CENTER_CROP = new ScaleType(ImageView.ScaleType.CENTER_CROP);
        public static final ScaleType CENTER_INSIDE = new ScaleType(ImageView.ScaleType.CENTER_INSIDE);

        public final ImageView.ScaleType imageViewScaleType;

        private ScaleType(ImageView.ScaleType imageViewScaleType) {
            this.imageViewScaleType = imageViewScaleType;
        }
    }
}
