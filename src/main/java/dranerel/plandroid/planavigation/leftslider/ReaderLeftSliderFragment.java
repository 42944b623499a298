/*
 * Shows a two-tab left slider: the features list from an inner AppLeftSliderFragment and one
 * optional secondary fragment, both placed in R.id.frmToReplace. Whether the tab bar appears is
 * decided once in onCreateView. setSecondaryFragment does not refresh the layout, so the tabs
 * appear only if it is called before the view is created. onActivityCreated first shows the
 * secondary fragment when one is set, and the features list otherwise. The group methods delegate
 * to the inner fragment and do nothing, or return -1, until onCreate has created it.
 */
package dranerel.plandroid.planavigation.leftslider;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.LinearLayout;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentTransaction;

import dranerel.plandroid.R;
import dranerel.plandroid.features.ExpandableFeaturesGroup;

/**
 * Left slider with two tabs: the features list and an optional secondary fragment.
 */
public class ReaderLeftSliderFragment extends Fragment {

    /**
     * Read in onCreateView, onActivityCreated and on right-tab clicks; it is null when the slider
     * has only the features list.
     */
    Fragment secondaryFragment;
    AppLeftSliderFragment appLeftSliderFragment;
    Button btnLeft;
    Button btnRight;

    public ReaderLeftSliderFragment() {
    }

    public static ReaderLeftSliderFragment newInstance() {
        ReaderLeftSliderFragment fragment = new ReaderLeftSliderFragment();
        Bundle args = new Bundle();
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Created in onCreate, so the delegating methods below find null before then.
        appLeftSliderFragment = AppLeftSliderFragment.newInstance();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {

        View rootView = inflater.inflate(R.layout.two_tab_leftslider_layout, container, false);

        btnLeft = (Button) rootView.findViewById(R.id.btnLeft);
        btnRight = (Button) rootView.findViewById(R.id.btnRight);

        LinearLayout dualBtns = (LinearLayout) rootView.findViewById(R.id.dualButtons);

        // The click listeners are attached only in this branch, so without a secondary fragment
        // the hidden buttons never react.
        if (secondaryFragment!=null){
            dualBtns.setVisibility(View.VISIBLE);
            btnLeft.setTag("left");
            btnLeft.setOnClickListener(btnsCLickListener);
            btnRight.setTag("right");
            btnRight.setOnClickListener(btnsCLickListener);
        }
        else{
            dualBtns.setVisibility(View.GONE);
        }

        return rootView;
    }

    public void refreshUserShortcutsGroup(){
        if (appLeftSliderFragment!=null){
            appLeftSliderFragment.refreshUserShortcutsGroup();
        }
    }

    public void addSliderOnlyFeaturesGroup(ExpandableFeaturesGroup featuresGroup){
        if (appLeftSliderFragment!=null){
            appLeftSliderFragment.addSliderOnlyFeaturesGroup(featuresGroup);
        }
    }

    public void removeSliderOnlyFeaturesGroup(int index){
        if (appLeftSliderFragment!=null){
            appLeftSliderFragment.removeSliderOnlyFeaturesGroup(index);
        }
    }

    public int getFeaturesGroupIndex(String groupType){
        int index = -1;
        if (appLeftSliderFragment!=null){
            index =appLeftSliderFragment.getFeaturesGroupIndex(groupType);
        }
        return index;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // btnLeft and btnRight come from onCreateView, which runs before this callback. The
        // secondary fragment wins when set, with the right button marked selected.
        FragmentTransaction fragmentTransaction = getChildFragmentManager().beginTransaction();
        if (secondaryFragment!=null) {
            btnRight.setSelected(true);
            fragmentTransaction.replace(R.id.frmToReplace, secondaryFragment);
            fragmentTransaction.commit();
        }else{
            btnLeft.setSelected(true);
            fragmentTransaction.replace(R.id.frmToReplace, appLeftSliderFragment);
            fragmentTransaction.commit();
        }
    }

    public void expandLastVisitedGroup(){
        if (appLeftSliderFragment!=null){
            appLeftSliderFragment.expandLastVisitedGroup();
        }
    }

    final View.OnClickListener btnsCLickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            String tag = (String) v.getTag();
            // The tag decides the branch: "left" shows the features list, and anything else is
            // treated as the right tab.
            if ("left".equals(tag)){
                // On load le fragment principal
                FragmentTransaction fragmentTransaction = getChildFragmentManager().beginTransaction();
                fragmentTransaction.replace(R.id.frmToReplace, appLeftSliderFragment);
                fragmentTransaction.commit();
                btnLeft.setSelected(true);
                btnRight.setSelected(false);
            }else{
                // On load le fragment secondaire
                if (secondaryFragment!=null) {
                    // The swap is skipped if secondaryFragment was set to null after the view was
                    // built; the right button is still marked selected.
                    FragmentTransaction fragmentTransaction = getChildFragmentManager().beginTransaction();
                    fragmentTransaction.replace(R.id.frmToReplace, secondaryFragment);
                    fragmentTransaction.commit();
                }
                btnRight.setSelected(true);
                btnLeft.setSelected(false);
            }
        }
    };

    public Fragment getSecondaryFragment() {
        return secondaryFragment;
    }

    /**
     * Only stores the reference. Buttons and content follow it only at the next onCreateView and
     * onActivityCreated, or on a right-tab click.
     */
    public void setSecondaryFragment(Fragment secondaryFaretget) {
        this.secondaryFragment = secondaryFaretget;
    }
}
