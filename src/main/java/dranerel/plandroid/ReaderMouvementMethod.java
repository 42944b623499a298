/*
 * Movement method for a TextView that keeps arrow-key navigation but routes touches on
 * ClickableSpan text to the span. A press selects the link's text and a release runs its onClick.
 * Touches that land outside a link, and all other actions, fall through to the inherited handling.
 */
package dranerel.plandroid;

import android.text.Layout;
import android.text.Selection;
import android.text.Spannable;
import android.text.method.ArrowKeyMovementMethod;
import android.text.method.MovementMethod;
import android.text.style.ClickableSpan;
import android.view.MotionEvent;
import android.widget.TextView;

public class ReaderMouvementMethod extends ArrowKeyMovementMethod
{
    public static MovementMethod getInstance()
    {
        // Created on the first call and shared after that.
        if (sInstance == null)
            sInstance = new ReaderMouvementMethod();

        return sInstance;
    }

    @Override
    public boolean onTouchEvent(TextView widget, Spannable buffer,
                                MotionEvent event)
    {
        int action = event.getAction();

        if (action == MotionEvent.ACTION_UP || action == MotionEvent.ACTION_DOWN) {
            int x = (int) event.getX();
            int y = (int) event.getY();

            // Converts view coordinates to layout coordinates. Example: y=120 with 20 px of top
            // padding and a scrollY of 300 gives layout y 400.
            x -= widget.getTotalPaddingLeft();
            y -= widget.getTotalPaddingTop();

            x += widget.getScrollX();
            y += widget.getScrollY();

            Layout layout = widget.getLayout();
            int line = layout.getLineForVertical(y);
            int off = layout.getOffsetForHorizontal(line, x);

            ClickableSpan[] link = buffer.getSpans(off, off, ClickableSpan.class);

            // Only the first span found at the offset is used; returning true consumes the event,
            // so the inherited handling is skipped.
            if (link.length != 0) {
                if (action == MotionEvent.ACTION_UP) {
                    link[0].onClick(widget);
                } else if (action == MotionEvent.ACTION_DOWN) {
                    Selection.setSelection(buffer, buffer.getSpanStart(link[0]),
                            buffer.getSpanEnd(link[0]));
                }
                return true;
            } else {
                return super.onTouchEvent(widget, buffer, event);
            }
        }
        return super.onTouchEvent(widget, buffer, event);
    }

    private static ReaderMouvementMethod sInstance;
}
