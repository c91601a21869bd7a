/*
 * Draws a circular image with an optional badge drawable painted over its bottom-right corner. The
 * badge side length comes from the hvVipSize attribute, read once at construction, and callers
 * assign verifiedDrawable directly. After each measure pass the badge bounds are recomputed from
 * the measured size and padding, and onDraw paints the badge after the circular image.
 */
package com.norderel.feature.base.publish.ui.widget;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;

import com.component.featurebase.R;

import de.hdodenhof.circleimageview.CircleImageView;

public class HeadView extends CircleImageView {


    /**
     * Badge painted over the image, where null means no badge. Its bounds change only in
     * updateBadgeBounds, so a drawable assigned after layout keeps its old bounds until the next
     * measure.
     */
    public Drawable verifiedDrawable;

    /**
     * Badge side in pixels. It is 0 when the attribute is absent, and 0 disables positioning.
     */
    public int vipSize = 0;

    public HeadView(Context context, AttributeSet attrs) {
        super(context, attrs);

        initAttributes( context , attrs, 0 );
    }

    public HeadView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);

        initAttributes( context , attrs, defStyle );
    }

    private static final int[] BadgeDrawables = new int[] {
            0, // 0--None
            R.drawable.base_icon_verified_official, // 1
            0, // 2--None
            R.drawable.base_icon_verified_identity, // 3
            R.drawable.base_icon_verified_expert, // 4
            R.drawable.base_icon_verified_official, // 5
    };

    public final void initAttributes( Context context , AttributeSet attrs, int defStyle ) {
        if( attrs != null ) {
            TypedArray typedArray = context.obtainStyledAttributes( attrs , R.styleable.HeadView , defStyle , 0 );
            vipSize = typedArray.getDimensionPixelSize(R.styleable.HeadView_hvVipSize, 0);
            typedArray.recycle();
        }
    }

    public final void updateBadgeBounds() {
        if( this.verifiedDrawable != null && this.vipSize > 0 ) {
            Rect rect = new Rect();
            verifiedDrawable.setBounds( rect );

            // These are the right and bottom edges of the content area. For example, a 120x120
            // view with 10px right and bottom padding and vipSize 30 gives bounds (80, 80, 110,
            // 110).
            int paddingRight = getMeasuredWidth() - getPaddingRight();
            int paddingBottom = getMeasuredHeight() - getPaddingBottom();
            verifiedDrawable.setBounds( paddingRight - vipSize  , paddingBottom - vipSize , paddingRight, paddingBottom );
        }
    }

    @Override
    public void onDraw(Canvas canvas) {
        super.onDraw(canvas);

        if( this.verifiedDrawable != null ) {
            verifiedDrawable.draw( canvas );
        }
    }

    @Override
    public void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
        updateBadgeBounds();
    }
}
