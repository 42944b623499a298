package dranerel.plandroid.settings;

import android.app.Dialog;
import android.content.Context;
import android.os.Bundle;
import android.os.Parcel;
import android.os.Parcelable;
import android.preference.DialogPreference;
import android.util.AttributeSet;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.TextView;

import java.util.ArrayList;

import dranerel.plandroid.R;
import dranerel.plandroid.settings.adapters.VersesLayoutOptionsAdapter;

/**
 * Custom preference dialog for selecting the verses layout option.
 */
public class VersesLayoutPickerDialogPref extends DialogPreference {
    
    private ArrayList<VersesLayoutItem> layoutChoices;
    String versesLayoutOption;
    ListView layoutOptionsListView;
    final Context mContext;
    TextView headerTextView;
    View myContentView;
    
    public VersesLayoutPickerDialogPref(Context context, AttributeSet attrs) { 
        super(context, attrs);
        
        // No dialog buttons; picking an item closes the dialog
        setPositiveButtonText(null);
        setNegativeButtonText(null);
        
        mContext = context;
        setDialogLayoutResource(R.layout.list_directories_layout);

        // Initialize data for array adapter
        layoutChoices = new ArrayList<VersesLayoutItem>();
        String[] opt_values = mContext.getResources().getStringArray(R.array.verses_layout_opts_values);
        String[] opt_entries = mContext.getResources().getStringArray(R.array.verses_layout_opts_entries);
        String[] opt_details = mContext.getResources().getStringArray(R.array.verses_layout_opts_descs);
        // The three arrays are read by the same index. They must have equal length and matching
        // order; a shorter entries or descriptions array throws ArrayIndexOutOfBoundsException.
        for (int i = 0; i < opt_values.length; i++) {
            VersesLayoutItem item = new VersesLayoutItem();
            item.setTitle(opt_entries[i]);
            item.setCode(opt_values[i]);
            item.setDescription(opt_details[i]);
            layoutChoices.add(item);
        }
    } 
    
    @Override 
    protected View onCreateDialogView() { 
        // Inflate the list view layout
        myContentView = ((SettingsActivity) mContext).getLayoutInflater().inflate(R.layout.list_verses_lay_options_layout, null); 
        layoutOptionsListView = (ListView) myContentView.findViewById(R.id.versesLayoutOptionsListView);
        
        // Build list view
        // Set an adapter for the ListView
        layoutOptionsListView.setAdapter(new VersesLayoutOptionsAdapter(mContext, R.layout.listrow_verses_layout_opt, layoutChoices));

        // Set item click listener
        layoutOptionsListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            public void onItemClick(AdapterView<?> parent, final View view, int position, long id) {
                VersesLayoutItem item = (VersesLayoutItem) parent.getItemAtPosition(position);
                // Only the code is kept here. dismiss() leads to onDialogClosed, which writes it.
                versesLayoutOption = item.getCode();
                
                Dialog versesLayoutDialog = getDialog();
                versesLayoutDialog.dismiss();
            }

        });
        
        return myContentView;
    }

    /**
     * positiveResult is ignored because the dialog has no buttons. The picked code is never reset,
     * so closing without a new pick writes the previous pick again. If nothing has been picked
     * yet, nothing is written.
     */
    @Override 
    protected void onDialogClosed(boolean positiveResult) { 
        // Persist the selected value, if any
        if (versesLayoutOption != null){ 
            persistString(versesLayoutOption); 
        }
    }

    @Override 
    protected void onRestoreInstanceState(Parcelable state) { 
        // This is an exact class match rather than instanceof, so only state produced by
        // onSaveInstanceState below is unpacked.
        if (state == null || !state.getClass().equals(SavedState.class)) { 
            // Didn't save state for us in onSaveInstanceState 
            super.onRestoreInstanceState(state); 
            return; 
        }
        SavedState myState = (SavedState) state; 
        super.onRestoreInstanceState(myState.getSuperState()); 
        versesLayoutOption = myState.value; 
    }

    /**
     * Custom state is saved only for a non-persistent preference that has a pick. Otherwise the
     * superclass state alone is returned, and restore takes the plain path.
     */
    @Override 
    protected Parcelable onSaveInstanceState() { 
        final Parcelable superState = super.onSaveInstanceState(); 
        // Check whether this Preference is persistent (continually saved) 
        if (isPersistent()) { 
            // No need to save instance state since it's persistent, 
            // use superclass state 
            return superState; 
        }

        // Create instance of custom BaseSavedState 
        VersesLayoutPickerDialogPref.SavedState myState = new SavedState(superState); 
        // Set the state's value with the class member that holds current 
        // setting value 
        if (versesLayoutOption != null) {
            myState.value = versesLayoutOption;
        } else {
            return superState;
        } 
        return myState; 
    }

    private static class SavedState extends BaseSavedState { 
        String value;

        /**
         * Reads in the same order writeToParcel writes: superclass state first, then the value.
         */
        public SavedState(Parcel source) { 
            super(source); 
            // Get the current preference's value 
            value = source.readString();
        }

        public SavedState(Parcelable superState) { 
            super(superState); 
        }

        @Override 
        public void writeToParcel(Parcel dest, int flags) { 
            super.writeToParcel(dest, flags); 
            // Write the preference's value 
            dest.writeString(value);
        }

        // Standard creator object using an instance of this class 
        public static final Parcelable.Creator<SavedState> CREATOR =
                new Parcelable.Creator<SavedState>() {

            public SavedState createFromParcel(Parcel in) { 
                return new SavedState(in); 
            }

            public SavedState[] newArray(int size) { 
                return new SavedState[size]; 
            } 
        }; 
    }

    @Override
    protected void showDialog(Bundle state) {
        super.showDialog(state);
    }
    
}
