/*
 * Extends AutoCompleteTextView with a second, modal ListPopupWindow anchored to the view and fed
 * the same adapter. When the field takes no typed input and touch exploration is on, showDropDown
 * opens this popup instead of the built-in dropdown. A click in the popup sets the text without
 * filtering, passes the click to the view's OnItemClickListener and then dismisses the popup.
 * getHint prefers the hint of an enclosing TextInputLayout.
 */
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
import androidx.appcompat.widget.AppCompatAutoCompleteTextView;

import com.google.android.material.textfield.TextInputLayout;

import androidx.appcompat.R;

public class ExposedDropdownView extends AppCompatAutoCompleteTextView {
    /**
     * Can be null if the service is unavailable, which showDropDown checks.
     */
    private final AccessibilityManager accessibilityManager;
    private final ListPopupWindow popup;

    public ExposedDropdownView(Context context, AttributeSet attrs) {
        this(context, attrs, R.attr.autoCompleteTextViewStyle);
    }

    public ExposedDropdownView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        accessibilityManager = (AccessibilityManager) context.getSystemService(Context.ACCESSIBILITY_SERVICE);

        popup = new ListPopupWindow(getContext());
        popup.setModal(true);
        popup.setAnchorView(this);
        // The popup does not need the soft keyboard.
        popup.setInputMethodMode(ListPopupWindow.INPUT_METHOD_NOT_NEEDED);
        // At this point the adapter is usually not yet set; the setAdapter override keeps the
        // popup's adapter in step afterwards.
        popup.setAdapter(getAdapter());

        popup.setOnItemClickListener(
                new AdapterView.OnItemClickListener() {
                    @Override
                    public void onItemClick(
                            AdapterView<?> parent, View v, int position, long id) {
                        // Get the actual item from the popup's data set
                        Object item = position < 0 ? popup.getSelectedItem() : getAdapter().getItem(position);
                        setTextFromItem(item);

                        // Call the onItemClickListener with the popup's views.
                        final AdapterView.OnItemClickListener listener = getOnItemClickListener();
                        if (listener != null) {
                            // Fall back on the popup's selected view & position if
                            // needed.
                            if (v == null || position < 0) {
                                v = popup.getSelectedView();
                                position = popup.getSelectedItemPosition();
                                id = popup.getSelectedItemId();
                            }
                            listener.onItemClick(popup.getListView(), v, position, id);
                        }
                        // The popup is dismissed only after the listener has run.
                        popup.dismiss();
                    }
                });
    }

    /**
     * The hint can come from an enclosing {@link com.google.android.material.textfield.TextInputLayout}.
     */
    private TextInputLayout findTextInputLayout() {
        // Walks up the ancestors; the nearest TextInputLayout wins, and null means there is none.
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
        CharSequence text = convertSelectionToString(object);
        // Passing false skips filtering, so setting the text does not start a new filter pass.
        setText(text, false);
    }

    @Override
    public CharSequence getHint() {
        TextInputLayout textInputLayout = findTextInputLayout();
        // If the layout's hint is disabled, the view's own hint is used.
        if (textInputLayout != null && textInputLayout.isHintEnabled()) {
            return textInputLayout.getHint();
        }
        return super.getHint();
    }

    @Override
    public <T extends ListAdapter & Filterable> void setAdapter(T adapter) {
        super.setAdapter(adapter);
        // Read back after super so the popup gets the same adapter the view now holds.
        popup.setAdapter(getAdapter());
    }

    @Override
    public void showDropDown() {
        // TYPE_NULL marks a field that takes no typed input.
        if (getInputType() == InputType.TYPE_NULL
                && accessibilityManager != null
                && accessibilityManager.isTouchExplorationEnabled()) {
            // When touch exploration is on, show the popup directly.
            popup.show();
        } else {
            // Otherwise, just show the normal dropdown.
            super.showDropDown();
        }
    }
}
