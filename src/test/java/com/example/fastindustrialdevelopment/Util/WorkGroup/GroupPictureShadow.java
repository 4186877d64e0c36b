package com.example.fastindustrialdevelopment.Util.WorkGroup;

import android.net.Uri;
import android.widget.ImageView;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowView;

/**
 * Records the picture an ImageView is given by Uri instead of decoding it: the framework's decoder
 * needs java.io opened to Robolectric on Java 17, which the build's JVM options do not do.
 */
@Implements(ImageView.class)
public class GroupPictureShadow extends ShadowView {

    private Uri uri;

    @Implementation
    protected void setImageURI(Uri uri) {
        this.uri = uri;
    }

    static Uri pictureOf(ImageView view) {
        return ((GroupPictureShadow) Shadow.extract(view)).uri;
    }
}
