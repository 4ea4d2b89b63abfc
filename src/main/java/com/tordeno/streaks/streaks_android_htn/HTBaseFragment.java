/*
 * Empty support-library Fragment base class with no behaviour of its own.
 */
package com.tordeno.streaks.streaks_android_htn;

import android.support.v4.app.Fragment;

public class HTBaseFragment extends Fragment {

    public HTBaseFragment() {
    }

}
