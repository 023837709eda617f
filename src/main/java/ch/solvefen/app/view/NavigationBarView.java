/*
 * Builds a custom title bar by inflating the titlebar layout into this RelativeLayout and exposing
 * setters that switch each side slot between an image button and a text button, plus a middle text
 * label. Every method looks up child views by id inside the single inflated layout held in
 * mNavigationBarLayout. Both constructors run initView, so that field is set before any other
 * call. Fade methods attach animations without touching visibility, and the nested interface
 * declares the tap callbacks a host can implement.
 */
package ch.solvefen.app.view;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.view.animation.AnimationUtils;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.RelativeLayout;
import android.widget.TextView;

import ch.tortanix.infoapp.R;

public class NavigationBarView extends RelativeLayout {

  /**
   * Root of the inflated titlebar layout, and the container all id lookups below search.
   */
  private RelativeLayout mNavigationBarLayout;

  public NavigationBarView(Context context) {
    super(context);
    initView();
  }

  public NavigationBarView(Context context, AttributeSet attrs) {
    super(context, attrs);
    initView();
  }

  private void initView() {
    // Inflating with a null parent drops the XML root's layout params, so full-width, wrap-height
    // params are given explicitly when the view is added.
    mNavigationBarLayout = (RelativeLayout) LayoutInflater.from(getContext())
        .inflate(R.layout.titlebar, null);

    RelativeLayout.LayoutParams lp =
        new RelativeLayout.LayoutParams(LayoutParams.MATCH_PARENT,
            LayoutParams.WRAP_CONTENT);

    this.addView(mNavigationBarLayout, lp);

  }

  /**
   * Hides the right text button before showing the image button, so only one right control is
   * visible at a time.
   */
  public void setRightNewDrawable(final int drawable) {
    mNavigationBarLayout.findViewById(R.id.navigationbar_right_textbutton)
        .setVisibility(View.GONE);

    ImageButton iv =
        mNavigationBarLayout.findViewById(R.id.navigationbar_right_button);
    iv.setImageResource(drawable);
    iv.setVisibility(View.VISIBLE);

  }

  /**
   * BitmapFactory.decodeFile returns null for a path it cannot read or decode; the button then
   * shows no image but is still made visible.
   */
  public void setRightNewImage(final String img) {
    Bitmap bmp = BitmapFactory.decodeFile(img);

    mNavigationBarLayout.findViewById(R.id.navigationbar_right_textbutton)
        .setVisibility(View.GONE);

    ImageButton iv =
        mNavigationBarLayout.findViewById(R.id.navigationbar_right_button);
    iv.setImageBitmap(bmp);
    iv.setVisibility(View.VISIBLE);

  }

  /**
   * Mirror of the right image setters: the image button is hidden and the text button shown.
   */
  public void setRightNewText(final String text) {
    mNavigationBarLayout.findViewById(R.id.navigationbar_right_button).setVisibility(View.GONE);

    Button btn =
        mNavigationBarLayout.findViewById(R.id.navigationbar_right_textbutton);
    btn.setText(text);
    btn.setVisibility(View.VISIBLE);

  }

  /**
   * Left slot follows the same one-visible rule as the right slot, keyed on the left image and
   * text button ids.
   */
  public void setLeftNewDrawable(final int drawable) {
    mNavigationBarLayout.findViewById(R.id.navigationbar_left_textbutton).setVisibility(View.GONE);

    ImageButton iv =
        mNavigationBarLayout
            .findViewById(R.id.navigationbar_left_imagebutton);
    iv.setImageResource(drawable);
    iv.setVisibility(View.VISIBLE);

  }

  public void setLeftNewText(final String text) {
    mNavigationBarLayout.findViewById(R.id.navigationbar_left_imagebutton)
        .setVisibility(View.GONE);

    Button btn =
        mNavigationBarLayout.findViewById(R.id.navigationbar_left_textbutton);
    btn.setText(text);
    btn.setVisibility(View.VISIBLE);
  }

  /**
   * The int overload passes the value to Button.setText(int), which treats it as a string resource
   * id, not a number to display.
   */
  public void setLeftNewText(final int text) {
    mNavigationBarLayout.findViewById(R.id.navigationbar_left_imagebutton)
        .setVisibility(View.GONE);

    Button btn =
        mNavigationBarLayout.findViewById(R.id.navigationbar_left_textbutton);

    btn.setText(text);
    btn.setVisibility(View.VISIBLE);
  }

  /**
   * Hides the middle image with GONE, so it stops taking layout space.
   */
  public void setMiddleText(final String text) {
    mNavigationBarLayout.findViewById(R.id.navigationbar_middle_image)
        .setVisibility(View.GONE);

    TextView tv =
        mNavigationBarLayout.findViewById(R.id.navigationbar_middle_text);

    tv.setText(text);
    tv.setVisibility(View.VISIBLE);

  }

  /**
   * Unlike the String overload, the middle image is set INVISIBLE here, so it keeps its layout
   * space while not drawn.
   */
  public void setMiddleText(final int text) {
    mNavigationBarLayout.findViewById(R.id.navigationbar_middle_image)
        .setVisibility(View.INVISIBLE);

    TextView tv =
        mNavigationBarLayout.findViewById(R.id.navigationbar_middle_text);
    tv.setText(text);
    tv.setVisibility(View.VISIBLE);

  }

  /**
   * Reads the middle TextView's current text and returns it as a String.
   */
  public String getMiddleText() {

    return ((TextView) mNavigationBarLayout.findViewById(R.id.navigationbar_middle_text))
        .getText().toString() == null ? ""
        : ((TextView) mNavigationBarLayout.findViewById(R.id.navigationbar_middle_text))
            .getText().toString();

  }

  /**
   * Hides both left controls, so a later setLeftNew call decides which one reappears.
   */
  public void hideLeftButton() {
    mNavigationBarLayout.findViewById(R.id.navigationbar_left_imagebutton)
        .setVisibility(View.GONE);
    mNavigationBarLayout.findViewById(R.id.navigationbar_left_textbutton).setVisibility(
        View.GONE);
  }

  public void hideRightButton() {
    mNavigationBarLayout.findViewById(R.id.navigationbar_right_button).setVisibility(
        View.GONE);
    mNavigationBarLayout.findViewById(R.id.navigationbar_right_textbutton).setVisibility(
        View.GONE);

  }

  /**
   * Makes only the right image button visible; the right text button's visibility is left as it
   * was.
   */
  public void showRightButton() {
    mNavigationBarLayout.findViewById(R.id.navigationbar_right_button).setVisibility(
        View.VISIBLE);
  }

  /**
   * setAnimation only attaches the loaded animation to the view; visibility is unchanged, so a
   * faded-out view stays VISIBLE unless hidden separately.
   */
  public void fadeMiddleTextOut() {
    mNavigationBarLayout.findViewById(R.id.navigationbar_middle_text)
        .setAnimation(AnimationUtils.loadAnimation(this.getContext(),
            R.anim.nav_button_fadeout));

  }

  public void fadeMiddleTextIn() {
    mNavigationBarLayout.findViewById(R.id.navigationbar_middle_text)
        .setAnimation(AnimationUtils.loadAnimation(this.getContext(),
            R.anim.nav_button_fadein));

  }

  /**
   * The left fades act on the text button only, not the left image button.
   */
  public void fadeLeftButtonOut() {
    mNavigationBarLayout.findViewById(R.id.navigationbar_left_textbutton)
        .setAnimation(AnimationUtils.loadAnimation(this.getContext(),
            R.anim.nav_button_fadeout));
  }

  public void fadeLeftButtonIn() {
    mNavigationBarLayout.findViewById(R.id.navigationbar_left_textbutton)
        .setAnimation(AnimationUtils.loadAnimation(this.getContext(),
            R.anim.nav_button_fadein));
  }

  /**
   * Both right controls get the fade, each with its own separately loaded Animation instance,
   * since one is applied per view.
   */
  public void fadeRightButtonOut() {
    Button btn =
        mNavigationBarLayout.findViewById(R.id.navigationbar_right_textbutton);

    mNavigationBarLayout.findViewById(R.id.navigationbar_right_button)
        .setAnimation(AnimationUtils.loadAnimation(this.getContext(),
            R.anim.nav_button_fadeout));

    btn.setAnimation(AnimationUtils.loadAnimation(this.getContext(),
        R.anim.nav_button_fadeout));
  }

  public void fadeRightButtonIn() {
    Button btn =
        mNavigationBarLayout.findViewById(R.id.navigationbar_right_textbutton);

    mNavigationBarLayout.findViewById(R.id.navigationbar_right_button)
        .setAnimation(AnimationUtils.loadAnimation(this.getContext(),
            R.anim.nav_button_fadein));

    btn.setAnimation(AnimationUtils.loadAnimation(this.getContext(),
        R.anim.nav_button_fadein));

  }

  /**
   * Callbacks a host implements to react to taps on the left and right bar buttons.
   */
  public interface NavigationBarInterface {
    public void onNavigationBarRightClick(View v);

    public void onNavigationBarLeftClick(View v);
  };
}
