/*
 * A list preference drawn with a row layout that also shows the current value. onBindView keeps
 * the bound row and writes getValue into its value text view. setValueIndex stores the new value
 * and then writes it into that same row.
 */
package pl.ixmevan.remote.view;

import android.content.Context;
import android.preference.ListPreference;
import android.util.AttributeSet;
import android.view.View;
import android.widget.TextView;

import pl.ixmevan.remote.R;

public class ListPreferenceWithValue extends ListPreference {
    /**
     * The last row passed to onBindView. setValueIndex reads it, so the row must be bound before
     * that call.
     */
    private View view;

    public ListPreferenceWithValue(Context context, AttributeSet attrs, int defStyleAttr, int defStyleRes) {
        super(context, attrs, defStyleAttr, defStyleRes);
        // Every constructor sets this layout, which must contain a TextView with id
        // preference_value.
        setLayoutResource(R.layout.preference_with_value);
    }

    public ListPreferenceWithValue(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        setLayoutResource(R.layout.preference_with_value);
    }

    public ListPreferenceWithValue(Context context, AttributeSet attrs) {
        super(context, attrs);
        setLayoutResource(R.layout.preference_with_value);
    }

    public ListPreferenceWithValue(Context context) {
        super(context);
        setLayoutResource(R.layout.preference_with_value);
    }


    @Override
    protected void onBindView(View view) {
        super.onBindView(view);
        this.view = view;
        // setValue rebinds the row, so the value shown follows the selection.
        ((TextView) view.findViewById(R.id.preference_value)).setText(getValue());
    }

    @Override
    public void setValueIndex(int index) {
        super.setValueIndex(index);
        final TextView selectedValue = (TextView) view.findViewById(R.id.preference_value);
        selectedValue.setText(getValue());
    }

    /**
     * Only forwards to the parent; the row text is refreshed by rebinding.
     */
    @Override
    public void setValue(String value) {
        super.setValue(value);
    }
}
