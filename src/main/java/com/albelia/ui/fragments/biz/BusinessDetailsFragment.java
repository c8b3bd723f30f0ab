/*
 * Reads the Business parcel from the arguments once to fill the views in handleCreateView and
 * again in updateHeader, which BaseFragment calls when the screen becomes visible; both need the
 * arguments to hold a Business under ARG_PLACE. The navigate button hands the address to whatever
 * app handles a geo URI.
 */
package com.albelia.ui.fragments.biz;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.albelia.R;
import com.albelia.api.APIMethod;
import com.albelia.data.Business;
import com.albelia.ui.fragments.BaseFragment;
import com.albelia.utils.FontUtils;
import com.bumptech.glide.Glide;

/**
 * The details of the business under "place": image, name, address, opening hours, phone and
 * about text, with a button that opens the address in a maps app. The layout also holds the
 * book-a-table button, which the app's subclass wires.
 */
public class BusinessDetailsFragment extends BaseFragment {

    protected static final String ARG_PLACE = "place";

    @Override
    public View handleCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        ViewGroup view = (ViewGroup) inflater.inflate(R.layout.biz_details, container, false);
        // Applied to every child first; the name's bold face set further down then overrides it
        // for that one view.
        FontUtils.setFontForChilds(view, FontUtils.Font.PROXIMA_REGULAR);

        final Business b = getArguments().getParcelable(ARG_PLACE);
        ImageView image = (ImageView) view.findViewById(R.id.biz_image);
        // With no image name the layout's own image stays.
        if (!TextUtils.isEmpty(b.getImageURL())) {
            Glide.with(getActivity()).load(APIMethod.IMAGE_URL + b.getImageURL()).into(image);
        }
        TextView name = (TextView) view.findViewById(R.id.biz_name);
        name.setText(b.getName());
        name.setTypeface(FontUtils.getFont(getActivity(), FontUtils.Font.PROXIMA_BOLD));
        ((TextView) view.findViewById(R.id.biz_address)).setText(b.getAddress());
        ((TextView) view.findViewById(R.id.biz_hours)).setText(b.getOpenHours());
        ((TextView) view.findViewById(R.id.biz_phone)).setText(b.getDisplayPhone());
        ((TextView) view.findViewById(R.id.biz_about)).setText(b.getAbout());

        view.findViewById(R.id.navigate).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The 0,0 point with a q query asks the maps app to search for the address;
                // encoding keeps spaces and commas from breaking the URI, so "1 Main St" becomes
                // q=1%20Main%20St.
                Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse("geo:0,0?q=" + Uri.encode(b.getAddress())));
                startActivity(intent);
            }
        });
        return view;
    }

    @Override
    protected void updateHeader() {
        getHeader().clear();
        Business b = getArguments().getParcelable(ARG_PLACE);
        getHeader().setTitle(b.getName());
        getHeader().showBackButton(true, new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Sends the header's back arrow through the activity's Back handling, the same
                // path as the system Back key.
                getActivity().onBackPressed();
            }
        });
    }
}
