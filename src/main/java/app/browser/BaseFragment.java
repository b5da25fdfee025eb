package app.browser;

import android.os.Bundle;
import android.view.View;

import androidx.fragment.app.Fragment;

/**
 * Base of the content fragments. handleArguments gets the arguments once the view exists: on
 * view creation, and at once when setArguments is called on a fragment that has its view.
 */
public abstract class BaseFragment extends Fragment {
    protected View rootView;

    protected abstract void handleArguments(Bundle args);

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        Bundle args = getArguments();
        if (args != null) {
            handleArguments(args);
        }
    }

    /**
     * Once the state is saved the bundle cannot be stored, but a shown fragment still handles it.
     */
    @Override
    public void setArguments(Bundle args) {
        if (!isStateSaved()) {
            super.setArguments(args);
        }
        if (args != null && getView() != null) {
            handleArguments(args);
        }
    }
}
