// Stand-in for the cocos2d-x engine's edit-box dialog, which no registry serves: a plain dialog
// with a title and one text field.
package org.cocos2dx.lib;

import android.app.Dialog;
import android.content.Context;
import android.text.InputFilter;
import android.widget.EditText;

public class Cocos2dxEditBoxDialog extends Dialog {

	public Cocos2dxEditBoxDialog(Context context, String title, String content, int inputMode, int inputFlag,
			int returnType, int maxLength) {
		super(context);
		setTitle(title);
		// inputMode, inputFlag and returnType are ignored here, whereas the engine's dialog sets
		// the field's input type and keyboard action from them.
		EditText input = new EditText(context);
		input.setText(content);
		if (maxLength > 0) {
			input.setFilters(new InputFilter[] { new InputFilter.LengthFilter(maxLength) });
		}
		setContentView(input);
	}
}
