/*
 * Watches the editor's text through the adapter, holding its fragment; overrides nothing itself.
 */
package app.ui2;

import app.ui3.TextWatcherAdapter;

public class InputTextWatcher extends TextWatcherAdapter {
	public final TextInputFragment fragment;

	public InputTextWatcher(TextInputFragment inputFragment) {
		this.fragment = inputFragment;
	}
}
