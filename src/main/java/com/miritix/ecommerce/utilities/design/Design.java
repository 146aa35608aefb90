/*
 * Static helpers that recolour views at runtime. setDesignEditTextProperties applies hint, stroke
 * and text colours and a text size to an EditText, and also to its TextInputLayout when it sits
 * inside one. setViewDrawableColor tints a view's image or background according to the drawable
 * type it finds, converting hex strings through Other.setColourFromHexString.
 */
package com.miritix.ecommerce.utilities.design;

import android.content.res.ColorStateList;
import android.graphics.BlendMode;
import android.graphics.BlendModeColorFilter;
import android.graphics.PorterDuff;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.GradientDrawable;
import android.graphics.drawable.LayerDrawable;
import android.graphics.drawable.ShapeDrawable;
import android.os.Build;
import android.util.TypedValue;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;

import androidx.annotation.ColorInt;
import androidx.core.view.ViewCompat;

import com.miritix.ecommerce.R;
import com.miritix.ecommerce.utilities.common.Other;
import com.google.android.material.textfield.TextInputLayout;

public class Design {
    /**
     * A value of 0 for any colour or for textSize means that property is left unchanged, so a
     * fully transparent colour cannot be applied through this method.
     */
    public static void setDesignEditTextProperties(EditText editText, @ColorInt int hintTextColor, @ColorInt int boxStrokeColor,
                                                   @ColorInt int textColor, float textSize) {
        TextInputLayout textInputLayout;
        try {
            // The TextInputLayout is looked up as the grandparent of the EditText; any other
            // nesting, or a missing parent, leaves it null, and then only the EditText is styled.
            textInputLayout = (TextInputLayout) editText.getParent().getParent();
        } catch (ClassCastException | NullPointerException e) {
            e.printStackTrace();
            textInputLayout = null;
        }
        if (hintTextColor != 0) {
            // An empty state set matches every state, so the hint keeps one colour whether focused
            // or not.
            int[][] states = new int[][]{
                    new int[]{}               // everything.
            };
            int[] colors = new int[]{
                    hintTextColor,
            };
            ColorStateList colorStateList = new ColorStateList(states, colors);
            editText.setHintTextColor(colorStateList);
            if (textInputLayout != null) {
                textInputLayout.setDefaultHintTextColor(colorStateList);
                textInputLayout.setHintTextColor(colorStateList);
            }
        }
        if (textColor != 0) {
            editText.setTextColor(textColor);
        }
        if (boxStrokeColor != 0) {
            // ColorStateList uses the first entry that matches; both entries carry the same
            // colour, so the stroke looks the same when enabled and in every other state.
            int[][] states = new int[][]{
                    new int[]{android.R.attr.state_enabled}, // enabled
                    new int[]{}               // everything.
            };
            int[] colors = new int[]{
                    boxStrokeColor,
                    boxStrokeColor,
            };
            ColorStateList colorStateList = new ColorStateList(states, colors);
            if (textInputLayout != null) {
                textInputLayout.setBoxStrokeColorStateList(colorStateList);
            } else {
                // Without a TextInputLayout, the stroke colour tints the EditText's own background
                // instead.
                ViewCompat.setBackgroundTintList(editText, colorStateList);
            }
        }
        if (textSize != 0) {
            // The size is read in scaled pixels, so it follows the user's font scale.
            editText.setTextSize(TypedValue.COMPLEX_UNIT_SP, textSize);
        }
    }

    public static void setViewDrawableColor(View view, String colorHexString) {
        Drawable drawable = null;
        // ImageViews are recoloured through their image, and every other view through its
        // background.
        if (!(view instanceof ImageView)) {
            drawable = view.getBackground();
        } else if (view instanceof ImageView) {
            drawable = ((ImageView) view).getDrawable();
        }

        if (drawable instanceof ShapeDrawable) {
            // cast to 'ShapeDrawable'
            ShapeDrawable shapeDrawable = (ShapeDrawable) drawable;
            int color = Other.setColourFromHexString(colorHexString);
            shapeDrawable.getPaint().setColor(color);
        } else if (drawable instanceof LayerDrawable) {
            // The layer list is expected to contain a GradientDrawable layer with id main; only
            // that layer is tinted, and the other layers keep their colours.
            GradientDrawable gradientDrawable = (GradientDrawable) ((LayerDrawable) drawable).findDrawableByLayerId(R.id.main);
            // API 29 and later take a BlendModeColorFilter, and older versions use the PorterDuff
            // overload; SRC_ATOP paints the colour over the layer's existing pixels, keeping its
            // shape and transparency.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                gradientDrawable.setColorFilter(new BlendModeColorFilter(Other.setColourFromHexString(colorHexString), BlendMode.SRC_ATOP));
            } else {
                gradientDrawable.setColorFilter(Other.setColourFromHexString(colorHexString), PorterDuff.Mode.SRC_ATOP);
            }
        } else if (drawable instanceof ColorDrawable) {
            ColorDrawable colorDrawable = (ColorDrawable) drawable;
            int color = Other.setColourFromHexString(colorHexString);
            colorDrawable.setColor(color);
        }
    }
}
