// Stand-in for LibVLC (a renderer, not rebuilt here): it only keeps the options PlayerActivity
// passes. MediaPlayer, in this folder, reads the media; nothing is decoded or drawn.
package org.videolan.libvlc;

import android.content.Context;

import java.util.ArrayList;
import java.util.List;

public class LibVLC {
    final List<String> options;

    public LibVLC(Context context, List<String> options) { this.options = new ArrayList<>(options); }

    public void release() { }
}
