/*
 * Shows the bitmap in an ImageView centred in a RelativeLayout, with the app name in a TextView
 * centred 20 pixels beneath it.
 */
package io.dcloud.feature.internal.splash;

import android.content.Context;
import android.graphics.Bitmap;
import android.view.View;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

/**
 * Stand-in for the host app runtime's splash view (not served, not rebuilt): the icon, with the
 * app name below it.
 */
public class SplashViewDBackground extends RelativeLayout {
    private final ImageView imageView;

    public SplashViewDBackground(Context context, Bitmap bitmap, String appName, boolean fullScreen) {
        super(context);
        imageView = new ImageView(context);
        imageView.setId(View.generateViewId());
        imageView.setImageBitmap(bitmap);
        LayoutParams imageParams = new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
        imageParams.addRule(CENTER_IN_PARENT);
        addView(imageView, imageParams);
        TextView nameView = new TextView(context);
        nameView.setId(View.generateViewId());
        nameView.setText(appName);
        LayoutParams nameParams = new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
        nameParams.addRule(CENTER_HORIZONTAL);
        nameParams.addRule(BELOW, imageView.getId());
        nameParams.topMargin = 20;
        addView(nameView, nameParams);
    }

    public void setImageBitmap(Bitmap bitmap) {
        imageView.setImageBitmap(bitmap);
    }
}
