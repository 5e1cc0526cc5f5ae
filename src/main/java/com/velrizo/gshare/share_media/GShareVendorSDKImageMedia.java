/*
 * An in-memory bitmap to share through a platform SDK, along with the title, description and
 * thumbnail of the base class.
 */
package com.velrizo.gshare.share_media;

import android.graphics.Bitmap;

public class GShareVendorSDKImageMedia extends GShareVendorSDKMedia {

    /**
     * Stays null until setImage; the bitmap is held as given, not copied.
     */
    private Bitmap m_image;

    public GShareVendorSDKImageMedia() {
        super("图片");
    }

    public Bitmap getImage() {
        return m_image;
    }

    public void setImage(Bitmap image) {
        m_image = image;
    }
}
