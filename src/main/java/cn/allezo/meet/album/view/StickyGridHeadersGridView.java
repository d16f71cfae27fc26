/*
 * Adds nothing to the library's sticky-header grid. Its three constructors pass straight to the
 * library class, which handles header layout and pinning.
 */
package cn.allezo.meet.album.view;

import android.content.Context;
import android.util.AttributeSet;

/**
 * 带分组头的网格（com.tonicartos stickygridheaders）
 */
public class StickyGridHeadersGridView extends com.tonicartos.widget.stickygridheaders.StickyGridHeadersGridView {

	public StickyGridHeadersGridView(Context context) {
		super(context);
	}

	public StickyGridHeadersGridView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public StickyGridHeadersGridView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
	}
}
