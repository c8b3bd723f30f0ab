/*
 * Recycles row views through a ViewHolder stored as the row's tag, so view lookups and font setup
 * run only when a row is first inflated, and each later call only rebinds the business at that
 * position from the filtered list.
 */
package com.albelia.ui.fragments.biz;

import android.content.Context;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.albelia.R;
import com.albelia.api.APIMethod;
import com.albelia.data.Business;
import com.albelia.utils.FontUtils;
import com.bumptech.glide.Glide;

import java.util.ArrayList;

/**
 * Business rows with the list image (a name under APIMethod.IMAGE_URL), name, address and
 * distance (metres). With a known list width the
 * image is a square of a quarter of it; before layout (width 0) the row layout's size stays.
 */
public class BusinessImageListAdapter extends BusinessListAdapter {

    private int mWidth;
    /**
     * Only checked to be positive; the image size is taken from the width alone.
     */
    private int mHeight;

    public BusinessImageListAdapter(Context context, ArrayList<Business> places, int type, int width, int height) {
        super(context, places, type);
        mWidth = width;
        mHeight = height;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        ViewHolder holder;
        if (convertView == null) {
            convertView = mInflater.inflate(R.layout.biz_list_item, parent, false);
            FontUtils.setFontForChilds((ViewGroup) convertView, FontUtils.Font.PROXIMA_REGULAR);
            holder = new ViewHolder();
            holder.mImage = (ImageView) convertView.findViewById(R.id.biz_image);
            holder.mName = (TextView) convertView.findViewById(R.id.biz_name);
            holder.mName.setTypeface(FontUtils.getFont(mContext, FontUtils.Font.PROXIMA_BOLD));
            holder.mAddress = (TextView) convertView.findViewById(R.id.biz_address);
            holder.mDistance = (TextView) convertView.findViewById(R.id.biz_distance);
            // Runs only when a row is inflated; a width of 1080 px gives a 270 by 270 px image,
            // and for 1082 px integer division drops the remainder, giving 270 again.
            if (mWidth > 0 && mHeight > 0) {
                holder.mImage.getLayoutParams().width = mWidth / 4;
                holder.mImage.getLayoutParams().height = mWidth / 4;
            }
            convertView.setTag(holder);
        } else {
            // A recycled row already holds its views and fonts in the tag.
            holder = (ViewHolder) convertView.getTag();
        }

        Business b = getItem(position);
        holder.mName.setText(b.getName());
        holder.mAddress.setText(b.getAddress());
        holder.mDistance.setText(String.format(mContext.getString(R.string.biz_distance), b.getDistance()));
        if (!TextUtils.isEmpty(b.getImageURL())) {
            Glide.with(mContext).load(APIMethod.IMAGE_URL + b.getImageURL()).into(holder.mImage);
        } else {
            // Needed because the row may be recycled: without it a row for a business with no
            // image would keep, or later receive, the previous business's picture.
            Glide.clear(holder.mImage);
        }
        return convertView;
    }

    private static class ViewHolder {
        ImageView mImage;
        TextView mName;
        TextView mAddress;
        TextView mDistance;
    }
}
