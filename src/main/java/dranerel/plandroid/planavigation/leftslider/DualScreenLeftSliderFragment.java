/*
 * Shows a tabbed left slider that puts an AppLeftSliderFragment and up to two secondary fragments
 * in a single child container, R.id.frmToReplace. The group-management methods delegate to the
 * inner features fragment. They do nothing, or return -1, until onCreate has created it.
 * refreshLayout decides which tab buttons appear and shows the first fragment present, in the
 * order secondary 1, secondary 2, features list. It runs from onCreateView, from
 * onActivityCreated, and from either setter once the view exists. setSelectedTab switches the
 * container to one tab, moves the button selection, and reports the tab as 0, 1 or 2 to the
 * activity when it implements TabClicksCallbacks.
 */
package dranerel.plandroid.planavigation.leftslider;

import android.app.Activity;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.LinearLayout;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;

import dranerel.plandroid.PlaLogger;
import dranerel.plandroid.R;
import dranerel.plandroid.features.ExpandableFeaturesGroup;

/**
 * Left slider with up to three tabs: the features list and two secondary fragments.
 */
public class DualScreenLeftSliderFragment extends Fragment {
    private static final String TAG = DualScreenLeftSliderFragment.class.getSimpleName();

    /**
     * Either secondary fragment may be null; a null one hides its tab button and is never shown.
     */
    Fragment secondaryFragment1;
    Fragment secondaryFragment2;

    /**
     * Created in onCreate, so the delegating methods find null before then.
     */
    AppLeftSliderFragment appLeftSliderFragment;
    LinearLayout dualBtns;
    Button btnLeft;
    Button btnCenter;
    Button btnRight;

    public DualScreenLeftSliderFragment() {

    }

    public static DualScreenLeftSliderFragment newInstance() {
        DualScreenLeftSliderFragment fragment = new DualScreenLeftSliderFragment();
        Bundle args = new Bundle();
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        appLeftSliderFragment = AppLeftSliderFragment.newInstance();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {

        View rootView = inflater.inflate(R.layout.three_tab_leftslider_layout, container, false);

        dualBtns = (LinearLayout) rootView.findViewById(R.id.dualButtons);

        btnLeft = (Button) rootView.findViewById(R.id.btnLeft);
        btnCenter = (Button) rootView.findViewById(R.id.btnCenter);
        btnRight = (Button) rootView.findViewById(R.id.btnRight);

        // Only the left button gets a fixed tag here. The center and right buttons are tagged in
        // refreshLayout, and only when their fragment exists.
        btnLeft.setTag("left");
        btnLeft.setOnClickListener(btnsCLickListener);
        btnCenter.setOnClickListener(btnsCLickListener);
        btnRight.setOnClickListener(btnsCLickListener);

        // The view is laid out before it is returned. onActivityCreated runs refreshLayout again,
        // so the initial fragment is committed twice with the same replace.
        refreshLayout();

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
        refreshLayout();
    }

    private void refreshLayout(){

        // Two Screens
        if (secondaryFragment1==null && secondaryFragment2==null){
            // With no secondary fragment, the whole button bar is hidden and only the features
            // list can be shown.
            dualBtns.setVisibility(View.GONE);
        }else
        {
            dualBtns.setVisibility(View.VISIBLE);

            if (secondaryFragment1!=null){
                btnCenter.setVisibility(View.VISIBLE);
                btnCenter.setTag("center");
            }
            else{
                btnCenter.setVisibility(View.GONE);
            }

            if (secondaryFragment2!=null){
                btnRight.setVisibility(View.VISIBLE);
                btnRight.setTag("right");
            }
            else{
                btnRight.setVisibility(View.GONE);
            }

        }

        // All three buttons are cleared first, so exactly one ends up selected after the branch
        // below.
        btnLeft.setSelected(false);
        btnCenter.setSelected(false);
        btnRight.setSelected(false);
        FragmentTransaction fragmentTransaction = getChildFragmentManager().beginTransaction();
        // Secondary 1 has first priority. If both secondary fragments are set, the center button
        // is selected and secondaryFragment1 is shown. The features list is shown only when both
        // are null.
        if (secondaryFragment1!=null) {
            btnCenter.setSelected(true);
            fragmentTransaction.replace(R.id.frmToReplace, secondaryFragment1);
            fragmentTransaction.commit();
        }else{
            if (secondaryFragment2!=null){
                btnRight.setSelected(true);
                fragmentTransaction.replace(R.id.frmToReplace, secondaryFragment2);
                fragmentTransaction.commit();
            }else{
                btnLeft.setSelected(true);
                fragmentTransaction.replace(R.id.frmToReplace, appLeftSliderFragment);
                fragmentTransaction.commit();
            }
        }
    }

    public void expandLastVisitedGroup(){
        if (appLeftSliderFragment!=null){
            appLeftSliderFragment.expandLastVisitedGroup();
        }
    }

    public Fragment getSecondaryFragment1() {
        return secondaryFragment1;
    }

    public void setSecondaryFragment1(Fragment secondaryFragment) {
        this.secondaryFragment1 = secondaryFragment;
        // Before onCreateView, dualBtns is null and refreshLayout would touch missing views. The
        // stored value is picked up when onCreateView calls refreshLayout.
        if (dualBtns!=null)
            refreshLayout();
    }

    public Fragment getSecondaryFragment2() {
        return secondaryFragment2;
    }

    public void setSecondaryFragment2(Fragment secondaryFragment) {
        this.secondaryFragment2 = secondaryFragment;
        if (dualBtns!=null)
            refreshLayout();
    }

    /**
     * Callbacks when tab is changed on click
     */
    public interface TabClicksCallbacks {
        // Callback for when a tab is touched
        public void onTabClicked (int tabTouch);
    }

    /**
     * Optional, unlike in AppLeftSliderFragment. It stays null when the activity does not
     * implement the interface, and it is cleared again in onDetach.
     */
    TabClicksCallbacks mListener;

    /**
     * Callback sur l'activité quand cette dernière est attachée au fragment
     * @param activity L'activité qui recevra les callbacks touch
     */
    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        try {
            // A host without TabClicksCallbacks is logged rather than rejected. The tabs still
            // work, but no tab changes are reported.
            mListener = (TabClicksCallbacks) activity;
        } catch (ClassCastException e) {
            PlaLogger.appendLog(TAG, e);
        }
    }

    public void setSelectedTab(int tab){
        // While the fragment is not hosted, fragmentManager stays null, so every branch below does
        // nothing.
        FragmentManager fragmentManager = getHost() != null ? getChildFragmentManager() : null;
        // 1 selects secondary 1, 2 selects secondary 2, and any other value selects the features
        // list. For example, setSelectedTab(5) shows the list and reports 0. A tab whose fragment
        // is null leaves the current content and selection unchanged.
        if (tab==1){
            // On load le deuxième fragment
            if ((secondaryFragment1!=null) && (fragmentManager!=null)){
                FragmentTransaction fragmentTransaction = fragmentManager.beginTransaction();
                fragmentTransaction.replace(R.id.frmToReplace, secondaryFragment1);
                fragmentTransaction.commit();
                if (btnCenter!=null)
                    btnCenter.setSelected(true);
                if (btnLeft!=null)
                    btnLeft.setSelected(false);
                if (btnRight!=null)
                    btnRight.setSelected(false);

                // The activity is told only after a transaction has been committed, so a request
                // for a missing tab reports nothing.
                if (mListener!=null)
                    mListener.onTabClicked(1);
            }
        }else if (tab==2){
            // On load le troisième fragment
            if ((secondaryFragment2!=null) && (fragmentManager!=null)){
                FragmentTransaction fragmentTransaction = fragmentManager.beginTransaction();
                fragmentTransaction.replace(R.id.frmToReplace, secondaryFragment2);
                fragmentTransaction.commit();
                if (btnRight!=null)
                    btnRight.setSelected(true);
                if (btnCenter!=null)
                    btnCenter.setSelected(false);
                if (btnLeft!=null)
                    btnLeft.setSelected(false);

                if (mListener!=null)
                    mListener.onTabClicked(2);
            }
        }
        else{
            if ((appLeftSliderFragment!=null) && (fragmentManager!=null)) {
                FragmentTransaction fragmentTransaction = fragmentManager.beginTransaction();
                fragmentTransaction.replace(R.id.frmToReplace, appLeftSliderFragment);
                fragmentTransaction.commit();
                if (btnLeft!=null)
                    btnLeft.setSelected(true);
                if (btnCenter!=null)
                    btnCenter.setSelected(false);
                if (btnRight!=null)
                    btnRight.setSelected(false);

                if (mListener!=null)
                    mListener.onTabClicked(0);
            }
        }
    }

    final View.OnClickListener btnsCLickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            // Any tag other than "left" or "center", including none, is treated as the right tab.
            // This ends in setSelectedTab(2), which does nothing while secondaryFragment2 is null.
            String tag = (String) v.getTag();
            if ("left".equals(tag))
                setSelectedTab(0);
            else if ("center".equals(tag))
                setSelectedTab(1);
            else
                setSelectedTab(2);
        }
    };

    @Override
    public void onDetach() {
        super.onDetach();
        // Cleared so that tab clicks after detach do not call into the old activity.
        mListener = null;
    }

}
