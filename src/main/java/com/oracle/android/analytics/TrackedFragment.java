package com.oracle.android.analytics;

import android.support.v4.app.Fragment;

/**
 * Base for fragments that report their name through getFragmentName.
 */
public abstract class TrackedFragment extends Fragment {

    @Override
    public void setUserVisibleHint( boolean isVisibleToUser ) {
        super.setUserVisibleHint( isVisibleToUser );
    }

    /**
     * Should return name of fragment.
     *
     * @return name of fragment
     */
    protected abstract String getFragmentName();

}
