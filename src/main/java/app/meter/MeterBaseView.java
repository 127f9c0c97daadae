/*
 * Plain View subclass that adds only the two standard constructors, for creation from code and
 * from XML layouts.
 */
package app.meter;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;

public class MeterBaseView
extends View {
    public MeterBaseView(Context context) {
        super(context);
    }

    public MeterBaseView(Context context, AttributeSet attributeSet) {
        super(context, attributeSet);
    }
}
