/*
 * A LinearLayoutManager whose layout pass catches any exception from the standard layout and logs
 * it instead of letting it propagate. The two constructors only forward to the superclass.
 */
package app.cheers;

import android.content.Context;
import android.util.AttributeSet;
import android.util.Log;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

public class WrapContentLinearLayoutManager extends LinearLayoutManager {
	public WrapContentLinearLayoutManager(Context context) {
		super(context);
	}

	public WrapContentLinearLayoutManager(Context context, AttributeSet attrs, int defStyleAttr, int defStyleRes) {
		super(context, attrs, defStyleAttr, defStyleRes);
	}

	@Override
	public void onLayoutChildren(RecyclerView.Recycler recycler, RecyclerView.State state) {
		try {
			// Any exception from the superclass is logged and not rethrown, so this layout pass
			// simply ends early.
			super.onLayoutChildren(recycler, state);
		} catch (Exception e) {
			Log.e("probe", "meet a IOOBE in RecyclerView");
		}
	}
}
