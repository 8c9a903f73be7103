// Stand-in for Fresco's image pipeline (see Fresco.java).
package com.facebook.imagepipeline.core;

public class ImagePipeline {

    /** This stand-in keeps no cache: every SimpleDraweeView.setImageURI reads its file again. */
    public void clearCaches() {
    }
}
