package dranerel.plandroid;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

/**
 * Fragment that shows an error message.
 */
public class ErrorFragment extends Fragment {
    private String errorMessage;
    private View fragmentView;

    /**
     * Create a new instance of ErrorFragment
     */
    public static ErrorFragment newInstance(String errorMessage) {
        ErrorFragment f = new ErrorFragment();
        // Supply the error message as an argument.
        Bundle args = new Bundle();
        args.putString("errorMessage", errorMessage);
        f.setArguments(args);
        return f;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Read the error message from the arguments
        this.errorMessage = getArguments().getString("errorMessage");
    }

    @Override
    public View onCreateView(LayoutInflater paramLayoutInflater, ViewGroup paramViewGroup, Bundle paramBundle) {
        // Inflate the layout for this fragment
        fragmentView = paramLayoutInflater.inflate(R.layout.listrow, paramViewGroup, false);
        return fragmentView;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        // This runs after onCreateView, so fragmentView is already set.
        super.onActivityCreated(savedInstanceState);
        TextView noteText = fragmentView.findViewById(R.id.rowtext);
        noteText.setText(errorMessage);
    }
}
