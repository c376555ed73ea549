package pro.holy.bible.king.james;

import com.bumptech.glide.GlideBuilder;
import com.bumptech.glide.load.DecodeFormat;

public class GlideConfiguration implements com.bumptech.glide.d.a {
    @Override
    public final void a(GlideBuilder builder) {
        // Prefer full 32-bit ARGB decoding for image quality over memory savings.
        builder.decodeFormat = DecodeFormat.PREFER_ARGB_8888;
    }
}
