package app.browser;

import android.os.Bundle;
import android.view.View;

import androidx.fragment.app.Fragment;

import java.util.ArrayList;
import java.util.List;

/**
 * Base of the content fragments. handleArguments gets every bundle given to setArguments, in
 * order, once the view exists: bundles given before are kept until view creation, later ones are
 * handled at once. A view created with none pending handles the stored arguments.
 */
public abstract class BaseFragment extends Fragment {
    protected View rootView;
    private final List<Bundle> pendingArguments = new ArrayList<>();

    protected abstract void handleArguments(Bundle args);

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        if (pendingArguments.isEmpty() && getArguments() != null) {
            handleArguments(getArguments());
        }
        // The view exists now, so handleArguments' own setArguments calls do not add to the list.
        for (Bundle args : pendingArguments) {
            handleArguments(args);
        }
        pendingArguments.clear();
    }

    /**
     * Once the state is saved the bundle cannot be stored, but a shown fragment still handles it.
     */
    @Override
    public void setArguments(Bundle args) {
        if (!isStateSaved()) {
            super.setArguments(args);
        }
        if (args == null) {
            return;
        }
        if (getView() != null) {
            handleArguments(args);
        } else {
            pendingArguments.add(args);
        }
    }
}
