// Stand-in for Glide's builder, under the names the code calls: g is the decode format.
package com.bumptech.glide;

import com.bumptech.glide.load.DecodeFormat;

public class f_2 {
    public DecodeFormat g = DecodeFormat.PREFER_RGB_565;
}
