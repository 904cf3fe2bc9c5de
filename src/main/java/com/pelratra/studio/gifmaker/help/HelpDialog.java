/*
 * Shows a full-screen, untitled, white help dialog whose pager steps through help images, with a
 * guide text, seven indicator dots and Next/Close buttons kept in step with the current page.
 * Callers check hasShownHelp and then call showHelp, which sets the help type before the dialog is
 * shown because onCreateView chooses the images and texts from it. Every page change, whether by
 * swipe or by Next, arrives through onPageSelected and is drawn by showPage. Any dismissal passes
 * through onDismiss, which records in the default shared preferences that this type of help has
 * been seen.
 */
package com.pelratra.studio.gifmaker.help;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.view.ViewPager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.ImageView;

import com.pelratra.studio.gifmaker.R;
import com.pelratra.studio.gifmaker.view.CustomTextView;

public class HelpDialog extends DialogFragment implements ViewPager.OnPageChangeListener, View.OnClickListener {

  /**
   * Only HELP_TYPE_PICKER has a stored flag, so for any other type this returns false and that
   * help counts as never shown. The picker flag reads false until saveHelpShown has run once.
   */
  public static boolean hasShownHelp(Context context, int helpType) {
    SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
    switch (helpType) {
      case HELP_TYPE_PICKER:
        return prefs.getBoolean(PREF_KEY_HELP_PICKER, false);
    }

    return false;
  }

  /**
   * Sets the guide text for the page and marks the matching dot with ic_handler and every other
   * dot as not selected. guideTextIds must have an entry for every page, as the picker's three
   * images and three texts do. Pages above 6 leave the dots untouched.
   */
  private void showPage(int page) {
    if (guideTextIds != null) guideText.setText(guideTextIds[page]);
    switch (page) {
      case 0:
        dot0.setImageResource(R.drawable.ic_handler);
        dot1.setImageResource(R.drawable.ic_viewpager_not_selected);
        dot2.setImageResource(R.drawable.ic_viewpager_not_selected);
        dot3.setImageResource(R.drawable.ic_viewpager_not_selected);
        dot4.setImageResource(R.drawable.ic_viewpager_not_selected);
        dot5.setImageResource(R.drawable.ic_viewpager_not_selected);
        dot6.setImageResource(R.drawable.ic_viewpager_not_selected);
        break;
      case 1:
        dot0.setImageResource(R.drawable.ic_viewpager_not_selected);
        dot1.setImageResource(R.drawable.ic_handler);
        dot2.setImageResource(R.drawable.ic_viewpager_not_selected);
        dot3.setImageResource(R.drawable.ic_viewpager_not_selected);
        dot4.setImageResource(R.drawable.ic_viewpager_not_selected);
        dot5.setImageResource(R.drawable.ic_viewpager_not_selected);
        dot6.setImageResource(R.drawable.ic_viewpager_not_selected);
        break;
      case 2:
        dot0.setImageResource(R.drawable.ic_viewpager_not_selected);
        dot1.setImageResource(R.drawable.ic_viewpager_not_selected);
        dot2.setImageResource(R.drawable.ic_handler);
        dot3.setImageResource(R.drawable.ic_viewpager_not_selected);
        dot4.setImageResource(R.drawable.ic_viewpager_not_selected);
        dot5.setImageResource(R.drawable.ic_viewpager_not_selected);
        dot6.setImageResource(R.drawable.ic_viewpager_not_selected);
        break;
      case 3:
        dot0.setImageResource(R.drawable.ic_viewpager_not_selected);
        dot1.setImageResource(R.drawable.ic_viewpager_not_selected);
        dot2.setImageResource(R.drawable.ic_viewpager_not_selected);
        dot3.setImageResource(R.drawable.ic_handler);
        dot4.setImageResource(R.drawable.ic_viewpager_not_selected);
        dot5.setImageResource(R.drawable.ic_viewpager_not_selected);
        dot6.setImageResource(R.drawable.ic_viewpager_not_selected);
        break;
      case 4:
        dot0.setImageResource(R.drawable.ic_viewpager_not_selected);
        dot1.setImageResource(R.drawable.ic_viewpager_not_selected);
        dot2.setImageResource(R.drawable.ic_viewpager_not_selected);
        dot3.setImageResource(R.drawable.ic_viewpager_not_selected);
        dot4.setImageResource(R.drawable.ic_handler);
        dot5.setImageResource(R.drawable.ic_viewpager_not_selected);
        dot6.setImageResource(R.drawable.ic_viewpager_not_selected);
        break;
      case 5:
        dot0.setImageResource(R.drawable.ic_viewpager_not_selected);
        dot1.setImageResource(R.drawable.ic_viewpager_not_selected);
        dot2.setImageResource(R.drawable.ic_viewpager_not_selected);
        dot3.setImageResource(R.drawable.ic_viewpager_not_selected);
        dot4.setImageResource(R.drawable.ic_viewpager_not_selected);
        dot5.setImageResource(R.drawable.ic_handler);
        dot6.setImageResource(R.drawable.ic_viewpager_not_selected);
        break;
      case 6:
        dot0.setImageResource(R.drawable.ic_viewpager_not_selected);
        dot1.setImageResource(R.drawable.ic_viewpager_not_selected);
        dot2.setImageResource(R.drawable.ic_viewpager_not_selected);
        dot3.setImageResource(R.drawable.ic_viewpager_not_selected);
        dot4.setImageResource(R.drawable.ic_viewpager_not_selected);
        dot5.setImageResource(R.drawable.ic_viewpager_not_selected);
        dot6.setImageResource(R.drawable.ic_handler);
        break;
    }
    // With the picker's three pages, page 2 shows OK and hides Close, while pages 0 and 1 show
    // Next and Close.
    if (page == pagerAdapter.getCount() - 1) {
      nextButton.setText(getString(R.string.ok));
      closeButton.setVisibility(View.GONE);
    } else {
      nextButton.setText(getString(R.string.next));
      closeButton.setVisibility(View.VISIBLE);
    }
  }

  /**
   * The pager calls this both for swipes and for setCurrentItem from onClick, so both routes
   * redraw the text, dots and buttons the same way.
   */
  @Override
  public void onPageSelected(int position) {
    showPage(position);
  }

  /**
   * Does nothing once the fragment has no context. Only the picker type writes a flag, and apply
   * stores it in the background; for other types an empty edit is applied.
   */
  public void saveHelpShown() {
    if (getContext() == null) return;
    SharedPreferences.Editor editor = PreferenceManager.getDefaultSharedPreferences(getContext()).edit();
    switch (helpType) {
      case HELP_TYPE_PICKER:
        editor.putBoolean(PREF_KEY_HELP_PICKER, true);
        break;
    }
    editor.apply();
  }

  @Override
  public void onPageScrollStateChanged(int state) {
  }

  @Override
  public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
  }

  @Override
  public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
    View view = inflater.inflate(R.layout.help_popup_viewpager, container);
    dot0 = (ImageView) view.findViewById(R.id.dot_viewpager_0);
    dot1 = (ImageView) view.findViewById(R.id.dot_viewpager_1);
    dot2 = (ImageView) view.findViewById(R.id.dot_viewpager_2);
    dot3 = (ImageView) view.findViewById(R.id.dot_viewpager_3);
    dot4 = (ImageView) view.findViewById(R.id.dot_viewpager_4);
    dot5 = (ImageView) view.findViewById(R.id.dot_viewpager_5);
    dot6 = (ImageView) view.findViewById(R.id.dot_viewpager_6);
    nextButton = (CustomTextView) view.findViewById(R.id.help_btn_next_or_ok);
    closeButton = view.findViewById(R.id.help_btn_close);
    nextButton.setOnClickListener(this);
    closeButton.setOnClickListener(this);

    guideText = (CustomTextView) view.findViewById(R.id.help_guide_text);

    viewPager = (ViewPager) view.findViewById(R.id.help_viewpager);
    // The help type picks the images and texts. The pages are fragments nested inside this one,
    // hence the child fragment manager.
    switch (helpType) {
      case HELP_TYPE_PICKER:
        pagerAdapter = new HelpPagerAdapter(getChildFragmentManager(), helpImages);
        guideTextIds = helpTexts;
        break;
    }
    // An unknown help type leaves no adapter, so the dialog closes and returns no view.
    if (pagerAdapter == null) {
      dismiss();
      return null;
    }
    viewPager.setAdapter(pagerAdapter);
    viewPager.addOnPageChangeListener(this);
    // Draws the starting page's text, dots and buttons.
    showPage(0);
    // The title feature has to be requested before the dialog's content is set, which
    // DialogFragment does after onCreateView returns.
    getDialog().requestWindowFeature(Window.FEATURE_NO_TITLE);
    // Alpha 255 makes the white background fully opaque. The fullscreen flag hides the status bar.
    ColorDrawable drawable = new ColorDrawable(Color.WHITE);
    drawable.setAlpha(255);
    getDialog().getWindow().setBackgroundDrawable(drawable);
    getDialog().getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);
    return view;
  }

  /**
   * Runs however the dialog closes (OK, Close, or a cancel), so the help is marked as seen even if
   * the user leaves on the first page.
   */
  @Override
  public void onDismiss(DialogInterface dialog) {
    saveHelpShown();
    super.onDismiss(dialog);
  }

  /**
   * Stretches the window to fill the screen in both directions. getDialog can be null when the
   * fragment is not shown as a dialog.
   */
  @Override
  public void onStart() {
    super.onStart();
    Dialog dialog = getDialog();
    if (dialog != null) {
      dialog.getWindow().setLayout(WindowManager.LayoutParams.FILL_PARENT, WindowManager.LayoutParams.FILL_PARENT);
    }
  }

  /**
   * Next on the last page closes the dialog. On any other page it advances one page, and the
   * pager's callback then redraws through showPage. For example, with three pages Next on page 1
   * goes to page 2, and Next on page 2 dismisses. Close ends the help from any page.
   */
  @Override
  public void onClick(View v) {
    switch (v.getId()) {
      case R.id.help_btn_next_or_ok:
        if (viewPager.getCurrentItem() == pagerAdapter.getCount() - 1) {
          dismiss();
          break;
        } else {
          viewPager.setCurrentItem(viewPager.getCurrentItem() + 1);
        }
        break;
      case R.id.help_btn_close:
        dismiss();
        break;
    }
  }

  /**
   * helpType must be set before show, because onCreateView reads it when the view is built.
   */
  public void showHelp(FragmentManager manager, String tag, int type) {
    helpType = type;
    super.show(manager, tag);
  }

  /**
   * Selects which help set is shown. It is assigned only in showHelp.
   */
  private int helpType;

  public static final int HELP_TYPE_PICKER = 1;
  /**
   * Preference key of the picker's shown flag, written by saveHelpShown and read by hasShownHelp.
   */
  protected static final String PREF_KEY_HELP_PICKER = "help_1";

  private ViewPager viewPager;
  private HelpPagerAdapter pagerAdapter;

  /**
   * Index i here pairs with index i of helpTexts. Both arrays hold three entries, which gives the
   * picker three pages.
   */
  private static final int[] helpImages = new int[]{R.raw.help_video_picker_0,
          R.raw.help_video_picker_1,
          R.raw.help_video_picker_2};

  private static final int[] helpTexts = new int[]{R.string.press_and_move_to_edit_start_or_end_time,
          R.string.press_to_edit_start_or_end_time,
          R.string.press_and_move_to_crop_video};

  /**
   * Texts for the current help set, indexed by page number. It stays null until onCreateView picks
   * a set.
   */
  private int[] guideTextIds;

  /**
   * Seven page indicators. showPage marks at most one of them, for the current page.
   */
  private ImageView dot0;
  private ImageView dot1;
  private ImageView dot2;
  private ImageView dot3;
  private ImageView dot4;
  private ImageView dot5;
  private ImageView dot6;
  private CustomTextView nextButton;
  private View closeButton;
  private CustomTextView guideText;

}
