/*
 * Renders each EpubBibleContent search hit as a list row: the book name with chapter number, then
 * a slice of the chapter cut around the first occurrence of the query given at construction.
 * getView reuses rows through a view holder stored in the view's tag. It gives the row chosen by
 * setSelectedPosition a pressed background and highlights the query in the slice unless the query
 * has a boolean or NEAR form. The pressed and transparent drawables are static, so each new
 * adapter replaces them for all instances.
 */
package dranerel.plandroid.features;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.text.Html;
import android.text.SpannableString;
import android.text.Spanned;
import android.text.style.ForegroundColorSpan;
import android.text.style.StyleSpan;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import java.util.List;

import dranerel.plandroid.PlandroidApp;
import dranerel.plandroid.R;
import dranerel.plandroid.db.dataobjects.EpubBibleContent;

public class EpubBibleContentAdapter extends ArrayAdapter<EpubBibleContent> {

    /**
     * Shared by every instance and assigned in the constructor, so they are non-null once any
     * adapter has been built.
     */
    private static Drawable pressedDr;
    private static Drawable transpDr;
    /**
     * -1 means no row is selected, since list positions start at 0.
     */
    private int selectedPosition = -1;
    /**
     * Query applied to every row; getView calls length() and contains() on it, so it must be
     * non-null.
     */
    private String localQuery;

    public EpubBibleContentAdapter(Context context, int resource, 
    							List<EpubBibleContent> bibleContentList, String query) {
        super(context, resource,  bibleContentList);

        localQuery = query;
        
  		// Resolves the theme attribute to a concrete drawable id so the pressed look follows the
  		// current theme.
  		int resId = PlandroidApp.getThemedResId(context.getTheme(),R.attr.my_item_pressed_bg);
    	pressedDr = context.getResources().getDrawable(resId);
    	transpDr = context.getResources().getDrawable(android.R.color.transparent);
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {

    		EpubBibleContentItemViewHolder vh = null;
        final EpubBibleContent ebc = getItem(position);
        
    	    LayoutInflater vi;
	        View v = convertView;

	        // convertView is null only for a fresh row; otherwise the holder saved in its tag is
	        // reused, avoiding repeated findViewById calls.
	        if (v == null) {
	    			vi = (LayoutInflater)getContext().getSystemService(
								                Context.LAYOUT_INFLATER_SERVICE);

		        v = vi.inflate(R.layout.list_biblesearch_results_row, parent, false);
	   			
	   			vh = new EpubBibleContentAdapter.EpubBibleContentItemViewHolder();
	   			vh.tvBookNameAndChapterTitle = (TextView) v.findViewById(R.id.bookNameAndChapter_text);
	   			vh.tvBookChapterText = (TextView) v.findViewById(R.id.bookChapter_text);

	   			v.setTag(vh);
	        } else {
	        		vh = (EpubBibleContentAdapter.EpubBibleContentItemViewHolder)v.getTag();
	        }

	        // Both branches set the same elevation and translation; only the background marks the
	        // selected row. Each branch must set a background because a recycled view keeps
	        // whatever its previous position used.
	        if (selectedPosition == position) {
	            if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            			v.setElevation(2);
            			v.setTranslationZ(6); 
            		}
	            // setBackground exists from Jelly Bean on; older releases use
	            // setBackgroundDrawable.
	            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
	                v.setBackground(pressedDr);
	             }else{
	                v.setBackgroundDrawable(pressedDr);
	             }
	        } else {
		    	if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
        				v.setElevation(2);
        				v.setTranslationZ(6); 
        			}
		    	if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
		    			v.setBackground(transpDr); 				
		    		} else {
		    			v.setBackgroundDrawable(transpDr); 
		    		} 			    
	        }
	        
	        if (ebc != null) {

	        		vh.tvBookNameAndChapterTitle.setText(ebc.getBookName() + " " + ebc.getChapterNumber());

	        		// Slice window: up to 40 characters before the match and 120 after its end;
	        		// without a usable match, the first 120 characters.
	        		int before = 40;
	        		int after = 120;
	        		
	        		int subLen = 120;
	        		int startPos = 0;
	        		int endPos = 120;
	        		int occurStart = -1;
	        		
	        		boolean isBoolSearch = false;		

	        		int ccl = ebc.getChapterContent().length(); //cc = chapter content;
	        		int qtl = localQuery.length();
	        		String rowQuery = localQuery;

	        		
	        		// A query that contains "* " and ends with "*", or that contains NEAR, is
	        		// treated as a boolean search with no single occurrence. The slice is then the
	        		// first 120 characters, or all of a shorter chapter, and nothing is
	        		// highlighted.
	        		if ( (localQuery.contains("* ") && localQuery.endsWith("*")) || localQuery.contains("NEAR")) {
        				isBoolSearch = true;
        				
        				if(subLen < ccl) endPos = subLen;
        				else endPos = ccl;
					} else {
		        		// Lowercasing both sides makes the lookup case-insensitive; only the first
		        		// occurrence is used.
		        		occurStart = ebc.getChapterContent().toLowerCase().indexOf(localQuery.toLowerCase());
				    	// retry with a typographic apostrophe
				    	if(occurStart < 0 && localQuery.contains("'")) {
				    		// Both characters are one char long, so qtl stays valid. The replaced
				    		// form is used for this row only.
				    		rowQuery = localQuery.replace("'","\u2019");
				    		occurStart = ebc.getChapterContent().toLowerCase().indexOf(rowQuery.toLowerCase());
				    	}
		        		// Example: with a chapter length of 1000, a match at 300 and a query
		        		// length of 5, startPos is 260 and endPos is 300+5+120 = 425. A match at
		        		// 10 clamps startPos to 0, and endPos is capped at the chapter length.
		        		if (occurStart >= 0) {
		        			startPos = occurStart - before;
		        			if(startPos < 0) startPos = 0;	
		        			
		        			endPos = occurStart + qtl + after;
		        			if(endPos > ccl) endPos = ccl;
		        		} else if(occurStart < 0) {
			        		// No match: startPos stays 0 and the slice is the first 120
			        		// characters, or the whole chapter if it is shorter.
			        		if(subLen < ccl) endPos = subLen;
			        		else endPos = ccl;
		        		}
	        		}
	        		
		        // excerpt of the chapter around the match
	        		CharSequence cs = ebc.getChapterContent().subSequence(startPos, endPos);
	        		
		   			if(isBoolSearch) {
		   	  			// The chapter content is interpreted as HTML, so tags inside the slice
		   	  			// become styling rather than visible text.
		   	  			vh.tvBookChapterText.setText(Html.fromHtml(cs.toString()), TextView.BufferType.SPANNABLE);
		   			} else {
		   				SpannableString edt = SpannableString.valueOf(Html.fromHtml(cs.toString()));

		   				// This search is case-sensitive and runs on the rendered text, so spans
		   				// are added only where rowQuery appears with the same case after HTML
		   				// conversion; otherwise the slice is shown plain.
		   				int start = edt.toString().indexOf(rowQuery);
		   				if(start >= 0) {
		   				 	// highlight the query in italic dark orange
		   		  			edt.setSpan(new StyleSpan(android.graphics.Typeface.ITALIC), 
		   		  						start, start + rowQuery.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);		   			 
		   		  			edt.setSpan(new ForegroundColorSpan(
		   		  						PlandroidApp.getContext().getResources().getColor(R.color.text_color_dark_orange)), 
		   		  						start, start + rowQuery.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE); 
		   				}

		   		  			vh.tvBookChapterText.setText(edt, TextView.BufferType.SPANNABLE);
		   			}
	        }
	        return v;
    }
    
    /**
     * Holds the row's two text views; getView stores it as the row view's tag.
     */
    public static class EpubBibleContentItemViewHolder {
    	 TextView tvBookNameAndChapterTitle;
    	 TextView tvBookChapterText;
    }

    public int getSelectedPosition() {
        return selectedPosition;
    }

    /**
     * notifyDataSetChanged redraws the visible rows, so the old selection loses its pressed
     * background and the new one gains it; pass -1 to clear.
     */
    public void setSelectedPosition(int position) {
      selectedPosition = position;
      notifyDataSetChanged();
    }
}
