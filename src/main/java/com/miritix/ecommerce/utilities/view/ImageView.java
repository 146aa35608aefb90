/*
 * Maps a lowercase scale name such as "center_crop" to the matching ImageView.ScaleType, applies
 * it to the given view, then logs the outcome.
 */
package com.miritix.ecommerce.utilities.view;

import android.util.Log;

import com.miritix.ecommerce.utilities.design.FrontDesign;

public class ImageView {
    public static void setScaleType(android.widget.ImageView imageView, String scaleTypeString) {
        // A null or unrecognised name, such as "CENTER" in capitals, leaves the view's current
        // scale type unchanged.
        if (scaleTypeString!=null) switch (scaleTypeString) {
            case "center" : imageView.setScaleType(android.widget.ImageView.ScaleType.CENTER); break;
            case "center_crop" : imageView.setScaleType(android.widget.ImageView.ScaleType.CENTER_CROP); break;
            case "center_inside" : imageView.setScaleType(android.widget.ImageView.ScaleType.CENTER_INSIDE); break;
            case "fit_center" : imageView.setScaleType(android.widget.ImageView.ScaleType.FIT_CENTER); break;
            case "fit_end" : imageView.setScaleType(android.widget.ImageView.ScaleType.FIT_END); break;
            case "fit_start" : imageView.setScaleType(android.widget.ImageView.ScaleType.FIT_START); break;
            case "fit_xy" : imageView.setScaleType(android.widget.ImageView.ScaleType.FIT_XY); break;
            case "matrix" : imageView.setScaleType(android.widget.ImageView.ScaleType.MATRIX); break;
        }

        // Runs on every call, including null and unmatched names, at the wtf level under the
        // FrontDesign class name as tag.
        Log.wtf(FrontDesign.class.getName(), "Post setScaleType, Imageview ScaleType: " + scaleTypeString + ", " + imageView.getScaleType());
    }
}
