// Stand-in for Fresco, which can't run here (its SoLoader and image pipeline need Android's native
// libraries): only the members the app calls. SimpleDraweeView decodes its images itself.
package com.facebook.drawee.backends.pipeline;

import android.content.Context;

import com.facebook.imagepipeline.core.ImagePipeline;

public class Fresco {

    private static final ImagePipeline imagePipeline = new ImagePipeline();

    /**
     * Does nothing here, unlike Fresco, which sets up its image pipeline.
     */
    public static void initialize(Context context) {
    }

    public static ImagePipeline getImagePipeline() {
        return imagePipeline;
    }
}
