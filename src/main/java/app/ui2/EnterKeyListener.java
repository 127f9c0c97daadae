package app.ui2;

import android.content.Context;
import android.view.KeyEvent;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.TextView;

import jp.co.galsalin.f3control.MainActivity;

public class EnterKeyListener implements TextView.OnEditorActionListener {
	public final TextInputFragment fragment;

	public EnterKeyListener(TextInputFragment finFragment) {
		this.fragment = finFragment;
	}

	@Override
	public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
		// IME_ACTION_DONE is handled. Any other action is handled only when it comes with an Enter
		// key-down; an action with no key event is not.
		if (actionId != EditorInfo.IME_ACTION_DONE) {
			if (event == null || event.getKeyCode() != KeyEvent.KEYCODE_ENTER || event.getAction() != KeyEvent.ACTION_DOWN) {
				return false;
			}
		}
		InputMethodManager imm = (InputMethodManager) MainActivity.instance.getSystemService(Context.INPUT_METHOD_SERVICE);
		imm.hideSoftInputFromWindow(((EditText) fragment.binding.editText).getWindowToken(), 0);
		// Returning true consumes the action. The keyboard is hidden, but nothing is submitted
		// here.
		return true;
	}
}
