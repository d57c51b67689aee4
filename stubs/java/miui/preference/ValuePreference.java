/*
 * Each setter stores its field and calls notifyChanged so the row is bound again. Binding fills
 * the widget frame with one text view, or hides the frame when there is neither a value nor an
 * arrow.
 */
package miui.preference;

import android.content.Context;
import android.preference.Preference;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

/**
 * Stand-in for the MIUI framework's miui.preference.ValuePreference: a Preference, inflated from
 * XML, that shows a value text (and an arrow when asked) at its right end.
 */
public class ValuePreference extends Preference {
    private String mValue;
    private boolean mShowRightArrow;

    public ValuePreference(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void setValue(String value) {
        mValue = value;
        notifyChanged();
    }

    public void setShowRightArrow(boolean show) {
        mShowRightArrow = show;
        notifyChanged();
    }

    @Override
    protected void onBindView(View view) {
        super.onBindView(view);
        ViewGroup widgetFrame = (ViewGroup) view.findViewById(android.R.id.widget_frame);
        if (widgetFrame == null) {
            return;
        }
        widgetFrame.removeAllViews();
        String text = (mValue == null ? "" : mValue) + (mShowRightArrow ? " \u203A" : "");
        if (text.length() > 0) {
            TextView valueView = new TextView(getContext());
            valueView.setText(text);
            widgetFrame.addView(valueView);
            widgetFrame.setVisibility(View.VISIBLE);
        } else {
            widgetFrame.setVisibility(View.GONE);
        }
    }
}
