/*
 * A compound view that inflates a layout holding a description text and a value text into itself
 * and lets callers set each text.
 */
package se.melterel.goloyalcore.profile;

import android.content.Context;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import se.melterel.goloyalcore.R;

public class FieldRequiringValidation extends LinearLayout {

    private TextView mValueField;
    private TextView mDescriptionField;

    public FieldRequiringValidation(Context context) {
        super(context);

        // With this as root the layout's views are attached to this LinearLayout, so both lookups
        // search its own children.
        View view = LinearLayout.inflate(context, R.layout.profile_validation_field, this);
        mDescriptionField = (TextView) view.findViewById(R.id.description_field);
        mValueField = (TextView) view.findViewById(R.id.value_field);
    }

    public void setDescription(String description) {
        mDescriptionField.setText(description);
    }

    public void setValue(String text) {
        mValueField.setText(text);
    }

}
