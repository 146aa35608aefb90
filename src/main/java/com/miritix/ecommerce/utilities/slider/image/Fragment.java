/*
 * Shows one slider page as a standalone fragment. newInstance packs an image address and a local
 * subfolder into the arguments bundle, and onCreateView reads them back, inflates the page layout
 * and starts loading the image into it.
 */
package com.miritix.ecommerce.utilities.slider.image;

import android.graphics.Bitmap;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.ViewGroup;
import android.widget.ImageView;

import com.miritix.ecommerce.R;
import com.miritix.ecommerce.activities.AppBaseActivity;
import com.miritix.ecommerce.services.Http;
import com.miritix.ecommerce.utilities.common.Image;

public class Fragment extends androidx.fragment.app.Fragment {
    private final static String urlParamIndex = "image_url";
    private final static String subFolderIndex = "subfolder";

    private String imageUrl;
    private String subFolder;

    public static Fragment newInstance(String imageUrl, String subFolder) {
        Fragment myFragment = new Fragment();

        Bundle args = new Bundle();
        args.putString(urlParamIndex, imageUrl);
        args.putString(subFolderIndex, subFolder);

        // Arguments are restored when the fragment is recreated, which plain fields would not be.
        myFragment.setArguments(args);

        return myFragment;
    }

    @Override
    public android.view.View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // getArguments() is null for an instance not built through newInstance, so this line would
        // then throw.
        imageUrl = getArguments().getString(urlParamIndex);
        subFolder = getArguments().getString(subFolderIndex);

        final android.view.View view = inflater.inflate(R.layout.utility_fragment_sliderpager_item, container, false);

        // Both values must be non-null and non-empty; otherwise the inflated layout is returned
        // without any image load.
        if (imageUrl!=null && !imageUrl.equals("") && (subFolder!=null && !subFolder.equals(""))) {
            final ImageView imageView = view.findViewById(R.id.imageview_image);
            // The host activity must be an AppBaseActivity or this cast throws.
            Image.getImageLocalOrServer((AppBaseActivity) getActivity(), imageUrl, imageView,false,subFolder, 0, 0,false, new Http.AfterDownloadImage() {
                @Override
                public void afterDownload(Bitmap bitmap) {

                }
            });
        }
        return view;
    }
}
