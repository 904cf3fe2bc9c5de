/*
 * Shows one help page: the image whose resource id arrives under the "id" argument, loaded as a
 * bitmap through Glide and released when the view is destroyed.
 */
package com.pelratra.studio.gifmaker.help;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import com.pelratra.studio.gifmaker.R;
import com.pelratra.studio.gifmaker.util.AppUtils;
import com.pelratra.studio.gifmaker.util.GlideProvider;

public class HelpPageFragment extends Fragment {

  /**
   * 0 means no image, and onCreateView then returns no view.
   */
  private int resId = 0;

  @Override
  public void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    if (getArguments() != null) {
      resId = getArguments().getInt("id", 0);
    }
  }

  private ImageView imageView;

  @Override
  public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

    if (resId == 0) return null;
    View view = inflater.inflate(R.layout.help_popup_fragment, null);
    imageView = (ImageView) view.findViewById(R.id.help_image_view);

    // Disk and memory caching are both turned off, so each display decodes the resource again.
    GlideProvider.getGlideRequests(getContext()).asBitmap().load(resId).diskCacheStrategy(com.bumptech.glide.load.engine.DiskCacheStrategy.NONE).skipMemoryCache(true).into(imageView);
    return view;
  }

  @Override
  public void onDestroyView() {
    // The field is null when onCreateView returned early because resId was 0.
    if (imageView != null) {
      AppUtils.releaseImageView(imageView);
    }
    super.onDestroyView();
  }
}
