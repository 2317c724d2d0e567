package com.meldelin.myapplication.fragment;

import androidx.fragment.app.Fragment;

// A bare screen whose context TaskRunnable's toast task (24) uses.
public class XzFragment extends Fragment {
}
