package ui.dropdown;

import android.content.Context;
import android.text.InputType;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewParent;
import android.view.accessibility.AccessibilityManager;
import android.widget.AdapterView;
import android.widget.Filterable;
import android.widget.ListAdapter;

import androidx.appcompat.widget.ListPopupWindow;
import androidx.appcompat.widget.d_2;

import com.google.android.material.textfield.TextInputLayout;

import theme.ThemeAttrs;

public class ExposedDropdownView extends d_2 {
    private final AccessibilityManager accessibilityManager;
    private final ListPopupWindow popup;

    public ExposedDropdownView(Context context, AttributeSet attrs) {
        this(context, attrs, ThemeAttrs.autoCompleteTextViewStyle);
    }

    public ExposedDropdownView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        accessibilityManager = (AccessibilityManager) context.getSystemService(Context.ACCESSIBILITY_SERVICE);

        popup = new ListPopupWindow(getContext());
        popup.J(true);
        popup.D(this);
        popup.I(2);
        popup.setAdapter(getAdapter());

        popup.setOnItemClickListener(
                new AdapterView.OnItemClickListener() {
                    @Override
                    public void onItemClick(
                            AdapterView<?> parent, View v, int position, long id) {
                        // Get the actual item from the popup's data set
                        Object item = position < 0 ? popup.v() : getAdapter().getItem(position);
                        setTextFromItem(item);

                        // Call the onItemClickListener with the popup's views.
                        final AdapterView.OnItemClickListener listener = getOnItemClickListener();
                        if (listener != null) {
                            // Fall back on the popup's selected view & position if
                            // needed.
                            if (v == null || position < 0) {
                                v = popup.y();
                                position = popup.x();
                                id = popup.w();
                            }
                            listener.onItemClick(popup.j(), v, position, id);
                        }
                        popup.dismiss();
                    }
                });
    }

    /**
     * The hint can come from an enclosing {@link com.google.android.material.textfield.TextInputLayout}.
     */
    private TextInputLayout findTextInputLayout() {
        ViewParent parent = getParent();
        while (parent != null) {
            if (parent instanceof TextInputLayout) {
                return (TextInputLayout) parent;
            }
            parent = parent.getParent();
        }

        return null;
    }

    private <T extends ListAdapter & Filterable> void setTextFromItem(Object object) {
        String text = convertSelectionToString(object);
        setText(text, false);
    }

    @Override
    public CharSequence getHint() {
        TextInputLayout textInputLayout = findTextInputLayout();
        if (textInputLayout != null && textInputLayout.N()) {
            return textInputLayout.getHint();
        }
        return super.getHint();
    }

    @Override
    public <T extends ListAdapter & Filterable> void setAdapter(T adapter) {
        super.setAdapter(adapter);
        popup.setAdapter(getAdapter());
    }

    @Override
    public void showDropDown() {
        if (getInputType() == InputType.TYPE_NULL
                && accessibilityManager != null
                && accessibilityManager.isTouchExplorationEnabled()) {
            // When touch exploration is on, show the popup directly.
            popup.b();
        } else {
            // Otherwise, just show the normal dropdown.
            super.showDropDown();
        }
    }
}
