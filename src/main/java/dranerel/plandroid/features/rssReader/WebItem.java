/*
 * A WebView that ignores touch input, so users cannot scroll it by touch; all other WebView
 * behaviour is inherited.
 */
package dranerel.plandroid.features.rssReader;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.webkit.WebView;

public class WebItem extends WebView
{
   public WebItem(Context context)
   {
      super(context);
   }
   
   public WebItem(Context context, AttributeSet attrs)
   {
      super(context, attrs);
   }
   
   public WebItem(Context context, AttributeSet attrs, int defStyle)
   {
      super(context, attrs, defStyle);
   }

   /**
    * onTouchEvent override to disable scroll in the webview
    */
   @Override
   public boolean onTouchEvent(MotionEvent ev){
       // Declines the initial touch-down and never passes events to WebView, so no gesture reaches
       // its scrolling.
       return ev.getAction() != MotionEvent.ACTION_DOWN;
   }
   
}
