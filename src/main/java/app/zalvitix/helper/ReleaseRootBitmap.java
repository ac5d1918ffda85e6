package app.zalvitix.helper;

import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;

public class ReleaseRootBitmap {

	// Detaches the drawables of the view and all its children so their bitmaps can be freed
	public void unbindDrawables(View view) {
		if (view == null)
			return;
		if (view.getBackground() != null)
			view.getBackground().setCallback(null);
		if (view instanceof ViewGroup) {
			ViewGroup group = (ViewGroup) view;
			for (int i = 0; i < group.getChildCount(); i++)
				unbindDrawables(group.getChildAt(i));
			if (!(view instanceof AdapterView))
				group.removeAllViews();
		}
	}
}
