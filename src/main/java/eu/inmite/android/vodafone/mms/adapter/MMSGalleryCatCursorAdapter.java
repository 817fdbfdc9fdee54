/*
 * Binds category tiles of the gallery grid, reusing the parent adapter's column indices, image
 * loader and holder tag key. newView inflates the category layout, builds a holder and fills it,
 * and bindView refills a recycled tile through the overridden fillView. Each row is shown as a
 * Vodafone-type item titled with its category, with its thumbnail loaded through the image loader.
 */
package eu.inmite.android.vodafone.mms.adapter;

import android.content.Context;
import android.content.res.AssetManager;
import android.database.Cursor;
import android.net.Uri;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import eu.inmite.android.vodafone.mms.GalleryItemTag;
import eu.inmite.android.vodafone.mms.MMSType;
import eu.inmite.android.vodafone.mms.R;
import eu.inmite.android.vodafone.mms.provider.MMSCursorWrapper;

public class MMSGalleryCatCursorAdapter extends MMSGalleryCursorAdapter {

    public MMSGalleryCatCursorAdapter(Context context, MMSCursorWrapper c, int columns, AssetManager assetManager) {
        super(context, c, columns, assetManager);
    }

    public void bindView(View view, Context context, Cursor cursor) {
        fillView(context,view,cursor,false);
    }

    @Override
    public View newView(Context context, Cursor cursor, ViewGroup parent) {
        LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        View view = inflater.inflate(R.layout.mms_category_item, null);

        // This holder gets a title view but no delete icon, so the class must keep its own
        // fillView, because the parent's version sets the delete icon on every call.
        ViewHolder h = new ViewHolder();
        h.tagger = view.findViewById(R.id.tagger);
        h.ivImage = (ImageView) view.findViewById(R.id.item_image_iv);
        h.tvTitle = (TextView) view.findViewById(R.id.item_title);
        view.setTag(TAG_VIEW_HOLDER, h);
        
        fillView(context, view, cursor, true);

        return view;
    }

    @Override
    protected void fillView(Context context, View view, Cursor cursor, boolean isNewView)  {
        ViewHolder vh = (ViewHolder) view.getTag(TAG_VIEW_HOLDER);
        // The row's mms_type column is never read here, so every row gets the Vodafone type and is
        // marked valid.
        GalleryItemTag git = new GalleryItemTag();

        // vf mms
        String vfThumb = cursor.getString(iMmsThumbnailUri);
        Uri thumbUri = Uri.parse(vfThumb);
        String vfFakeUri =  cursor.getString(iMmsImageUri);
        git.thumbUri = thumbUri;
        git.imageUri = Uri.parse(vfFakeUri);
        git.category = cursor.getString(iCategory);
        git.mmsType = MMSType.MMS_TYPE_VODAFONE;
        git.bValid = true;

        // A null category gets the generic no-name label, so a recycled tile never keeps the
        // previous row's title.
        if ( git.category!=null ) { vh.tvTitle.setText(git.category); }
        else { vh.tvTitle.setText(R.string.l_no_name_gallery); }

        // requires valid tag!
        vh.ivImage.setTag(vfThumb);
        loader.displayImage(vfThumb, vh.ivImage);

        // The item data rides on the tagger child under the same key the holder uses on the tile
        // itself; they are different views, so the two tags do not collide.
        vh.tagger.setTag(TAG_VIEW_HOLDER,git);
    }
}
