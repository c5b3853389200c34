package com.pridenor.temperature.Controller;

import androidx.appcompat.app.AppCompatActivity;

/**
 * Common parent of the app's screens. Each screen keeps its own helpers (showToast, showHud,
 * gotoNext, getStatusBarHeight), so this class only fixes the AppCompat base that IApplication's
 * activity list and the fragment screens need.
 */
public class BaseActivity extends AppCompatActivity {
}
