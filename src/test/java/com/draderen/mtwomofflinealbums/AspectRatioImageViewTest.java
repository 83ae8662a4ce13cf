/*
 * Measures an AspectRatioImageView that holds a 200 by 100 drawable, under several aspect modes
 * and measure specs, and checks the size it settles on. The view helper builds the view from an
 * attribute set. It adds a parent id and equal width and height ratios only when a parent id is
 * given. assertMeasured measures once and compares both sides. The cases pin how a 2:1 image keeps
 * its ratio when its width, its height or both are bounded, and how an ancestor found by id caps
 * it.
 */
package com.draderen.mtwomofflinealbums;

import static org.junit.Assert.assertEquals;

import android.graphics.drawable.ShapeDrawable;
import android.util.AttributeSet;
import android.view.View.MeasureSpec;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class AspectRatioImageViewTest {

    private static AspectRatioImageView view(String mode, String parentId, String ratio) {
        Robolectric.AttributeSetBuilder builder = Robolectric.buildAttributeSet().addAttribute(R.attr.aspectMode, mode);
        if (parentId != null) {
            builder.addAttribute(R.attr.parentId, parentId)
                    .addAttribute(R.attr.widthRatio, ratio)
                    .addAttribute(R.attr.heightRatio, ratio);
        }
        AttributeSet attrs = builder.build();
        AspectRatioImageView view = new AspectRatioImageView(RuntimeEnvironment.getApplication(), attrs);
        ShapeDrawable drawable = new ShapeDrawable();
        // Gives a 2:1 intrinsic size, and every expected size below keeps that ratio.
        drawable.setIntrinsicWidth(200);
        drawable.setIntrinsicHeight(100);
        view.setImageDrawable(drawable);
        return view;
    }

    private static void assertMeasured(AspectRatioImageView view, int widthSpec, int heightSpec, int width, int height) {
        view.measure(widthSpec, heightSpec);
        assertEquals(width, view.getMeasuredWidth());
        assertEquals(height, view.getMeasuredHeight());
    }

    @Test
    public void widthDrivenDerivesHeightFromWidth() {
        // An exact width of 300 with a free height gives 300 by 300 / 2 = 150.
        assertMeasured(view("width", null, null), MeasureSpec.makeMeasureSpec(300, MeasureSpec.EXACTLY),
                MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED), 300, 150);
    }

    @Test
    public void heightDrivenDerivesWidthFromHeight() {
        // An exact height of 120 gives a width of 120 * 2 = 240, inside the 1000 bound.
        assertMeasured(view("height", null, null), MeasureSpec.makeMeasureSpec(1000, MeasureSpec.AT_MOST),
                MeasureSpec.makeMeasureSpec(120, MeasureSpec.EXACTLY), 240, 120);
    }

    @Test
    public void bothFitsInsideBothBounds() {
        // Inside 300 by 400 the width binds first: 300 wide gives 150 high, which fits under 400.
        assertMeasured(view("width|height", null, null), MeasureSpec.makeMeasureSpec(300, MeasureSpec.AT_MOST),
                MeasureSpec.makeMeasureSpec(400, MeasureSpec.AT_MOST), 300, 150);
    }

    @Test
    public void ancestorWithParentIdCapsTheSize() {
        // The ratio 0.5 is used for both the width and the height.
        AspectRatioImageView view = view("width|height", "@android:id/content", "0.5");
        FrameLayout ancestor = new FrameLayout(RuntimeEnvironment.getApplication());
        ancestor.setId(android.R.id.content);
        // The ancestor's 160 by 400 comes from its layout params, since it is never measured.
        ancestor.setLayoutParams(new ViewGroup.LayoutParams(160, 400));
        FrameLayout parent = new FrameLayout(RuntimeEnvironment.getApplication());
        ancestor.addView(parent);
        parent.addView(view);
        // Half of the ancestor's 160 by 400 is 80 by 200, and the largest 2:1 size inside that is
        // 80 by 40.
        assertMeasured(view, MeasureSpec.makeMeasureSpec(300, MeasureSpec.AT_MOST),
                MeasureSpec.makeMeasureSpec(400, MeasureSpec.AT_MOST), 80, 40);
    }
}
