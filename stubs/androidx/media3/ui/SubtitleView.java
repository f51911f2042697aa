/* Stand-in for the media-player library, which no registry here serves: it keeps what the app tells it and decodes and renders nothing. */
package androidx.media3.ui;

import android.content.Context;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;

import v0.CaptionStyle;

/** Shows the current cues as text in the caption style; c and d are the size unit and size, applied by a(). */
public final class SubtitleView extends TextView {
    public static final int VIEW_TYPE_CANVAS = 1;

    public int viewType;
    public boolean applyEmbeddedStyles = true;
    public CaptionStyle style;
    public int c = TypedValue.COMPLEX_UNIT_PX;
    public float d;
    public final List<Object> cues = new ArrayList<>();

    public SubtitleView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void setViewType(int viewType) {
        this.viewType = viewType;
    }

    public void setStyle(CaptionStyle style) {
        this.style = style;
        setTextColor(style.foregroundColor);
        setBackgroundColor(style.backgroundColor);
    }

    public void setApplyEmbeddedStyles(boolean apply) {
        this.applyEmbeddedStyles = apply;
    }

    public void setCues(List<?> cues) {
        this.cues.clear();
        this.cues.addAll(cues);
        StringBuilder text = new StringBuilder();
        for (Object cue : cues) text.append(text.length() > 0 ? "\n" : "").append(cue);
        setText(text);
    }

    public void a() {
        if (d > 0) setTextSize(c, d);
    }
}
