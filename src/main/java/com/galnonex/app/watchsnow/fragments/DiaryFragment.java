/*
 * Empty fragment with no views or behavior of its own.
 */
package com.galnonex.app.watchsnow.fragments;

import android.support.v4.app.Fragment;

public class DiaryFragment extends Fragment {
}
