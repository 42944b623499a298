/*
 * Builds a highlight submenu for a menu item and turns each pick into a colour code for a
 * listener. hasSubMenu reports a submenu, and onPrepareSubMenu fills it with eight entries whose
 * ids 1 to 8 are matched in onMenuItemClick. That method then calls doHighlight on the listener
 * chosen by a constructor. Ids 1 to 4 are marker colours, and 5 to 8 are the same colours as
 * underlines.
 */
package dranerel.plandroid.epubsupport.highlighting;

import android.content.Context;
import android.view.Menu;
import android.view.MenuItem;
import android.view.SubMenu;
import android.view.View;

import androidx.core.view.ActionProvider;

import dranerel.plandroid.R;
import dranerel.plandroid.epubsupport.PLAWebView;

public class HighlightsActionProvider extends ActionProvider implements MenuItem.OnMenuItemClickListener
{

	private HighlightActionsListener mListener;
    private final Context ctx;
    public static interface HighlightActionsListener {
    	public void doHighlight(String color);
    }
	public HighlightsActionProvider(Context context, PLAWebView listener) {
		super(context);
	    ctx = context;
	    try{
		// A web view that does not implement the interface fails the cast here and is rethrown
		// with a message naming it.
		mListener = (HighlightActionsListener) listener;
	    } catch (ClassCastException e) {
                throw new ClassCastException(listener.toString()
                        + " must implement HighlightActionsListener");
	    } 
	}
	
	/**
	 * Uses the context as the listener when it implements HighlightActionsListener; otherwise
	 * mListener stays null and colour clicks are not handled.
	 */
	public HighlightsActionProvider(Context context) {
		super(context);
		ctx=context;
		if (context instanceof HighlightActionsListener) {
			mListener = (HighlightActionsListener) context;
		}
		
	}

	@Override
	public View onCreateActionView() {
		// No custom view is made, so the item works only through its submenu.
		return null;
	}
	@Override
	public boolean onPerformDefaultAction() {
		return super.onPerformDefaultAction();
	}
	@Override
	public void onPrepareSubMenu(SubMenu subMenu) {
		// The submenu is cleared first because it is refilled each time it is prepared; without
		// this the eight entries would pile up.
		subMenu.clear();
        subMenu.add(Menu.NONE, 1, 1, R.string.colorname_green).setIcon(R.drawable.ic_marker_green).setOnMenuItemClickListener(this);
        subMenu.add(Menu.NONE, 2, 2, R.string.colorname_blue).setIcon(R.drawable.ic_marker_blue).setOnMenuItemClickListener(this);
        subMenu.add(Menu.NONE, 3, 3, R.string.colorname_fucsia).setIcon(R.drawable.ic_marker_fucsia).setOnMenuItemClickListener(this);
        subMenu.add(Menu.NONE, 4, 4, R.string.colorname_yellow).setIcon(R.drawable.ic_marker_yellow).setOnMenuItemClickListener(this);
        // The underline entries reuse the colour names and differ only by icon and by the "u"
        // prefix sent for their ids.
        subMenu.add(Menu.NONE, 5, 5, R.string.colorname_green).setIcon(R.drawable.ic_underline_green).setOnMenuItemClickListener(this);
        subMenu.add(Menu.NONE, 6, 6, R.string.colorname_blue).setIcon(R.drawable.ic_underline_blue).setOnMenuItemClickListener(this);
        subMenu.add(Menu.NONE, 7, 7, R.string.colorname_fucsia).setIcon(R.drawable.ic_underline_fucsia).setOnMenuItemClickListener(this);
        subMenu.add(Menu.NONE, 8, 8, R.string.colorname_yellow).setIcon(R.drawable.ic_underline_yellow).setOnMenuItemClickListener(this);
	}

	@Override
	public boolean onMenuItemClick(MenuItem item) {
		int id=item.getItemId();
		// With no listener the click is reported as unhandled.
		if (mListener == null) {
			return false;
		}
		// For example, id 6 sends "ublue"; once a listener exists every click returns true, even
		// for an id outside 1 to 8.
		switch (id) {
		case 1:
			mListener.doHighlight("green");
			break;
		case 2:
			mListener.doHighlight("blue");
			break;
		case 3:
			mListener.doHighlight("fucsia");
			break;
		case 4:
			mListener.doHighlight("yellow");
			break;
		case 5:
			mListener.doHighlight("ugreen");
			break;
		case 6:
			mListener.doHighlight("ublue");
			break;
		case 7:
			mListener.doHighlight("ufucsia");
			break;
		case 8:
			mListener.doHighlight("uyellow");
			break;
		}
	    return true;
	}
	@Override
	public boolean hasSubMenu() {
	    return true;
	}

}
