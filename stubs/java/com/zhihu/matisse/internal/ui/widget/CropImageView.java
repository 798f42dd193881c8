// Stand-in for the Matisse crop fork's CropImageView
// (com.zhihu.matisse.internal.ui.widget.CropImageView). Callers use only its Style; the stand-in
// picker crops the picked picture itself (centre crop to the frame, see MatisseActivity).
package com.zhihu.matisse.internal.ui.widget;

public class CropImageView {

    public enum Style {
        RECTANGLE
    }
}
