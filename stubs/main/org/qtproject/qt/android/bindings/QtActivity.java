// Stand-in for Qt's Android host activity, part of the Qt runtime, which no registry serves and
// which is not rebuilt here. It adds nothing to android.app.Activity.
package org.qtproject.qt.android.bindings;

import android.app.Activity;

public class QtActivity extends Activity
{
}
