/*
 * An ImageView that sizes itself to its drawable's aspect ratio. The constructor reads the
 * fit-mode bits, an anchor id and width and height ratios from styled attributes into final
 * fields, which onMeasure uses on each pass. onMeasure subtracts padding to get the content box,
 * caps that box by a fraction of a matching ancestor's size, then derives exact width and height
 * specs from the drawable's intrinsic size. With no drawable, no fit bits or no usable intrinsic
 * size, it measures with the incoming specs.
 */
package com.drarorix.jeff.Canto.Juriti.Gemedeira;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

public class AspectRatioImageView extends ImageView {

	private final double widthRatio;
	private final double heightRatio;
	private final boolean matchWidth;
	private final boolean matchHeight;
	private final int anchorId;
	
	public AspectRatioImageView(Context context, AttributeSet attrs) {
		this(context, attrs, 0);
	}

	
	public AspectRatioImageView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		TypedArray a = context.obtainStyledAttributes(attrs, R.styleable.AspectRatioImageView, defStyle, 0);
		// fitMode is a bit set. Bit 1 sets matchWidth and bit 2 sets matchHeight, so a value of 3
		// fits the image inside both limits.
		matchWidth = ((a.getInt(R.styleable.AspectRatioImageView_fitMode, 0) & 1) == 1);
		matchHeight = ((a.getInt(R.styleable.AspectRatioImageView_fitMode, 0) & 2) == 2);
		// -1 means no anchor, and the anchor cap applies only when at least one ratio differs from
		// 1.0.
		anchorId = a.getResourceId(R.styleable.AspectRatioImageView_ratioAnchor, -1);
		widthRatio = a.getFloat(R.styleable.AspectRatioImageView_widthRatio, 1.0f);
		heightRatio = a.getFloat(R.styleable.AspectRatioImageView_heightRatio, 1.0f);
		a.recycle();
	}

	
	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		int widthMode = MeasureSpec.getMode(widthMeasureSpec);
		int heightMode = MeasureSpec.getMode(heightMeasureSpec);
		double widthLimit = MeasureSpec.getSize(widthMeasureSpec);
		double heightLimit = MeasureSpec.getSize(heightMeasureSpec);
		double paddingWidth = getPaddingLeft() + getPaddingRight();
		double paddingHeight = getPaddingTop() + getPaddingBottom();
		
		// The content box comes from the spec sizes alone, whatever the spec modes.
		double width = MeasureSpec.getSize(widthMeasureSpec) - paddingWidth; 
		double height = MeasureSpec.getSize(heightMeasureSpec) - paddingHeight;
		
		// limit the size by a fraction of the anchor ancestor's size
		if (anchorId != -1 && (widthRatio != 1.0 || heightRatio != 1.0)) {
			View v = (View)getParent();
			while (v != null) {
				if (v.getId() == anchorId) {
					ViewGroup.LayoutParams layoutParams = v.getLayoutParams();
					if (layoutParams != null) {
						// A positive layout size (an explicit pixel value) wins over the anchor's
						// last measured size. For example, a measured width of 400 with widthRatio
						// 0.5 and padding 20 gives a cap of 180. A cap only ever lowers the size,
						// and a cap of zero or less is ignored.
						double parentWidth = (layoutParams.width > 0 ? layoutParams.width : v.getMeasuredWidth()) * widthRatio - paddingWidth; // include padding in parent?  for images, prob not... not sure...
						double parentHeight = (layoutParams.height > 0 ? layoutParams.height : v.getMeasuredHeight()) * heightRatio - paddingHeight; 
						if (parentWidth > 0 && width > parentWidth) {
							width = parentWidth;
						}
						if (parentHeight > 0 && height > parentHeight) {
							height = parentHeight;
						}
					}
					// Only the nearest ancestor with the anchor id is used, even if it has no
					// layout params.
					break;
				}
				v = (View)v.getParent();
			}
		}
		
		@SuppressWarnings("deprecation")
		Drawable d = getDrawable();
		if (d != null) {
			
			if (matchWidth && matchHeight) {
				double intrinsicWidth = d.getIntrinsicWidth();
				double intrinsicHeight = d.getIntrinsicHeight();
				if (intrinsicWidth > 0 && intrinsicHeight > 0) {
					double hScaleFactor = width / intrinsicWidth;
					double vScaleFactor = height / intrinsicHeight;
					// The smaller factor keeps the whole image inside both limits. For example, a
					// 300x300 box and a 600x300 image give factors 0.5 and 1.0, so the result is
					// 300x150 plus padding. Adding 0.5 before the cast rounds to the nearest
					// pixel.
					double scaleFactor = Math.min( Math.abs(hScaleFactor), Math.abs(vScaleFactor) );
					int resizedWidth = (int)(intrinsicWidth * scaleFactor + 0.5) + (int)paddingWidth;
					int resizedHeight = (int)(intrinsicHeight * scaleFactor + 0.5) + (int)paddingHeight;
					super.onMeasure(
							MeasureSpec.makeMeasureSpec(resizedWidth, MeasureSpec.EXACTLY), 
							MeasureSpec.makeMeasureSpec(resizedHeight, MeasureSpec.EXACTLY));
				}
				else {
					// A drawable that reports no positive intrinsic size gets default measuring.
					super.onMeasure(widthMeasureSpec, heightMeasureSpec);
				}
			}
			
			else if (matchWidth) {
				double intrinsicWidth = d.getIntrinsicWidth();
				if (intrinsicWidth > 0) {
					// The width spec passes through unchanged, and the height follows from it. For
					// example, a width of 300 and a 200x100 image give 150, plus the vertical
					// padding, as an exact spec.
					int scaledHeight = (int)(0.5 + width * d.getIntrinsicHeight() / intrinsicWidth);
					super.onMeasure(widthMeasureSpec, MeasureSpec.makeMeasureSpec(scaledHeight + (int)paddingHeight, MeasureSpec.EXACTLY));
				}
				else {
					super.onMeasure(widthMeasureSpec, heightMeasureSpec);
				}
			}
			
			else if (matchHeight) {
				double intrinsicHeight = d.getIntrinsicHeight();
				if (intrinsicHeight > 0) {
					int scaledWidth = (int)(0.5 + height * d.getIntrinsicWidth() / intrinsicHeight);
					// This mirrors the width case: the height spec is kept and the width is scaled
					// from it.
					super.onMeasure(MeasureSpec.makeMeasureSpec(scaledWidth + (int)paddingWidth, MeasureSpec.EXACTLY), heightMeasureSpec);
				}
				else {
					super.onMeasure(widthMeasureSpec, heightMeasureSpec);
				}
			}
			
			else {
				super.onMeasure(widthMeasureSpec, heightMeasureSpec);
			}
		}
		else {
			super.onMeasure(widthMeasureSpec, heightMeasureSpec);
		}
	}
	
}
