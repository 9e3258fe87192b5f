// Stand-in for FancyButtons' FancyButton: a plain Button, which already has every member the app
// calls (setText, getText, setBackgroundColor, setOnClickListener) and reads android:text.
package mehdi.sakout.fancybuttons;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.Button;

public class FancyButton extends Button {

    public FancyButton(Context context) {
        super(context);
    }

    public FancyButton(Context context, AttributeSet attrs) {
        super(context, attrs);
    }
}
