package app.ui2;

import android.content.Context;
import android.view.KeyEvent;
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
		// 6 is IME_ACTION_DONE. Any other action is handled only when it comes with an Enter
		// key-down, that is key code 66 and action 0; an action with no key event is not.
		if (actionId != 6) {
			if (event == null || event.getKeyCode() != 66 || event.getAction() != 0) {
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
