// Stand-in for Fresco's SimpleDraweeView (see Fresco.java): an ImageView that shows file:// and
// asset:/// images, decoded on the spot, scaled as its hierarchy says. A missing file leaves it empty.
package com.facebook.drawee.view;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.util.AttributeSet;
import android.widget.ImageView;

import com.facebook.drawee.generic.GenericDraweeHierarchy;

import java.io.InputStream;

public class SimpleDraweeView extends ImageView {

    public SimpleDraweeView(Context context, AttributeSet attrs) {
        super(context, attrs);
        setScaleType(ScaleType.CENTER_CROP);
    }

    /**
     * The fade duration is ignored; Fresco fades images in.
     */
    public void setHierarchy(GenericDraweeHierarchy hierarchy) {
        setScaleType(hierarchy.actualImageScaleType.imageViewScaleType);
    }

    /**
     * Decodes synchronously and only asset or file URIs; Fresco loads asynchronously, including
     * network URIs.
     */
    @Override
    public void setImageURI(Uri uri) {
        Bitmap bitmap = null;
        if (uri != null) {
            try {
                if ("asset".equals(uri.getScheme())) {
                    try (InputStream in = getContext().getAssets().open(uri.getPath().substring(1))) {
                        bitmap = BitmapFactory.decodeStream(in);
                    }
                } else if ("file".equals(uri.getScheme())) {
                    bitmap = BitmapFactory.decodeFile(uri.getPath());
                }
            } catch (Exception e) {
                bitmap = null;
            }
        }
        setImageBitmap(bitmap);
    }
}
