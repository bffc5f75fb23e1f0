// Stand-in for LibVLC's video layout: a plain FrameLayout, since the stand-in player draws nothing.
package org.videolan.libvlc.util;

import android.content.Context;
import android.widget.FrameLayout;

public class VLCVideoLayout extends FrameLayout {
    public VLCVideoLayout(Context context) { super(context); }
}
