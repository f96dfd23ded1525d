/*
 * Wraps a view's context in a ContextThemeWrapper that carries the materialThemeOverlay style
 * resolved from the view's attributes and default style. wrap reads the overlay id first. It
 * returns the context untouched when there is no overlay or when the context already carries that
 * theme. Otherwise it builds the wrapper and applies on top of it any theme set directly on the
 * view. Each helper reads its attributes into a TypedArray and recycles it before returning.
 */
package com.google.android.material.theme.overlay;

import android.content.Context;
import android.content.res.TypedArray;
import android.util.AttributeSet;

import androidx.appcompat.view.ContextThemeWrapper;

import com.google.android.material.R;

public class MaterialThemeOverlay {

  // Look for theme an overlay attribute values.
  private static final int[] ANDROID_THEME_OVERLAY_ATTRS = {android.R.attr.theme, R.attr.theme};
  /**
   * This single attribute is read with the caller's default style attribute and resource, so the
   * overlay can come from a style as well as from the view's own attributes.
   */
  private static final int[] MATERIAL_THEME_OVERLAY_ATTR = {R.attr.materialThemeOverlay};

  // Resolves the theme resource id, falling back to the second attribute.
  private static int obtainAndroidThemeOverlayId(
      Context context,
      AttributeSet attrs) {
    TypedArray ta = context.obtainStyledAttributes(attrs, ANDROID_THEME_OVERLAY_ATTRS);
    // getResourceId gives 0 for an attribute that is not set, and the callers treat 0 as no theme.
    // Both values are read before recycle, because a recycled TypedArray must not be read again.
    int themeResId = ta.getResourceId(0, 0);
    int themeOverlayResId = ta.getResourceId(1, 0);
    ta.recycle();
    // The explicit theme attribute wins. The second attribute is used only when the first resolves
    // to 0.
    return themeResId == 0 ? themeOverlayResId : themeResId;
  }

  // Resolves the material theme overlay resource id.
  private static int obtainMaterialThemeOverlayId(
      Context context,
      AttributeSet attrs,
      int defStyleAttr,
      int defStyleRes) {
    TypedArray ta =
        context.obtainStyledAttributes(
            attrs, MATERIAL_THEME_OVERLAY_ATTR, defStyleAttr, defStyleRes);
    int resId = ta.getResourceId(0, 0);
    ta.recycle();
    return resId;
  }

  /**
   * Creates a version the context that is wrapped with the material theme overlay, if specified. If
   * the passed context's theme is the same as the resolved overlay theme, it returns the original
   * context.
   */
  public static Context wrap(
      Context context,
      AttributeSet attrs,
      int defStyleAttr,
      int defStyleRes) {
    int overlayThemeResId =
        obtainMaterialThemeOverlayId(context, attrs, defStyleAttr, defStyleRes);
    // A context that is already a ContextThemeWrapper with a matching getThemeResId() is returned
    // as is, so repeated calls do not stack wrappers.
    boolean alreadyHasOverlay =
        context instanceof ContextThemeWrapper
            && ((ContextThemeWrapper) context).getThemeResId() == overlayThemeResId;
    // For example, an overlay id of 0 means no overlay was set anywhere, so no wrapper is made and
    // the view's theme attributes are never read.
    if (overlayThemeResId == 0 || alreadyHasOverlay) {
      return context;
    }

    Context themedContext = new ContextThemeWrapper(context, overlayThemeResId);
    int themeResId = obtainAndroidThemeOverlayId(context, attrs);
    if (themeResId != 0) {
      // The theme id is read from the original context's attributes. It is applied with force true
      // after the overlay, so its values override the overlay's.
      themedContext.getTheme().applyStyle(themeResId, true);
    }
    return themedContext;
  }
}
