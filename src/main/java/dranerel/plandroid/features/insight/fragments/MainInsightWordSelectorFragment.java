/*
 * Shows a letter list and a word list read from byte ranges of one index file, with a text field
 * that jumps to a letter or filters its words. onCreate reads the file's last line to find the
 * letter index, then parses the letter list; onActivityCreated binds both lists, preselects the
 * first letter, and wires the text field and click handlers. Typing one character selects the
 * matching letter and loads its words; typing more narrows that letter's words by a
 * collation-based prefix test. The hosting activity must implement both nested listener
 * interfaces, checked in onAttach, to receive letter and word selections.
 */
package dranerel.plandroid.features.insight.fragments;

import android.app.Activity;
import android.content.res.Configuration;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.Toast;

import androidx.fragment.app.Fragment;

import java.io.File;
import java.text.CollationElementIterator;
import java.text.Collator;
import java.text.RuleBasedCollator;
import java.util.ArrayList;
import java.util.Locale;

import dranerel.plandroid.PlandroidApp;
import dranerel.plandroid.R;
import dranerel.plandroid.features.insight.PlaiFileInfo;
import dranerel.plandroid.features.insight.PlaiLetter;
import dranerel.plandroid.features.insight.PlaiLettersAdapter;
import dranerel.plandroid.features.insight.PlaiWord;
import dranerel.plandroid.features.insight.PlaiWordsAdapter;
import dranerel.plandroid.plaIO.FileIO;
import dranerel.plandroid.plaIO.itIO.InsightIO;

public class MainInsightWordSelectorFragment extends Fragment {
	
	/**
	 * Both listeners are set from the host activity in onAttach and stay null until then.
	 */
	OnInsightWordSelectedListener mListener;
	ItLetterListener mLetterListener;
	private String itFilePath;
	PlaiWord selectedWord;
	PlaiWordsAdapter itWordsAdapter;
	PlaiLettersAdapter myItLettersAdapter;
	
	/**
	 * Starts empty and is replaced in onCreate only when the file's index line parses, so a bad
	 * file leaves an empty letter list.
	 */
	ArrayList<PlaiLetter> itLettersList = new ArrayList<PlaiLetter>();	
	/**
	 * Holds the full word list of the selected letter; prefix filtering reads it but never
	 * overwrites it, so shortening the typed text refilters from all of that letter's words.
	 */
	ArrayList<PlaiWord> itWordsList = new ArrayList<PlaiWord>();
	
	ListView itLettersListView;
	ListView itWordsListView;
	
	String currentTappedText="";
	
	View iWordSelectorView;
	
	/**
	 * Captured in onCreate; its locale chooses the collator used for prefix filtering.
	 */
	Configuration myConf = null;
	
	//---this is the "container" activity must call this method when its onCreate() method is invoked---
	public static MainInsightWordSelectorFragment newInstance(String filePath) {
	    // The path goes into the arguments bundle under "itFilePath", which onCreate reads back,
	    // so the path survives fragment recreation.
	    MainInsightWordSelectorFragment fragment = new MainInsightWordSelectorFragment();
	    Bundle args = new Bundle();
	    args.putString("itFilePath", filePath);
	    fragment.setArguments(args);
	    return fragment;
	}
	
	 /** Fake the "contains" behavior of a collation element iterator.
    *
    * @param source the source collation element iterator
    * @param target the target collation element iterator
    * @param startAt offset in the source iterator to start searching
    *
    * @return the starting offset in the source iterator of the first match, or -1 if no match is found
    */
   private static int collationIndexOf(CollationElementIterator source, CollationElementIterator target, int startAt)
   {
       // The source is positioned at startAt; the target is walked from its first element, and
       // only primary weights are compared, so differences the collator ranks as secondary or
       // tertiary do not matter.
       source.setOffset(startAt);
       int matchElement = target.next();
       while (true)
       {
           // -1 means no partial match is in progress on this pass of the outer loop.
           int startElement = -1;
           while (true)
           {
               int sourceElement = source.next();
               if (sourceElement == CollationElementIterator.NULLORDER)
               {
                   // The source iterator is exhausted without finding a match.
                   return -1;
               }
               // Skip an ignorable element.
               if (CollationElementIterator.primaryOrder(sourceElement) == 0)
               {
                   // Only one ignorable element is stepped over here before the comparison.
                   sourceElement = source.next();
                   if (sourceElement == CollationElementIterator.NULLORDER)
                       return -1;
               }
               if (CollationElementIterator.primaryOrder(sourceElement) == CollationElementIterator.primaryOrder(matchElement))
               {
                   // Remember where the match started.
                   if (startElement == -1)
                       startElement = source.getOffset();
                   matchElement = target.next();
                   // Skip ignorable elements.
                   if (CollationElementIterator.primaryOrder(matchElement) == 0)
                   {
                       matchElement = target.next();
                   }
                   if (matchElement == CollationElementIterator.NULLORDER)
                       // Found a match.
                       return startElement - 1;
                   continue;
               }
               // On a mismatch after a partial match, the target restarts and the outer loop
               // clears startElement; the source keeps its current offset. With no partial match
               // the inner loop just reads the next source element.
               if (startElement != -1)
               {
                   // A partial match failed: restart the target iterator from the beginning.
                   target.reset();
                   matchElement = target.next();
                   break;
               }
           }
       }
   }
	
    /**
     * Marks the tapped letter, reads that letter's byte range from the file, rebinds the word
     * list, and notifies the host, which happens only when parsing returned a list.
     */
    final AdapterView.OnItemClickListener listener = new AdapterView.OnItemClickListener() {
		@Override
		public void onItemClick(AdapterView<?> parent, View view,
				int position, long id) {
			
			myItLettersAdapter.setSelectedPosition(position); 
			PlaiLetter currentLetter = myItLettersAdapter.getItem(position);
			itWordsList = loadItWords(currentLetter);
			if(itWordsList !=null){				
				itWordsAdapter = new PlaiWordsAdapter(getActivity(), R.layout.listrow_iword, itWordsList);  
                itWordsListView.setAdapter(itWordsAdapter);
                mLetterListener.onItLetterSelected(currentLetter);
			}
			
      }
    };
  
	@Override
	public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Assumes creation through newInstance; without arguments getArguments() returns null and
        // this line throws.
        itFilePath = getArguments().getString("itFilePath");
        File itFile = new File(itFilePath);
        
        //Get the file info (with start and end of indexes)
        PlaiFileInfo info = loadItFileInfo(itFile);
        
        if(info != null){
			    // Letters are parsed here, before any view exists; onActivityCreated binds them to
			    // the list.
			    itLettersList = loadItLetters(info);
        }
        
        myConf = this.getResources().getConfiguration();
        
	}

	@Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState){
		
		// The root is kept because view lookups happen later, in onActivityCreated.
		iWordSelectorView = inflater.inflate(R.layout.list_iwords_layout,container,false);		
		return iWordSelectorView;

    }	
	
	private ArrayList<PlaiLetter> loadItLetters(PlaiFileInfo info){
		int startPos = info.getLettersIndexactionStartIndex();
		int endPos = info.getLettersIndexactionEndIndex();
		// The range ends where the pages index starts. Example: LETTERSINDEX=100 and
		// PAGESINDEX=250 give a read of length 150 from offset 100, decoded as UTF-8.
		int length = endPos - startPos;				
		String fileContent = FileIO.getContents(new File(itFilePath), startPos, length, "utf-8");
		return InsightIO.ParseLettersListIndex(fileContent);
	}
	
	private ArrayList<PlaiWord> loadItWords(PlaiLetter currentLetter){
		// Each letter carries its own start and end positions inside the same file, so words are
		// read lazily, one letter at a time.
		int startPos = currentLetter.getStartPosition();
		int endPos = currentLetter.getEndPosition();
		int length = endPos - startPos;			
		String fileContent = FileIO.getContents(new File(itFilePath), startPos, length, "utf-8");
		return InsightIO.ParseWordsListIndex(fileContent);
	}
	
	@Override
	public void onAttach(Activity activity) {
		super.onAttach(activity);
		try {
			// Both casts must succeed; either failure is rethrown with a message naming both
			// interfaces.
			mListener = (OnInsightWordSelectedListener) activity;
			//Handle the letters list
			mLetterListener = (ItLetterListener) activity;
			
		}
		catch (ClassCastException e) {
			throw new ClassCastException(activity.toString()
					+ " must implement OnInsightWordSelectedListener and ItLetterListener");
		
		}		
	}
	
	 public interface OnInsightWordSelectedListener {
	       /**
	        * Called from the word list click with the word from whichever adapter is bound,
	        * filtered or not.
	        */
	       public void OnInsightWordSelected(PlaiWord word_item);
	 }
    
	 public interface ItLetterListener {
	       /**
	        * Called only from a letter list click; the initial preselection and letters chosen by
	        * typing do not call it.
	        */
	       public void onItLetterSelected(PlaiLetter letter);
	 }
	 
	 @Override
	 public void onActivityCreated(Bundle savedInstanceState) {
	     super.onActivityCreated(savedInstanceState);
	     //Setup views
	     
	     itLettersListView = (ListView) iWordSelectorView.findViewById(R.id.itLettersListView);
	     itWordsListView = (ListView) iWordSelectorView.findViewById(R.id.itWordsListView);
	     
	     
	   //Load words list after On attached actions
	      
		 itWordsAdapter = new PlaiWordsAdapter(getActivity(), R.layout.listrow_iword, itWordsList); 
		 // At this point itWordsList is still the empty initial list, so the word pane starts
		 // empty unless a letter is preselected below.
		 itWordsListView.setAdapter(itWordsAdapter);
		 
		 myItLettersAdapter = new PlaiLettersAdapter(getActivity(), R.layout.listrow_iword, itLettersList);		 
		 itLettersListView.setAdapter(myItLettersAdapter);
	     itLettersListView.setOnItemClickListener(listener);
	      
	     // Preselects and loads the first letter without notifying the host.
	     if(itLettersList != null && !itLettersList.isEmpty()){
	    	 	myItLettersAdapter.setSelectedPosition(0); 
	        	myItLettersAdapter.notifyDataSetChanged();
		        //Load the words list of the first Letter
	        	itWordsList = loadItWords(itLettersList.get(0));
				//Fill the interface with it
				itWordsAdapter = new PlaiWordsAdapter(getActivity(), R.layout.listrow_iword, itWordsList); 
				//Configure the interface with it
				itWordsListView.setAdapter(itWordsAdapter);
	     }
	     
	     //Handle the input
	     EditText userItWordEntry = (EditText)iWordSelectorView.findViewById(R.id.userItWordEntry);
	     //Swallow the Enter key and the digit keys
	     userItWordEntry.setOnKeyListener(new View.OnKeyListener() {
	    	    public boolean onKey(View v, int keyCode, KeyEvent event) {
	    	        // Returning true consumes Enter and the digit keys so they never reach the
	    	        // field; every other key returns false and is handled normally.
	    	        if (((keyCode == KeyEvent.KEYCODE_ENTER) || (keyCode == KeyEvent.KEYCODE_0) || (keyCode == KeyEvent.KEYCODE_1)|| (keyCode == KeyEvent.KEYCODE_2)
	  	    	          ||  (keyCode == KeyEvent.KEYCODE_3) ||  (keyCode == KeyEvent.KEYCODE_4) ||  (keyCode == KeyEvent.KEYCODE_5)
	  	    	          ||  (keyCode == KeyEvent.KEYCODE_6) ||  (keyCode == KeyEvent.KEYCODE_7) ||  (keyCode == KeyEvent.KEYCODE_8)
	  	    	          ||  (keyCode == KeyEvent.KEYCODE_9)
	    	                	)) {	    	            
	    	            return true;
	    	        }
	    	        return false;
	    	    }
	    	});

	     userItWordEntry.addTextChangedListener(new TextWatcher() {
				
				@Override
				public void onTextChanged(CharSequence s, int start, int before, int count) {
					// Empty text changes nothing, so clearing the field leaves the last shown list
					// in place.
					if (s.length() > 0){
							if(s.length() == 1 ){
								PlaiLetter currentLetter = new PlaiLetter();
								currentLetter.setLetter(s.toString());
								// The probe object carries only the typed text, so a match depends
								// on how PlaiLetter defines equals; with no match both lists stay
								// as they are.
								int currentIndex = itLettersList.indexOf(currentLetter);
								if(currentIndex >= 0){
									myItLettersAdapter.setSelectedPosition(currentIndex); 
						        	myItLettersAdapter.notifyDataSetChanged();
									PlaiLetter currentItLetter = itLettersList.get(currentIndex);
							        //Load the words list of the typed Letter
						        	itWordsList = loadItWords(currentItLetter);
									//Fill the interface with it
									itWordsAdapter = new PlaiWordsAdapter(getActivity(), R.layout.listrow_iword, itWordsList); 
									//Configure the interface with it
									itWordsListView.setAdapter(itWordsAdapter);
								}
							}
							else{
								//Filter the current words by the typed prefix
								if(itWordsList !=null && !itWordsList.isEmpty()){
								      // Matches go into a new list, leaving itWordsList intact for
								      // later edits.
								      ArrayList<PlaiWord> tempWordsList = new ArrayList<PlaiWord>();
								      for(int i=0; i < itWordsList.size();i++){	
								    	  PlaiWord curWord = itWordsList.get(i);								    	  
								    	  // Titles shorter than the typed text are dropped, which
								    	  // also keeps substring in range.
								    	  if(curWord.getTitleText().length() >= s.length()){
								    		  // Only the title's first s.length() characters are
								    		  // compared, so a hit means the typed text matches
								    		  // the start of the title. Example: typed "ab" keeps
								    		  // "Abc", drops "b" as too short, and drops "Ax"
								    		  // because 'x' fails against 'b'.
								    		  String wordText = curWord.getTitleText().substring(0, s.length());
								    		  wordText = wordText.toLowerCase(Locale.getDefault());
								    		  String sequenceText = s.toString();
								    		  sequenceText = sequenceText.toLowerCase(Locale.getDefault());
								    		  
								    		  // A new collator is built for every word, using the
								    		  // configuration locale captured in onCreate.
								    		  RuleBasedCollator c = (RuleBasedCollator) Collator.getInstance(myConf.locale);
								    		  c.setStrength(Collator.PRIMARY);
								    		  c.setDecomposition(Collator.NO_DECOMPOSITION);
								    		  if(collationIndexOf(c.getCollationElementIterator(wordText),c.getCollationElementIterator(sequenceText),0) >= 0 ){
								    			  tempWordsList.add(curWord);    			  
								    		  }
								    	  }
								      }
							      //Fill the interface with it
								  itWordsAdapter = new PlaiWordsAdapter(getActivity(), R.layout.listrow_iword, tempWordsList); 
								  //Configure the interface with it
								  itWordsListView.setAdapter(itWordsAdapter);
								}
							}
					}
				}
				
				@Override
				public void beforeTextChanged(CharSequence s, int start, int count,
						int after) {}
				
				@Override
				public void afterTextChanged(Editable s) {}
			});
	    
	     itWordsListView.setOnItemClickListener(
	    		    new AdapterView.OnItemClickListener() {
	                      @Override
	                      public void onItemClick(
	                                 AdapterView<?> parent, 
	                                 View view, 
	                                 int position, 
	                                 long id) {
	                    	  
	                    	  	// The word is taken from the adapter currently bound, so positions
	                    	  	// in a filtered list resolve to the filtered words.
	                    	  	selectedWord = (PlaiWord) parent.getItemAtPosition(position);
	                            mListener.OnInsightWordSelected(selectedWord);

	                      }
	                });
	 }
	
	@Override
	public void onStart() {
		super.onStart();
	}
	
	@Override
	public void onDetach() {
		super.onDetach();
	}
	
	 private String FormatLetter(String letter, Locale locale){
	        String actualLetter = letter;
	        actualLetter = letter.toLowerCase(locale);
	        
	        if(actualLetter == "a" || actualLetter == "à" || actualLetter == "á" || actualLetter == "â" || actualLetter == "â" || actualLetter == "ä")
	        	actualLetter = "a";
	        else{
		        	if(actualLetter == "e" || actualLetter == "é" || actualLetter == "è" || actualLetter == "ê" || actualLetter == "ë")
		        		actualLetter = "e";
		        	else{
			        	if(actualLetter == "i" || actualLetter == "í" || actualLetter == "ì" || actualLetter == "î" || actualLetter == "ï")
			        		actualLetter = "i";
			        	else{
				        	if(actualLetter == "o" || actualLetter == "ó" || actualLetter == "ò" || actualLetter == "ö" || actualLetter == "ô")
				        		actualLetter = "o";
				        	else
					        	if(actualLetter == "u" || actualLetter == "ú" || actualLetter == "ù" || actualLetter == "û" || actualLetter == "ü")
					        		actualLetter = "u";
				        }
		        }
	        }
	        
	        return actualLetter.toUpperCase(locale);
	    }    
	
	  private PlaiFileInfo loadItFileInfo(File file){
		   //Get the file info (with start and end of indexes)
	       String infoLine = ""; 
	       PlaiFileInfo info = null;
	       int beginIndex;
	       int endIndex;
	       String newCommandsRgx = null;
	       String[] commandIndexes = null;
	        try{
	          //Check if the last line(s) have the correct Pages Index
	          infoLine = FileIO.getFileLastLines(file, 1);
	          // Expects a last line such as
	          // "###LETTERSINDEX=100###PAGESINDEX=250###ENDPAGESINDEX=900"; splitting on "###"
	          // gives four pieces, the first being whatever precedes the first marker.
	          if(infoLine.contains("###PAGESINDEX=") && infoLine.contains("###LETTERSINDEX=")&& infoLine.contains("###ENDPAGESINDEX=")){
	        	  newCommandsRgx = "###"; 
	        	  commandIndexes = infoLine.split(newCommandsRgx);
	        	  // The pieces must come in the order letters, pages, end of pages, at positions 1
	        	  // to 3; any other order or count leaves info null without a message.
	        	  if(commandIndexes.length == 4){
	        		//Letters index start
		        	commandIndexes = commandIndexes[1].split("=");
		        	if(commandIndexes.length ==2){
		        		if(commandIndexes[0].equals("LETTERSINDEX")){
		        		   beginIndex = Integer.parseInt(commandIndexes[1]);
		        		   //Letters index end, which is also the pages index start
		        		   commandIndexes = infoLine.split(newCommandsRgx);
		        		   if(commandIndexes.length == 4){
		        			   commandIndexes = commandIndexes[2].split("=");
		        			   if(commandIndexes.length ==2){
		        				   if(commandIndexes[0].equals("PAGESINDEX")){
		        					   endIndex = Integer.parseInt(commandIndexes[1]);
		        					   
		        					   // The same value serves as the letters end and the pages
		        					   // start. In the example it is 250, so pages run from 250 to
		        					   // 900.
		        					   int indexPages = Integer.parseInt(commandIndexes[1]);
		        					   
		        					   //Pages index end
		        					   commandIndexes = infoLine.split(newCommandsRgx);
		        		        	   if(commandIndexes.length == 4){
		        		        		   		commandIndexes = commandIndexes[3].split("=");
		        		        		   	if(commandIndexes.length ==2){
		        		        		   		if(commandIndexes[0].equals("ENDPAGESINDEX")){
		        		        		   			int pagesEndIndex = Integer.parseInt(commandIndexes[1]);		        		        		   			
		        		        		   			info= new PlaiFileInfo();
		        		        				    info.setLettersIndexactionStartIndex(beginIndex);
		        		        				    info.setLettersIndexactionEndIndex(endIndex);
		        		        				    info.setPagesIndexactionStartIndex(indexPages);
		        		        				    info.setPagesIndexactionEndIndex(pagesEndIndex);
		        		        		   		}
		        		        	   	  }	
		        		        	  } 
		        				   }
		        			   }
		        		   }
		        		}
		        	}
	        	  }
	          }   
	        }
	        catch(Exception ex){
	        	// Any exception, such as a non-numeric value rejected by parseInt, shows a toast
	        	// with the file path and returns null, and onCreate then keeps the empty letter
	        	// list.
	        	String mess= ex.toString();
	   		    Toast.makeText(PlandroidApp.getContext(), "Problem with file: " + file.getPath() + "\r\n" + mess, Toast.LENGTH_LONG).show();
	        }
	        return info;
   }
	
}
