/*
 * Relays every text change of one EditText to a listener along with that EditText and its full new
 * text, so one listener can serve several fields and tell them apart; the before and after
 * callbacks do nothing.
 */
package com.tornelix.gw.adapter;

import android.text.Editable;
import android.text.TextWatcher;
import android.widget.EditText;

public class EditTextWatcher implements TextWatcher {
    private final EditText editText;
    private final TextChangeListener listener;

    public EditTextWatcher(EditText editText, TextChangeListener listener) {
        this.editText = editText;
        this.listener = listener;
    }

    @Override
    public void beforeTextChanged(CharSequence charSequence, int i, int i1, int i2) {}

    @Override
    public void onTextChanged(CharSequence charSequence, int i, int i1, int i2) {
        listener.onTextUpdated(editText,charSequence.toString());
    }

    @Override
    public void afterTextChanged(Editable editable) {}

    public interface TextChangeListener {
        void onTextUpdated(EditText editText, String text);
    }
}
