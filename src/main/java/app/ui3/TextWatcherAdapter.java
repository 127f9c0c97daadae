/*
 * Adapts TextWatcher so that a character counter is refreshed after each edit. afterTextChanged
 * casts this to app.ui2.InputTextWatcher and reads its fragment's binding and maxLength, so any
 * other subclass throws ClassCastException on the first change. For example, 5 characters with
 * maxLength 20 show 5/20.
 */
package app.ui3;

import android.text.Editable;
import android.text.TextWatcher;
import android.widget.EditText;

public abstract class TextWatcherAdapter implements TextWatcher {
    @Override
    public void beforeTextChanged(CharSequence s, int start, int count, int after) {
        String beforeChangeText = s.subSequence(0, start).toString();
        String newlyInsertedText = s.subSequence(start, start + count).toString();
        String afterChangesText = s.subSequence(start + count, s.length()).toString();
    }

    @Override
    public void onTextChanged(CharSequence s, int start, int before, int count) {
        String newlyInsertedText = s.subSequence(start, start + count).toString();
    }

    /**
     * Shows the input length, then "/", then maxLength.
     */
    @Override
    public void afterTextChanged(Editable s) {
        ((app.ui2.InputTextWatcher) this).fragment.binding.editCount.setText(
                ((EditText) ((app.ui2.InputTextWatcher) this).fragment.binding.editText).getText().toString().length()
                        + "/" + ((app.ui2.InputTextWatcher) this).fragment.maxLength
        );
    }
}
