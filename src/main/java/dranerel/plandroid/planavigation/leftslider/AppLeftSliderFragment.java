/*
 * Shows the feature groups as an expandable list and passes clicked features on to the hosting
 * activity. onCreate builds the group list from the app defaults and appends the user shortcuts
 * group. onActivityCreated wraps that same list in the adapter, so later add, remove and refresh
 * calls change the data the list displays. A child click comes back through onChildFeatureClicked,
 * which looks the item up through the adapter and hands it to the activity captured in onAttach.
 * refreshUserShortcutsGroup and expandLastVisitedGroup use the adapter and the list view, so they
 * need onCreateView and onActivityCreated to have run first.
 */
package dranerel.plandroid.planavigation.leftslider;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ExpandableListView;

import androidx.fragment.app.Fragment;

import java.util.ArrayList;

import dranerel.plandroid.PlandroidApp;
import dranerel.plandroid.R;
import dranerel.plandroid.features.ExpandableFeaturesAdapter;
import dranerel.plandroid.features.ExpandableFeaturesGroup;
import dranerel.plandroid.features.FeatureItem;

/**
 * Fragment showing the features groups as an expandable list.
 */
public class AppLeftSliderFragment extends Fragment implements ExpandableFeaturesAdapter.OnFeaturesInteractionsListener {

    ExpandableListView expandableSliderFeatures;
    /**
     * One list is shared with the adapter, so changes made here show up in the view once the
     * adapter is notified.
     */
    ArrayList<ExpandableFeaturesGroup> localFeaturesGroups;

    // Specific local adapter used to display expandable menu
    ExpandableFeaturesAdapter expandableFeaturesAdpt;

    FeaturesCallbaks mListener;

    public AppLeftSliderFragment() {
    }

    public static AppLeftSliderFragment newInstance() {
        AppLeftSliderFragment fragment = new AppLeftSliderFragment();
        Bundle args = new Bundle();
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // On retrieve les groups de features depuis l'application
        localFeaturesGroups = PlandroidApp.generateDefaultFeaturesGroups();
        // This runs after the default groups are loaded, so the shortcuts group is always last in
        // the list.
        addUserShortcutsGroup();
    }


    /**
     * Listener Callbacks sur l'activité
     * @param activity L'activité qui recevra les callbacks touch
     */
    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        try {
            // A host that does not implement FeaturesCallbaks fails at attach time with a
            // ClassCastException naming the activity, rather than failing later on the first
            // click.
            mListener = (FeaturesCallbaks) activity;
        } catch (ClassCastException e) {
            throw new ClassCastException(activity.toString()
                    + " must implement FeaturesCallbaks");
        }
    }


    public void addUserShortcutsGroup (){
        // On ajoute les shortcuts de l'utilisateur
        ExpandableFeaturesGroup userShortcutsFeaturesGroup = PlandroidApp.generateUserShortcutsGroup(getActivity());
        localFeaturesGroups.add(userShortcutsFeaturesGroup);
    }

    /**
     * Rebuilds only the children of the group whose type is "shortcuts". The group keeps its
     * position in the list. When no group has that type, the index is -1 and nothing changes.
     */
    public void refreshUserShortcutsGroup (){

        // On retrieve le groupe de features du type user shortcuts
        int index = getFeaturesGroupIndex("shortcuts");
        if (index>-1){
            ArrayList<FeatureItem> shortcuts = PlandroidApp.generateUserFeaturesListWithOptions(getActivity());
            localFeaturesGroups.get(index).setChildren(shortcuts);

            //On refresh la vue après avoir changé les données
            expandableFeaturesAdpt.notifyDataSetChanged();
        }
    }

    public void addSliderOnlyFeaturesGroup(ExpandableFeaturesGroup featuresGroup){
        if (localFeaturesGroups!=null)
            localFeaturesGroups.add(featuresGroup);
    }

    /**
     * Neither this method nor the add above notifies the adapter. ArrayList.remove throws
     * IndexOutOfBoundsException for an index outside the list.
     */
    public void removeSliderOnlyFeaturesGroup(int index){
        if (localFeaturesGroups!=null)
            localFeaturesGroups.remove(index);
    }

    /**
     * Scans the list in order and returns the first group whose type matches, or -1 when none does
     * or the list is null. For example, "shortcuts" in a list of four groups ending with shortcuts
     * gives 3. groupType must not be null, because equals is called on it.
     */
    public int getFeaturesGroupIndex(String groupType){
        int index = -1;
        if (localFeaturesGroups!=null){
            for (int i=0;i<localFeaturesGroups.size();i++){
                ExpandableFeaturesGroup expandableFeaturesGroup = localFeaturesGroups.get(i);
                if (groupType.equals(expandableFeaturesGroup.getGroupType())){
                    index = i;
                    break;
                }
            }
        }
        return index;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {

        View rootView = inflater.inflate(R.layout.list_expandable_layout, container, false);
        expandableSliderFeatures = (ExpandableListView) rootView.findViewById(R.id.lvExpandable);

        return rootView;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        expandableFeaturesAdpt = new ExpandableFeaturesAdapter(this, getActivity(), localFeaturesGroups);
        // When there are no groups, a null adapter is passed to the list view instead of one built
        // around a null list.
        if (localFeaturesGroups==null)
            expandableFeaturesAdpt = null;

        // Setting list adapter
        expandableSliderFeatures.setAdapter(expandableFeaturesAdpt);

    }

    public void expandLastVisitedGroup(){
        // On dé-collapse le dernier groupe de features ouvert
        Context c = PlandroidApp.getContext();
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(c);
        // With nothing stored, the default of 0 expands the first group. The bounds check ignores
        // an index that no longer fits: a stored 5 with four groups expands nothing.
        int lastGroupIndex = prefs.getInt("featuresLastSelectedGroupIndex", 0);
        if (localFeaturesGroups != null && (lastGroupIndex >= 0 && lastGroupIndex < localFeaturesGroups.size()))
            expandableSliderFeatures.expandGroup(lastGroupIndex);
    }


    /********** Callback pour cliquer sur un feature  **********/
    public interface FeaturesCallbaks {
        // Callback pour quand un feature est cliqué
        public void onFeatureClicked(FeatureItem feature);
    }


    @Override
    public void onChildFeatureClicked(int groupPosition, int childPosition) {
        // Children are read back through the adapter and cast to FeatureItem before they are
        // passed to the activity.
        FeatureItem feat = (FeatureItem) expandableFeaturesAdpt.getChild(groupPosition, childPosition);
        mListener.onFeatureClicked(feat);
    }
}
