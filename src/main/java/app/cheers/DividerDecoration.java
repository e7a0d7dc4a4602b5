/*
 * Draws a horizontal divider under each visible RecyclerView child on top of the list content,
 * inset 15dp from both edges of the list. The drawable is loaded once in the constructor, and its
 * bounds are reset for every child on each draw pass.
 */
package app.cheers;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.drawable.Drawable;
import android.view.View;

import androidx.recyclerview.widget.RecyclerView;

public class DividerDecoration extends RecyclerView.ItemDecoration {
	private Drawable divider;
	private Context context;

	public DividerDecoration(Context context) {
		this.context = context;
		divider = context.getResources().getDrawable(R.drawable.line_divider);
	}

	@Override
	public void onDrawOver(Canvas c, RecyclerView parent, RecyclerView.State state) {
		// For example, at density 2.0 the inset is 30px, so on a 1080px-wide list the divider runs
		// from x=30 to x=1050.
		int left = (int) dpToPx(15.0F, context);
		int right = parent.getWidth() - (int) dpToPx(15.0F, context);

		int childCount = parent.getChildCount();
		for (int i = 0; i < childCount; i++) {
			View child = parent.getChildAt(i);

			RecyclerView.LayoutParams params = (RecyclerView.LayoutParams)child.getLayoutParams();

			// Starting below the bottom margin keeps the divider off the child; its height comes
			// from the drawable itself.
			int top = child.getBottom() + params.bottomMargin;
			int bottom = divider.getIntrinsicHeight() + top;

			divider.setBounds(left, top, right, bottom);
			divider.draw(c);
		}
	}

	/**
	 * The result is a float; callers cast it to int, which truncates, so 15dp at density 1.5 gives
	 * 22.5 and is used as 22.
	 */
	public float dpToPx(float dp, Context context){
		return dp * context.getResources().getDisplayMetrics().density;
	}
}
