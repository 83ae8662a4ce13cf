/*
 * Sizes an ImageView so its content box follows the drawable's intrinsic aspect ratio. The
 * constructor reads the mode bits, an ancestor id and two ratios from the layout attributes.
 * onMeasure first takes the incoming spec sizes minus padding as the available box and may shrink
 * that box to a fraction of the ancestor with that id. It then picks a mode. With both bits set,
 * the drawable is scaled uniformly to fit the box. With only the width bit, the width spec is kept
 * and an exact height is derived from it. With only the height bit, the reverse happens. Without a
 * drawable, without a usable intrinsic size or with no bits set, plain ImageView measuring
 * applies.
 */
package com.draderen.mtwomofflinealbums;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

public class AspectRatioImageView extends ImageView {
	/**
	 * Id of the ancestor whose size caps the available box; the search only runs when a ratio
	 * differs from 1.0.
	 */
	private final int parentId;

	/**
	 * Fractions of the ancestor's width and height, 1.0 by default; when both stay 1.0 the
	 * ancestor walk is skipped even if parentId is set.
	 */
	private final double widthRatio;
	private final double heightRatio;

	private final boolean widthDriven;
	private final boolean heightDriven;


	/*============================================================
	Constructors
	============================================================*/

	public AspectRatioImageView( Context context, AttributeSet attrs ) {
		// Layout inflation uses this constructor; it passes defStyle 0 so only the attributes and
		// theme apply.
		this( context, attrs, 0 );
	}

	public AspectRatioImageView( Context context, AttributeSet attrs, int defStyle ) {
		super( context, attrs, defStyle );

		// A missing parent id gives -1, which turns the ancestor cap off.
		TypedArray a = context.obtainStyledAttributes( attrs, R.styleable.AspectRatioImageView, defStyle, 0 );
		// Mode flags: bit 0 derives the height from the width, bit 1 derives the width from the height
		this.widthDriven = (a.getInt( R.styleable.AspectRatioImageView_aspectMode, 0 ) & 1) == 1;
		this.heightDriven = (a.getInt( R.styleable.AspectRatioImageView_aspectMode, 0 ) & 2) == 2;
		this.parentId = a.getResourceId( R.styleable.AspectRatioImageView_parentId, -1 );
		this.widthRatio = a.getFloat( R.styleable.AspectRatioImageView_widthRatio, 1.0f );
		this.heightRatio = a.getFloat( R.styleable.AspectRatioImageView_heightRatio, 1.0f );
		// The TypedArray goes back to the pool here, so every attribute must be read before this
		// call.
		a.recycle();
	}

	@Override
	protected void onMeasure( int widthMeasureSpec, int heightMeasureSpec ) {
		int widthMode = MeasureSpec.getMode( widthMeasureSpec );
		int heightMode = MeasureSpec.getMode( heightMeasureSpec );
		int widthSize = MeasureSpec.getSize( widthMeasureSpec );
		int heightSize = MeasureSpec.getSize( heightMeasureSpec );

		int paddingW = this.getPaddingLeft() + this.getPaddingRight();
		final int paddingH = this.getPaddingTop() + this.getPaddingBottom();
		// Content box before any cap, e.g. a spec of 400 with 16 + 16 padding gives 368; with
		// padding larger than the spec it goes negative, which is why the fit below takes absolute
		// values.
		double maxW = MeasureSpec.getSize( widthMeasureSpec ) - paddingW;
		double maxH = MeasureSpec.getSize( heightMeasureSpec ) - paddingH;

		// Limit the available size to a fraction of the ancestor with the configured id
		if ( this.parentId != -1 && ( this.widthRatio != 1.0 || this.heightRatio != 1.0 ) ) {
			// Walks up the parent chain and stops at the first view with the matching id, even
			// when that view has no layout params.
			View ancestor = (View) this.getParent();
			while ( ancestor != null ) {
				if ( ancestor.getId() == this.parentId ) {
					ViewGroup.LayoutParams layoutParams = ancestor.getLayoutParams();
					if ( layoutParams != null ) {
						// A fixed pixel width in the layout params wins; otherwise the measured
						// width from the ancestor's last pass is used. For example, 1000 × 0.5 −
						// 32 gives 468.
						double parentW = layoutParams.width > 0 ? layoutParams.width : ancestor.getMeasuredWidth();
						double w = parentW * this.widthRatio - paddingW;
						double h;
						if ( layoutParams.height > 0 ) {
							h = layoutParams.height * this.heightRatio - paddingH;
						} else {
							double parentH = ancestor.getMeasuredHeight();
							h = parentH * this.heightRatio - paddingH;
						}
						// The cap only shrinks the box, and a non-positive result, as from an
						// ancestor not yet measured, leaves it unchanged.
						if ( w > 0 && maxW > w ) maxW = w;
						if ( h > 0 && maxH > h ) maxH = h;
					}
					break;
				}
				ancestor = (View) ancestor.getParent();
			}
		}

		final Drawable d = this.getDrawable();
		if ( d != null ) {
			if ( this.widthDriven && this.heightDriven ) {
				final double dw = d.getIntrinsicWidth();
				final double dh = d.getIntrinsicHeight();
				if ( dw > 0 && dh > 0 ) {
					// Uses the smaller scale so the drawable fits both sides, e.g. a 368×600 box
					// and a 200×100 drawable give f = min(1.84, 6) = 1.84, hence 368×184 plus
					// padding; adding 0.5 rounds to the nearest pixel.
					final double f = Math.min( Math.abs( maxW / dw ), Math.abs( maxH / dh ) );
					super.onMeasure(
							MeasureSpec.makeMeasureSpec( (int) ( dw * f + 0.5 ) + paddingW, MeasureSpec.EXACTLY ),
							MeasureSpec.makeMeasureSpec( (int) ( dh * f + 0.5 ) + paddingH, MeasureSpec.EXACTLY ) );
				} else {
					// Drawables that report no intrinsic size, with −1 or 0, keep the incoming
					// specs.
					super.onMeasure( widthMeasureSpec, heightMeasureSpec );
				}
			} else if ( this.widthDriven ) {
				final double dw = d.getIntrinsicWidth();
				if ( dw > 0 ) {
					final double dh = d.getIntrinsicHeight();
					// Height is maxW × dh / dw, e.g. 368 × 300 / 400 = 276 plus vertical padding,
					// while the width spec passes through untouched, even when maxW was capped by
					// the ancestor.
					super.onMeasure(
							widthMeasureSpec,
							MeasureSpec.makeMeasureSpec( (int) ( maxW * dh / dw + 0.5 ) + paddingH, MeasureSpec.EXACTLY ) );
				} else {
					super.onMeasure( widthMeasureSpec, heightMeasureSpec );
				}
			} else if ( this.heightDriven ) {
				double intrW;
				final double intrH = d.getIntrinsicHeight();
				if ( intrH > 0 ) {
					intrW = d.getIntrinsicWidth();
					// Mirror of the width-driven case: width = maxH × intrW / intrH plus
					// horizontal padding, with the height spec kept.
					super.onMeasure(
							MeasureSpec.makeMeasureSpec( (int) ( maxH * intrW / intrH + 0.5 ) + paddingW, MeasureSpec.EXACTLY ),
							heightMeasureSpec );
				} else {
					super.onMeasure( widthMeasureSpec, heightMeasureSpec );
				}
			} else {
				super.onMeasure( widthMeasureSpec, heightMeasureSpec );
			}
		} else {
			super.onMeasure( widthMeasureSpec, heightMeasureSpec );
		}
	}
}
