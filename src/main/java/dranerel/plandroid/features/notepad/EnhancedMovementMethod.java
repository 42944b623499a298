/*
 * Handles taps on a TextView's clickable spans while keeping arrow-key cursor movement: a press
 * selects the span's text, a release runs its onClick, and every other touch goes to the standard
 * handling. getInstance hands out one shared instance.
 */
package dranerel.plandroid.features.notepad;

import android.text.Layout;
import android.text.Selection;
import android.text.Spannable;
import android.text.method.ArrowKeyMovementMethod;
import android.text.method.MovementMethod;
import android.text.style.ClickableSpan;
import android.view.MotionEvent;
import android.widget.TextView;

public class EnhancedMovementMethod extends ArrowKeyMovementMethod {

    private static EnhancedMovementMethod sInstance = null;

    public static MovementMethod getInstance() {
        if (sInstance == null) sInstance = new EnhancedMovementMethod();
        return sInstance;
    }

    public boolean onTouchEvent(TextView widget, Spannable buffer, MotionEvent event) {

        int action = event.getAction();
        if (action == MotionEvent.ACTION_UP || action == MotionEvent.ACTION_DOWN) {
            int x = (int) event.getX();
            int y = (int) event.getY();
            // Turns view coordinates into text-layout coordinates by removing padding and adding
            // the scroll offset, so a tap on a scrolled view maps to the right character.
            x -= widget.getTotalPaddingLeft();
            y -= widget.getTotalPaddingTop();
            x += widget.getScrollX();
            y += widget.getScrollY();
            Layout layout = widget.getLayout();
            int line = layout.getLineForVertical(y);
            int off = layout.getOffsetForHorizontal(line, x);
            ClickableSpan[] link = buffer.getSpans(off, off, ClickableSpan.class);
            if (link.length != 0) {
                // If several spans cover the offset, only the first one returned is used.
                if (action == MotionEvent.ACTION_UP) link[0].onClick(widget);
                else if (action == MotionEvent.ACTION_DOWN) Selection.setSelection(buffer, buffer.getSpanStart(link[0]), buffer.getSpanEnd(link[0]));
                return true;
            }
        }
        return super.onTouchEvent(widget, buffer, event);
    }
}
