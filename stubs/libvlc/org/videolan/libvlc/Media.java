// Stand-in for LibVLC's Media: the address of what MediaPlayer reads, with the options and the
// decoder choice kept as given.
package org.videolan.libvlc;

import android.net.Uri;

import java.util.ArrayList;
import java.util.List;

public class Media {
    final Uri uri;
    final List<String> options = new ArrayList<>();
    boolean hardwareDecoder = true;

    public Media(LibVLC lib, Uri uri) { this.uri = uri; }

    public void setHWDecoderEnabled(boolean enabled, boolean force) { hardwareDecoder = enabled; }

    public void addOption(String option) { options.add(option); }

    public void release() { }
}
