/*
 * Shows a full-screen image ad loaded from a URL with Picasso. Tapping the image opens a link
 * through ACTION_VIEW, and the close button or a touch outside dismisses the dialog. Both strings
 * travel in the fragment arguments and are read back in onCreateDialog.
 */
package com.lanrivia.sdk;

import android.app.Dialog;
import android.app.DialogFragment;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.ImageView;

import com.galtator.App;
import com.scary.story13.R;
import com.squareup.picasso.Picasso;

public class LanriViaDialog extends DialogFragment {
    private static final String ARG_IMAGE_URL = "image_url";
    private static final String ARG_APP_LINK = "app_link";

    /**
     * Filled from the arguments on every onCreateDialog, so values assigned here directly are
     * overwritten.
     */
    public String _mImageUrl = null;
    public String _mApplink = null;

    /**
     * Arguments, unlike plain fields, are kept by the framework when the fragment is recreated.
     */
    public static LanriViaDialog createDialog(String imageUrl, String appLink) {
        LanriViaDialog dialog = new LanriViaDialog();
        Bundle arg = new Bundle();
        arg.putString(ARG_IMAGE_URL, imageUrl);
        arg.putString(ARG_APP_LINK, appLink);
        dialog.setArguments(arg);
        return dialog;
    }

    @Override
    public void onStart() {
        super.onStart();
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        // もらったアーギュメントから画像urlとリンクを取得
        _mImageUrl = this.getArguments().getString(ARG_IMAGE_URL);
        _mApplink = this.getArguments().getString(ARG_APP_LINK);
        // 上部に表示されるタイトルを削除
        final Dialog dialog = new Dialog(getActivity());
        // requestFeature must come before setContentView or the window throws, which fixes the
        // order of these calls.
        dialog.getWindow().requestFeature(Window.FEATURE_NO_TITLE);
        dialog.getWindow().setFlags(
                WindowManager.LayoutParams.FLAG_FULLSCREEN,
                WindowManager.LayoutParams.FLAG_FULLSCREEN);
        dialog.setContentView(R.layout.dialog_house_ad);
        // A transparent window background removes the default dialog frame, so only the layout's
        // own content shows.
        dialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        dialog.setCanceledOnTouchOutside(true);
        ImageView adView = (ImageView) dialog.findViewById(R.id.image_view);

        adView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent i = new Intent(Intent.ACTION_VIEW);
                i.setData(Uri.parse(_mApplink));
                // The link is started from the host activity, then the dialog closes itself.
                getActivity().startActivity(i);
                dismiss();
            }
        });
        Button btnClose = (Button)dialog.findViewById(R.id.btn_close);
        btnClose.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dismiss();
            }
        });

        // Picasso loads the image asynchronously into adView, which stays empty until it arrives.
        Picasso.with(getActivity()).load(Uri.parse(_mImageUrl).toString()).into(adView);
        return dialog;

    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        App.Log("onDestroy " + this.getClass().getName());
    }


}
